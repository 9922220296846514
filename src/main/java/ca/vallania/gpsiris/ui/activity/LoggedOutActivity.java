/*
 * Hosts the login screen and keeps the system task bar hidden while it is shown. A LoginFragment
 * is added to the root view group on a fresh start and found again after recreation. Firebase
 * Cloud Messaging registration is set up on create, and the registration is sent to the server
 * after each login. When the login response sets MustChangePassword, EditPasswordActivity is
 * opened under request code 2. Its result, like a result under request code 1, fills the
 * fragment's fields and logs in again.
 */
package ca.vallania.gpsiris.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.fcm.FirebaseHelper;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.utils.LocationHelper;
import ca.vallania.gpsiris.ui.fragment.LoginFragment;
import ca.vallania.gpsiris.ui.listener.AuthenticationListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggedOutActivity extends GpsIrisActivity implements AuthenticationListener {

    /**
     * Set by addDefaultFragment or by lookup on recreation; the result and permission callbacks
     * call it directly.
     */
    private LoginFragment mLoginFragment;

    private FirebaseHelper mFirebaseCloudMessagingHelper;
    private View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_out);

        // Created here so that onLogin always has a helper to send the registration with.
        mFirebaseCloudMessagingHelper = new FirebaseHelper();
        mFirebaseCloudMessagingHelper.registerFirebaseCloudMessaging(this);

        hideActionBar();

        // Hide the task bar again whenever the system UI becomes visible.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                hideTaskBar();
            }
        });

        // Set before the fragment is added, since the container id comes from getRoot().
        mRoot = (ViewGroup) findViewById(R.id.logged_out_fragment_root);
        if (savedInstanceState == null) {
            addDefaultFragment();
        } else {
            // After recreation the fragment manager has already restored the fragment, so adding a
            // new one would stack a second form in the same container.
            mLoginFragment = (LoginFragment) getFragmentManager().findFragmentById(getRoot().getId());
        }

        // The kit id is kept on the application; with no extra, any value stored there earlier is
        // left as it is.
        String id = getIntent().getStringExtra("VehicleId");
        if (id != null) {
            getGpsIrisApplication().kitIdToOpen = id;
        }
    }

    private void addDefaultFragment() {
        mLoginFragment = new LoginFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), mLoginFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onLogin(LoginQuery query, JSONObject json) {
        getGpsIrisApplication().onLogin(query, json);
        mFirebaseCloudMessagingHelper.sendRegistrationToServer();
        boolean mustChangePassword = false;
        try {
            mustChangePassword = json.getBoolean("MustChangePassword");
        } catch (JSONException e) {
            // No MustChangePassword field provided!
            e.printStackTrace();
        }

        if (mustChangePassword) {
            Intent intent = new Intent(this, EditPasswordActivity.class);
            intent.putExtra("forgot-password", true);
            // Request code 2 is matched in onActivityResult.
            startActivityForResult(intent, 2);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After a forced password change only the password comes back; the user is the one
            // whose credentials onLogin has just stored.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    mLoginFragment.setFields(getGpsIrisApplication().getCredentialsManager().getCredentials().getUsername(), data.getStringExtra("password"));
                    mLoginFragment.login();
                }
                break;
            // Expects "user" and "password" extras; any result other than RESULT_OK leaves the
            // form untouched.
            case 1:
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK) {
                    mLoginFragment.setFields(data.getStringExtra("user"), data.getStringExtra("password"));
                    mLoginFragment.login();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The form is re-initialised for the location request whatever was granted, since
        // grantResults is not checked.
        if (requestCode == LocationHelper.PERMISSIONS_REQUEST_LOCATION) {
            mLoginFragment.initForm();
        }
    }

    /**
     * The system can show the bars again on return, on a focus change or on a system UI change, so
     * each of these hides them.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideTaskBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hideTaskBar();
    }
}
