/*
 * Collects sign-up details, checks them locally, and sends them as an AccountQuery through
 * WebProxy.createAccount. The menu's create action calls createAccount, and callInProgress blocks
 * further submits until a callback arrives. On success, the email and password are placed in the
 * host activity's result intent with RESULT_OK and the fragment goes back, so the caller can log
 * in with them. A 409 response shows its own message and leaves the form open. onAttach requires
 * the host to implement OnFragmentInteractionListener.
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
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.queries.AccountQuery;
import ca.vallania.gpsiris.services.queries.LoginQuery;

public class CreateAccountFragment extends GpsIrisFragment {

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private EditText firstnameText;
    private EditText lastnameText;
    private EditText phoneText;
    private EditText address1Text;
    private EditText address2Text;
    private EditText emailText;
    private EditText emailConfirmText;
    private EditText passwordText;
    private EditText passwordConfirmText;
    private Switch switchGeoFenceAlert;
    private Switch switchSpeedAlert;

    /**
     * Submit guard. It is set to false in onCreateView and must be set before createAccount runs,
     * because unboxing a null Boolean throws.
     */
    private Boolean callInProgress;

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        firstnameText = (EditText)view.findViewById(R.id.firstname_edittext);
        lastnameText = (EditText)view.findViewById(R.id.lastname_edittext);
        phoneText = (EditText)view.findViewById(R.id.phone_edittext);
        address1Text = (EditText)view.findViewById(R.id.address1_edittext);
        address2Text = (EditText)view.findViewById(R.id.address2_edittext);
        emailText = (EditText)view.findViewById(R.id.email_edittext);
        emailConfirmText = (EditText)view.findViewById(R.id.confirm_email_edittext);
        passwordText = (EditText)view.findViewById(R.id.password_edittext);
        passwordConfirmText = (EditText)view.findViewById(R.id.confirm_password_edittext);
        switchGeoFenceAlert = (Switch) view.findViewById(R.id.switch_geo_fence_alert);
        switchSpeedAlert = (Switch) view.findViewById(R.id.switch_speed_alert);

        callInProgress = false;
        setHasOptionsMenu(true);
        // Shows the activity's top-left back button while this form is visible.
        getGpsIrisActivity().toggleTopLeftBackButton(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds only the create item from menu_simple_create; the base class is not asked to add
        // its own.
        inflater.inflate(R.menu.menu_simple_create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_create) {
            createAccount();
            return true;
        }

        // Items other than create fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs the checks in a fixed order and stops at the first failure with a long toast. First
     * name, last name, both emails and both passwords are required; phone and address are not.
     */
    public boolean validateForm() {

        if (TextUtils.isEmpty(firstnameText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;


        }

        if (TextUtils.isEmpty(lastnameText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(emailText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(emailConfirmText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(passwordText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(passwordConfirmText.getText())) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }


        if(!emailText.getText().toString().equals(emailConfirmText.getText().toString())){
            Toast.makeText(getActivity(), R.string.createaccount_alert_mail_mismatch_message, Toast.LENGTH_LONG).show();
            return false;
        }

        // The length check comes before the confirm check. A 5-character password such as "abc12"
        // gets the length message even if the confirmation differs.
        if(passwordText.getText().toString().length() < 6){
            Toast.makeText(getActivity(), R.string.common_alert_validation5_message, Toast.LENGTH_LONG).show();
            return false;
        }

        if(!passwordText.getText().toString().equals(passwordConfirmText.getText().toString())){
            Toast.makeText(getActivity(), R.string.common_password_mismatch_toast, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    /**
     * Does nothing while a request is pending or when validation fails. Otherwise it builds the
     * query from the form and sends it.
     */
    public void createAccount() {
        if(callInProgress) return;

        if(validateForm()) {

            AccountQuery accountQuery = new AccountQuery();
            accountQuery.setFirstName(firstnameText.getText().toString());
            accountQuery.setLastName(lastnameText.getText().toString());
            accountQuery.setPhoneNumber(phoneText.getText().toString());
            accountQuery.setEmail(emailText.getText().toString());
            accountQuery.setPassword(passwordText.getText().toString());
            accountQuery.setZoneAlert(switchGeoFenceAlert.isChecked());
            accountQuery.setSpeedAlert(switchSpeedAlert.isChecked());

            // Set just before the request. Both callbacks reset it, so a request that never calls
            // back leaves the form locked.
            callInProgress = true;
            WebProxy webProxy = new WebProxy(getGpsIrisActivity());
            webProxy.createAccount(accountQuery, new ICallback() {

                @Override
                public void onResult(CallResponse callResponse) {

                    // A 409 response code shows a specific failure message and does not close the
                    // form. Any other result code counts as success.
                    if(callResponse.getResponseCode() == 409){
                        Toast.makeText(getActivity(), R.string.createaccount_alert_fail1_message, Toast.LENGTH_LONG).show();
                    }
                    else{
                        // The credentials are read from the fields when the callback runs, not
                        // when the form was submitted.
                        LoginQuery loginQuery = new LoginQuery();
                        loginQuery.setLogin(emailText.getText().toString());
                        loginQuery.setPassword(passwordText.getText().toString());

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("user", loginQuery.getLogin());
                        resultIntent.putExtra("password", loginQuery.getPassword());
                        // The caller receives the login under "user" and the password under
                        // "password".
                        getGpsIrisActivity().setResult(Activity.RESULT_OK, resultIntent);

                        // Leaves this fragment once the result is set.
                        getGpsIrisActivity().backPressed();
                    }
                    callInProgress = false;
                }

                @Override
                public void onError(CallResponse callResponse) {
                    // A transport or server error shows a generic failure toast and allows another
                    // attempt.
                    Toast.makeText(getActivity(), R.string.createaccount_alert_fail, Toast.LENGTH_LONG).show();
                    callInProgress = false;
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host does not implement the listener, rethrowing
            // with a message that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Contract a host must implement to receive the created account's login query.
     */
    public static interface OnFragmentInteractionListener {
        void onAccountCreated(LoginQuery arg);
    }

}
