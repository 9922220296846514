/*
 * Shows the signed-in user's account details and offers buttons to change the password, read the
 * terms, open help, report a problem or log out. The details are fetched once through WebProxy
 * when the view is created. The fetched JSON object is kept in mUserInfo, and fillAccountInfos
 * copies its fields into the bound TextViews. The edit menu action starts an editing activity for
 * a result; on success the returned extras are merged into mUserInfo and the same fill method runs
 * again, with no new fetch. Both fetch callbacks check getActivity() first, so an answer that
 * arrives after detaching touches no views.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.ui.activity.EditAccountActivity;
import ca.vallania.gpsiris.ui.activity.EditPasswordActivity;
import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;
import ca.vallania.gpsiris.ui.activity.TermOfUseActivity;
import ca.vallania.gpsiris.ui.activity.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends GpsIrisFragment {
    /**
     * Request code that onActivityResult matches to tell the edit-account result apart from
     * others.
     */
    public static int REQUEST_EDIT_ACCOUNT = 1;

    private JSONObject mUserInfo;
    private TextView firstname_textview;
    private TextView lastname_textview;
    private TextView address1_textview;
    private TextView address2_textview;
    private TextView phone_textview;
    private TextView appVersion;
    private TextView geofence_textview;
    private TextView speedalert_textview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        // The views are kept in fields because both the fetch callback and onActivityResult fill
        // them later.
        firstname_textview = (TextView) view.findViewById(R.id.firstname_show_account_textview);
        lastname_textview = (TextView) view.findViewById(R.id.lastname_show_account_textview);
        address1_textview = (TextView) view.findViewById(R.id.address1_show_account_textview);
        address2_textview = (TextView) view.findViewById(R.id.address2_show_account_textview);
        phone_textview = (TextView) view.findViewById(R.id.phone_show_account_textview);
        appVersion = (TextView) view.findViewById(R.id.about_app_version);
        geofence_textview = (TextView) view.findViewById(R.id.geofence_textview);
        speedalert_textview = (TextView) view.findViewById(R.id.speedalert_textview);

        Button button_change_password = (Button) view.findViewById(R.id.button_change_password);
        Button button_logout = (Button) view.findViewById(R.id.button_logout);
        Button button_term_of_use = (Button) view.findViewById(R.id.button_term_of_use);
        Button button_help_center = (Button) view.findViewById(R.id.button_help_center);
        Button button_report_problem = (Button) view.findViewById(R.id.button_report_problem);

        button_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getGpsIrisActivity(), EditPasswordActivity.class);
                i.putExtra("forgot-password", false);
                startActivity(i);
            }
        });

        button_term_of_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getGpsIrisActivity(), TermOfUseActivity.class);
                startActivity(i);
            }
        });

        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here. The application's logout runs first, then the logged-out
                // screen starts with FLAG_ACTIVITY_CLEAR_TOP. Finally the host activity finishes,
                // so it is no longer on the back stack.
                getGpsIrisActivity().getGpsIrisApplication().onLogout();
                Intent i = new Intent(getGpsIrisActivity(), LoggedOutActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getGpsIrisActivity().finish();
            }
        });

        button_help_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getGpsIrisActivity(), WebViewActivity.class);
                // The extra carries the string resource id as an int, not the resolved text.
                intent.putExtra("URL", R.string.KitDetailViewController_help_url);
                startActivity(intent);
            }
        });

        button_report_problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportProblemFragment reportProblemFragment = new ReportProblemFragment();
                // Swaps in the report fragment through the host activity's navigateTo, tagged with
                // the class's simple name.
                getGpsIrisActivity().navigateTo(reportProblemFragment,"ReportProblemFragment");
            }
        });

        // setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected below to
        // be called. The fetch starts before the view is returned, so its callbacks may fire any
        // time after.
        setHasOptionsMenu(true);
        loadAccountInfo();
        return view;
    }

    private void loadAccountInfo() {
        WebProxy webProxy = new WebProxy(getGpsIrisActivity());
        try {
            webProxy.getUserInfos(new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // The response is stored before the attach check, so the fetched data is kept
                    // even when it cannot be shown.
                    mUserInfo = response.getJSONObject();
                    // The user may have left the screen before the answer came.
                    if (getActivity() == null) {
                        return;
                    }
                    fillAccountInfos();
                }

                @Override
                public void onError(CallResponse response) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.useraccount_fetch_information_error_toast, Toast.LENGTH_LONG).show();
                }

            });
        } catch (MissingCredentialsException e) {
            // On this path fillAccountInfos is not called, so the fields keep the text they were
            // inflated with.
            e.printStackTrace();
        }
    }

    private void fillAccountInfos() {
        try {
            // org.json getString and getBoolean throw JSONException when a key is missing. One
            // absent key therefore skips every field after it in this block, while the fields set
            // before it stay updated.
            firstname_textview.setText(mUserInfo.getString("FirstName"));
            lastname_textview.setText(mUserInfo.getString("LastName"));
            phone_textview.setText(mUserInfo.getString("PhoneNumber"));

            String geofence = getString(R.string.disabled);
            if (mUserInfo.getBoolean("IsGeofenceActive")) {
                geofence = getString(R.string.enabled);
            }
            geofence_textview.setText(geofence);

            String speedAlert = getString(R.string.disabled);
            if (mUserInfo.getBoolean("IsSpeedLimited")) {
                speedAlert = getString(R.string.enabled);
            }
            speedalert_textview.setText(speedAlert);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The version line sits outside the try, so it is set even when a JSON field fails. Its
        // text is the resource prefix followed by 1.0.200.
        StringBuilder versionSb = new StringBuilder();
        versionSb.append(getActivity().getResources().getString(R.string.useraccount_app_version_txt))
                .append("1.0.200");
        appVersion.setText(versionSb);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_simple_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only action_edit, from menu_simple_edit, is handled here; other items go to the
        // superclass.
        if (id == R.id.action_edit) {
            Intent i = new Intent(getGpsIrisActivity(), EditAccountActivity.class);
            startActivityForResult(i, REQUEST_EDIT_ACCOUNT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both RESULT_OK and the edit request code are required. Any other result only reaches the
        // superclass call at the end.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT_ACCOUNT) {
                // Account info edited
                try {
                    // This updates the local copy from the returned extras instead of fetching
                    // again; before the fetch has answered, the copy starts empty. Missing boolean
                    // extras default to false.
                    if (mUserInfo == null) {
                        mUserInfo = new JSONObject();
                    }
                    // org.json's put with a null value deletes the mapping, so a missing string
                    // extra removes that key. fillAccountInfos then fails at that key and keeps
                    // the old text for it and the fields after it.
                    mUserInfo.put("FirstName", data.getStringExtra("firstname"));
                    mUserInfo.put("LastName", data.getStringExtra("lastname"));
                    mUserInfo.put("IsGeofenceActive", data.getBooleanExtra("zonealert", false));
                    mUserInfo.put("IsSpeedLimited", data.getBooleanExtra("speedalert", false));
                    mUserInfo.put("PhoneNumber", data.getStringExtra("phone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even if a put failed, so whatever was merged up to that point is shown.
                fillAccountInfos();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
