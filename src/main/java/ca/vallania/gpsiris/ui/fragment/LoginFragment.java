/*
 * Login screen that can sign in automatically with stored credentials. onCreateView wires the
 * buttons, loads stored credentials, asks for location authorization, then initForm fills the
 * fields and calls login when both username and password are known. login hides the button behind
 * a progress bar and sends the query through WebProxy. On success, the host activity's
 * AuthenticationListener may take over; otherwise the kit list opens. onAttach requires the host
 * to implement that listener, and onStop clears the fields and restores the button.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.security.Credentials;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.services.utils.LocationHelper;
import ca.vallania.gpsiris.ui.activity.CreateAccountActivity;
import ca.vallania.gpsiris.ui.activity.ForgotPasswordActivity;
import ca.vallania.gpsiris.ui.activity.KitListActivity;
import ca.vallania.gpsiris.ui.listener.AuthenticationListener;

import com.michaelflisar.lumberjack.L2;

import org.json.JSONException;

public class LoginFragment extends GpsIrisFragment {

    private EditText email_text;
    private EditText password_text;
    private Button mLogin;
    private AuthenticationListener mListener;
    private Activity mActivity;
    private ProgressBar loadingIndicator;
    private TextView app_instructions;

    private String mUsername;
    private String mPassword;

    /**
     * Request code for account creation; the activity itself starts that screen, so the result
     * reaches the activity, not this fragment.
     */
    public static final int REQUEST_CREATE_ACCOUNT = 1;
    public static final int REQUEST_CHANGE_PASSWORD = 2;

    // Called once a fragment is first creating the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // Inflate the layout into a view object
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Links the view object with the layout's widgets
        mLogin = (Button) view.findViewById(R.id.button_login);
        Button createButton = (Button) view.findViewById(R.id.button_create_account);
        Button resetButton = (Button) view.findViewById(R.id.button_forgot_password);        
        email_text = (EditText) view.findViewById(R.id.email_text);
        password_text = (EditText) view.findViewById(R.id.password_text);
        app_instructions = (TextView) view.findViewById(R.id.app_instructions);
        // Makes links inside the instructions text clickable.
        app_instructions.setMovementMethod(LinkMovementMethod.getInstance());

        loadingIndicator = (ProgressBar) view.findViewById(R.id.login_progress_bar);
        
        // Underline the text of the secondary buttons
        setButtonTextUnderline(createButton);
        setButtonTextUnderline(resetButton);

        //call login when the user press login button
        mLogin.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                login();
            }
        });

        //start Create Account Activity when the user press Create button
        createButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Then, calls the CreateAccount Activity to load its layout and start its fragments
                Intent intent = new Intent(getGpsIrisActivity(), CreateAccountActivity.class);
                // Started through the activity, so its onActivityResult receives
                // REQUEST_CREATE_ACCOUNT.
                getGpsIrisActivity().startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
            }
        });

        //start ForgotPassword Activity as the user press Reset Password

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Then, calls the ForgotPassword Activity to load its layout and start its fragments
                Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getGpsIrisActivity().startActivity(intent);
            }
        });
        // Must run before initForm, which reads the mUsername and mPassword set here.
        loadCredentials();

        LocationHelper locationHelper = LocationHelper.getInstance(getActivity());
        if(!locationHelper.isAuthorized())
            locationHelper.requestAuthorization(getActivity());

        initForm();

        return view;
    }

    private void loadCredentials() {
        // With no credentials manager or no stored credentials, both fields stay null and no
        // automatic login happens.
        if(getGpsIrisActivity().getGpsIrisApplication().getCredentialsManager() != null) {
            if(getGpsIrisActivity().getGpsIrisApplication().getCredentialsManager().loadStoredCredentials()) {
                Credentials credentials = getGpsIrisActivity().getGpsIrisApplication().getCredentialsManager().getCredentials();
                mUsername = credentials.getUsername();
                mPassword = credentials.getPassword();
                // Reloads the stored user's preferences before any login attempt is made.
                getGpsIrisActivity().getGpsIrisApplication().reloadUserPreference(mUsername);
            }
        }
    }

    public void initForm() {
        // Both values must be non-null for automatic login; empty strings still count as present.
        Boolean validUsernamePassword =  (mUsername != null) && (mPassword != null);

        email_text.setText(mUsername);
        password_text.setText(mPassword);
        if(validUsernamePassword) {
            mLogin.requestFocus();
            // Automatic login with the stored credentials just placed in the fields.
            login();
        }
    }
    private void clearFields() {
        email_text.setText("");
        password_text.setText("");
    }

    /**
     * A null argument leaves that field's current text unchanged.
     */
    public void setFields(String email, String password) {
        if(email != null) {
            email_text.setText(email);
        }
        if(password!= null) {
            password_text.setText(password);
        }
    }
    /**
     * Keeps exactly one of the login button and the progress bar visible.
     */
    private void setLoginButtonVisibility(Boolean visible) {
        if(visible) {
            loadingIndicator.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Fill the email field
        email_text.setText(mUsername);
        getGpsIrisActivity().toggleTopLeftBackButton(false);
    }

    public void login() {
        // The button stays hidden until a callback restores it on failure or when the listener
        // handles the result.
        setLoginButtonVisibility(false);
        LoginQuery loginQuery = new LoginQuery();
        // The query is built from the field text, so an automatic login sends whatever initForm
        // just placed there.
        loginQuery.setLogin(email_text.getText().toString());
        loginQuery.setPassword(password_text.getText().toString());

        WebProxy proxy = new WebProxy(getGpsIrisActivity());
        L2.d("LoginFragment: Attempting to login...");
        proxy.login(loginQuery, new ICallback() {
            @Override
            public void onResult(CallResponse callResponse) {
                // Default navigation runs when there is no listener or its onLogin returns false;
                // if onLogin returns true, the else branch only restores the button.
                if (( mListener != null && mListener.onLogin(loginQuery, callResponse.getJSONObject())) == false) {
                    L2.d("LoginFragment: Login successful");
                    // The username is the one that logged in.
                    mUsername = loginQuery.getLogin();

                    // Move to kit list page
                    Intent intent = new Intent(mActivity, KitListActivity.class);
                    // Uses mActivity, captured in onAttach, as the intent's context.
                    startActivity(intent);

                    Boolean mustChangePassword = false;
                    try {
                        // A missing MustChangePassword key leaves the flag false, so no warning is
                        // shown.
                        mustChangePassword = callResponse.getJSONObject().getBoolean("MustChangePassword");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mustChangePassword) {
                        Toast.makeText(getActivity(), R.string.login_alert_must_change_password, Toast.LENGTH_LONG).show();
                    }

                } else {
                    setLoginButtonVisibility(true);
                }
            }

            @Override
            public void onError(CallResponse callResponse) {
                L2.d("LoginFragment: Login failed");
                // The login query held by WebProxy is cleared before the activity check, so it is
                // cleared even when the fragment has left its activity.
                WebProxy.setLoginQuery(null);
                // The user may have left the screen before the answer came.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), R.string.login_alert_authentication_failed, Toast.LENGTH_LONG).show();
                setLoginButtonVisibility(true);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Ensure parent Activity implements AuthenticationListener
        try {
            // A host that does not implement the listener fails here with a clearer message than
            // the bare cast error.
            mListener = (AuthenticationListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement AuthenticationListener");
        }
        mActivity = activity;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping empties both fields; onResume then refills only the email, so the password does
        // not stay in the form.
        clearFields();
        setLoginButtonVisibility(true);
    }

}
