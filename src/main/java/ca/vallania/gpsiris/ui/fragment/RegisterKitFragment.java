/*
 * Form that registers a kit from an activation code and a unit name. The register button checks
 * both fields, builds a RegisterKitRequestQuery and sends it through WebProxy. The button stays
 * disabled until the callback or the credential-failure path enables it again. The server's
 * integer "Result" is mapped through RegisterUnitReturnCode: on acceptance the screen goes back,
 * otherwise a toast explains the refusal. The skip button leaves without registering.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.services.queries.RegisterKitRequestQuery;

import org.json.JSONException;

public class RegisterKitFragment extends GpsIrisFragment {

    private EditText txtActivationCode;
    private EditText txtUnitName;
    private ImageButton btnRegisterUnit;
    private Button btnSkip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_kit, container, false);

        txtActivationCode = (EditText) view.findViewById(R.id.activation_code_edittext);
        txtUnitName = (EditText) view.findViewById(R.id.unit_name_edittext);
        btnRegisterUnit = (ImageButton) view.findViewById(R.id.button_register_kit);
        btnSkip = (Button) view.findViewById(R.id.button_skip_registration);
        // Letters typed or pasted into the activation code are turned to upper case as they are
        // entered.
        txtActivationCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        btnRegisterUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    RegisterKitRequestQuery registerKitRequest = new RegisterKitRequestQuery();
                    registerKitRequest.setActivationCode(txtActivationCode.getText().toString());
                    registerKitRequest.setUnitName(txtUnitName.getText().toString());
                    addUnit(registerKitRequest);
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping only goes back to the previous screen; nothing is sent.
                getGpsIrisActivity().onBackPressed();
            }
        });

        setActivityTitle(getResources().getString(R.string.RegisterUnitController_title));

        return view;
    }

    /**
     * Returns true only if both fields have text. TextUtils.isEmpty checks only the length, so a
     * field holding nothing but spaces passes.
     */
    public boolean validateForm() {
       if (TextUtils.isEmpty(txtActivationCode.getText()) ||
                TextUtils.isEmpty(txtUnitName.getText() )) {
            Toast.makeText(getActivity(), R.string.common_required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void addUnit(RegisterKitRequestQuery query) {
        // Disabling the button blocks duplicate requests. Every exit path below (result, error,
        // missing credentials) enables it again.
        btnRegisterUnit.setEnabled(false);

        WebProxy webProxy = new WebProxy(getGpsIrisActivity());

        try {

            // registerKit can throw MissingCredentialsException before any callback runs; that
            // case is handled in the catch at the end.
            webProxy.registerKit(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    btnRegisterUnit.setEnabled(true);

                    try {
                        // A missing or non-integer "Result" throws JSONException, which shows the
                        // unknown-result message.
                        int resultCode = response.getJSONObject().getInt("Result");
                        // Result 3 maps to MaximumAuthorizations and shows the same refused
                        // message as 2. Result 0, or any value outside 1 to 5 such as 7, maps to
                        // Unknown and shows the unknown message.
                        RegisterUnitReturnCode returnCode = RegisterUnitReturnCode.lookup(resultCode);
                        if (returnCode == RegisterUnitReturnCode.Accepted) {
                            getGpsIrisActivity().onBackPressed();
                        } else if (returnCode == RegisterUnitReturnCode.Refused ||
                                returnCode == RegisterUnitReturnCode.MaximumAuthorizations) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_refused_message, Toast.LENGTH_LONG).show();
                        } else if (returnCode == RegisterUnitReturnCode.Expired) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_expired_message, Toast.LENGTH_LONG).show();
                        } else if (returnCode == RegisterUnitReturnCode.AlreadyUsed) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_alreadyused_message, Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_unknown_message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_unknown_message, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onError(CallResponse response) {
                    btnRegisterUnit.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {

            e.printStackTrace();
            btnRegisterUnit.setEnabled(true);
            Toast.makeText(getActivity(), R.string.RegisterUnitController_alert_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Numeric result codes from the registration response. lookup maps numbers with its own switch
     * rather than reading value.
     */
    enum RegisterUnitReturnCode {

        Unknown(0),
        Accepted(1),
        Refused(2),
        MaximumAuthorizations(3),
        Expired(4),
        AlreadyUsed(5);

        private int value;

        RegisterUnitReturnCode(int value) {
            this.value = value;
        }

        /**
         * Any number other than 1 to 5, including 0 and negatives, gives Unknown.
         */
        public static RegisterUnitReturnCode lookup(int rawValue)
        {
            switch (rawValue) {

                case 1:
                    return Accepted;
                case 2:
                    return Refused;
                case 3:
                    return MaximumAuthorizations;
                case 4:
                    return Expired;
                case 5:
                    return AlreadyUsed;
            }
            return Unknown;
        }
    }


}
