/*
 * Lets the user view and edit their account. When the view is created, it asks WebProxy for the
 * user's info and fills the name, phone and alert switches once the server answers. The save menu
 * item checks that first and last name are filled, sends an UpdateUserQuery, and on success hands
 * the values back to the host activity as result extras before going back. The host activity is
 * cast in onAttach to both listener interfaces, and WebsiteToUseListener reads and stores the
 * spinner position. A hidden test-options panel appears only while the last name equals
 * TEST_OPTIONS_ACTIVATION_VALUE.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.queries.UpdateUserQuery;
import ca.vallania.gpsiris.services.utils.LogHelper;
import ca.vallania.gpsiris.ui.activity.LogsActivity;
import ca.vallania.gpsiris.ui.listener.WebsiteToUseListener;

import com.michaelflisar.lumberjack.L2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link EditAccountFragment.OnFragmentInteractionListener} and
 * {@link WebsiteToUseListener} interfaces.
 */
public class EditAccountFragment extends GpsIrisFragment {

    /**
     * Compared with equals against the last-name text, so case and surrounding spaces must match
     * exactly.
     */
    static final String TEST_OPTIONS_ACTIVATION_VALUE = "$TestOptions$";

    private EditText firstname;
    private EditText lastname;
    private EditText address1;
    private EditText address2;
    private EditText phone;

    private Switch switchGeoFenceAlert;
    private Switch switchSpeedAlert;

    /**
     * The selected position (0 to 2, in the order fillSpinner adds entries) is what saveUserInfo
     * stores through websiteToUseListener.
     */
    private Spinner spinner;
    private WebsiteToUseListener websiteToUseListener;

    private LinearLayout linear_layout_test_options;
    private Button button_bluetooth_logs;
    private Button button_send_logs;

    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_account, container, false);

        firstname = (EditText) rootView.findViewById(R.id.firstname_edittext);
        lastname = (EditText) rootView.findViewById(R.id.lastname_edittext);

        address1 = (EditText) rootView.findViewById(R.id.address1_edittext);
        address2 = (EditText) rootView.findViewById(R.id.address2_edittext);
        phone = (EditText) rootView.findViewById(R.id.phone_edittext);
        spinner = (Spinner) rootView.findViewById(R.id.spinner_website_to_use);
        linear_layout_test_options = (LinearLayout) rootView.findViewById(R.id.linear_layout_test_options);
        button_bluetooth_logs = (Button) rootView.findViewById(R.id.button_bluetooth_logs);
        button_send_logs = (Button) rootView.findViewById(R.id.button_send_logs);

        switchGeoFenceAlert = (Switch) rootView.findViewById(R.id.switch_geo_fence_alert);
        switchSpeedAlert = (Switch) rootView.findViewById(R.id.switch_speed_alert);

        // fillAccountInfos only starts the request, and the fields are filled later in its
        // callback. fillSpinner runs before refreshTestOptionsVisibility so that setSelection has
        // entries to select.
        fillAccountInfos();
        fillSpinner(spinner);

        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);

        button_bluetooth_logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LogsActivity.class);
                startActivity(intent);
            }
        });

        button_send_logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper logHelper=LogHelper.getInstance(getGpsIrisActivity());
                logHelper.emailAllLogs(getGpsIrisActivity());
            }
        });

        // This first pass sees the layout's initial last name, because the server answer fills it
        // later. The result callback repeats the check once the real name is set.
        refreshTestOptionsVisibility();

        return rootView;
    }

    // Test options are shown only when the last name holds the activation value
    private void refreshTestOptionsVisibility() {
        String compare=lastname.getText().toString();
        if (compare.equals(TEST_OPTIONS_ACTIVATION_VALUE))
        {
            linear_layout_test_options.setVisibility(View.VISIBLE);
        }
        else
        {
            linear_layout_test_options.setVisibility(View.GONE);
            // The stored index restores the spinner whenever the panel is hidden, so a user
            // without the marker keeps the saved choice (for example, 1 selects "01").
            // websiteToUseListener is already set, because onAttach runs before onCreateView.
            int websiteIndex=websiteToUseListener.getWebsiteToUse();
            spinner.setSelection(websiteIndex);
        }
    }

    private void fillSpinner(Spinner spinner) {
        // Spinner Drop down elements
        List<String> list = new ArrayList<String>();
        // The insertion order defines the positions: 0 is "01 & 02", 1 is "01" and 2 is "02".
        list.add("01 & 02");
        list.add("01");
        list.add("02");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_simple_save, menu);
    }

    private void fillAccountInfos() {
        WebProxy proxyService = new WebProxy(getGpsIrisActivity());
        try {
            proxyService.getUserInfos(new ICallback() {

                @Override
                public void onResult(CallResponse response) {
                    // Parse the data here from json
                    JSONObject result = response.getJSONObject();
                    // getString and getBoolean throw on a missing key. Fields before that key stay
                    // set, the rest keep their old values, and refreshTestOptionsVisibility is
                    // skipped.
                    try {
                        firstname.setText(result.getString("FirstName"));
                        lastname.setText(result.getString("LastName"));
                        phone.setText(result.getString("PhoneNumber"));
                        switchGeoFenceAlert.setChecked(result.getBoolean("IsGeofenceActive"));
                        switchSpeedAlert.setChecked(result.getBoolean("IsSpeedLimited"));

                        refreshTestOptionsVisibility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On failure only a toast appears, and the fields keep whatever they held.
                @Override
                public void onError(CallResponse response) {
                    // handle error
                    Toast.makeText(getActivity(), R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException mce) {
            // Without credentials no request is sent and nothing is shown to the user.
            mce.printStackTrace();
        }
    }

    /**
     * Only first and last name are required. It returns at the first empty one, so a single toast
     * is shown. TextUtils.isEmpty checks length only, so a name of spaces passes.
     */
    public boolean validateForm() {

        if (TextUtils.isEmpty(firstname.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(lastname.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface OnFragmentInteractionListener {
        void onAccountUpdated(UpdateUserQuery account);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts share one catch, so failing either one throws a new ClassCastException.
            websiteToUseListener = (WebsiteToUseListener) activity;

            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared. websiteToUseListener keeps its reference after detach.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than save fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveUserInfo();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveUserInfo() {
        // Validate the form before sending it
        if (!validateForm()) {
            return;
        }
        L2.d("EditAccountFragment-saveUserInfo");
        // The query takes the current field text as is, so the phone may be empty.
        final UpdateUserQuery updateUserQuery = new UpdateUserQuery();
        updateUserQuery.setFirstName(firstname.getText().toString());
        updateUserQuery.setLastName(lastname.getText().toString());
        updateUserQuery.setPhoneNumber(phone.getText().toString());
        updateUserQuery.setZoneAlert(switchGeoFenceAlert.isChecked());
        updateUserQuery.setSpeedAlert(switchSpeedAlert.isChecked());

        // The website choice is stored before the request, so it persists even if the update fails
        // or credentials are missing.
        websiteToUseListener.setWebsiteToUse(spinner.getSelectedItemPosition());

        WebProxy proxyService = new WebProxy(getGpsIrisActivity());
        try {
            proxyService.updateUser(updateUserQuery, new ICallback() {

                @Override
                public void onResult(CallResponse response) {
                    // These extras carry the saved values back to whoever started the activity.
                    // setResult runs before onBackPressed so the result is in place if going back
                    // finishes the activity.
                    Intent intent = new Intent();
                    intent.putExtra("firstname", updateUserQuery.getFirstName());
                    intent.putExtra("lastname", updateUserQuery.getLastName());
                    intent.putExtra("phone", updateUserQuery.getPhoneNumber());
                    intent.putExtra("zonealert", updateUserQuery.getZoneAlert());
                    intent.putExtra("speedalert", updateUserQuery.getSpeedAlert());

                    getGpsIrisActivity().setResult(Activity.RESULT_OK, intent);
                    L2.d("EditAccountFragment-saveUserInfo-onResult");
                    Toast.makeText(getActivity(), R.string.editaccount_update_success_message, Toast.LENGTH_LONG).show();
                    getGpsIrisActivity().onBackPressed();
                }

                @Override
                public void onError(CallResponse response) {
                    // The screen stays open with the user's edits, so saving can be tried again.
                    L2.d("EditAccountFragment-saveUserInfo-onError");
                    Toast.makeText(getActivity(), R.string.editaccount_update_fail_message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException mce) {
            mce.printStackTrace();
        }
    }
}
