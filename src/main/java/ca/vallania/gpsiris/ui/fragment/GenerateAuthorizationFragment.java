/*
 * Shows a kit's name as the title and lets the user request an access-authorization code for its
 * vehicle. The hosting activity must be a KitActivity, whose kit info JSON supplies both the
 * CustomName for the title and the VehicleId sent to WebProxy. The button disables itself while a
 * request runs. A returned code is split into three groups and put in a selectable text field, and
 * a 409 shows its own message. Errors enable the button again and show a generic toast.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.WebProxy;
import ca.vallania.gpsiris.services.callbacks.CallResponse;
import ca.vallania.gpsiris.services.callbacks.ICallback;
import ca.vallania.gpsiris.services.exception.MissingCredentialsException;
import ca.vallania.gpsiris.ui.activity.KitActivity;

import com.michaelflisar.lumberjack.L2;

import org.json.JSONException;

public class GenerateAuthorizationFragment extends GpsIrisFragment {

	private EditText generatedCodeTextView;
	private Button generateCodeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_generate_authorization, container,
				false);

		generatedCodeTextView = (EditText) v.findViewById(R.id.activation_code_edittext);

		generateCodeButton = (Button) v.findViewById(R.id.button_generate_authorization);
		generateCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateCode();
			}
		});

		setTitle();

		return v;
	}

	/**
	 * Casts the host, so placing this fragment in any other activity type throws
	 * ClassCastException.
	 */
	private KitActivity getKitActivity() {
		return (KitActivity)getGpsIrisActivity();
	}

	private void setTitle() {
		try {
			String kitCustomName = getKitActivity().getKitInfo().getString("CustomName");

			// A JSON null read through getString can come back as the text "null", so that string
			// counts as no name and the default vehicle name is used.
			if(kitCustomName != null && !kitCustomName.equals("null")) {
				setActivityTitle(kitCustomName);
			} else {
				setActivityTitle(getString(R.string.default_vehicle_name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void generateCode() {
		WebProxy proxy = new WebProxy(getGpsIrisActivity());
		generateCodeButton.setEnabled(false);

		// Stays null if the kit info has no VehicleId, and the request is still sent with that
		// value.
		String vehicleId = null;
		try {
			vehicleId = getKitActivity().getKitInfo().getString("VehicleId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		L2.d("GenerateAuthorizationFragment-generateCode");

		try {
			proxy.generateAccessAuthorizationVoucher(vehicleId, new ICallback() {
				@Override
				public void onResult(CallResponse response) {
					L2.d("GenerateAuthorizationFragment-generateCode-onResult: " + response.toString());
					// The user may have left the screen before the answer came.
					if(getActivity() == null) {
						return;
					}
					// onResult can carry a 409, which is reported with its own message instead of
					// reading a code.
					if(response.getResponseCode() == 409) {
						Toast.makeText(getActivity(),
								R.string.GenerateAccessCodeViewController_error409_message,
								Toast.LENGTH_LONG).show();
					} else {
						try {
							String code = response.getJSONObject().getString("Code");

							// Splits the code as three, three and the rest, with a leading space:
							// a nine-character code ABCDEFGHI becomes " ABC-DEF-GHI". The code
							// needs at least six characters or substring throws.
							String formattedCode = String.format(
									" %s-%s-%s", code.substring(0, 3),
									code.substring(3, 6),
									code.substring(6, code.length()));

							generatedCodeTextView.setText(formattedCode);
							// Lets the user select and copy the code from the field.
							generatedCodeTextView.setTextIsSelectable(true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onError(CallResponse response) {
					generateCodeButton.setEnabled(true);
					L2.d("GenerateAuthorizationFragment-generateCode-onError: " +
							response);
					if(getActivity() == null) {
						return;
					}

					Toast.makeText(getActivity(),
							R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
				}
			});
		} catch (MissingCredentialsException e) {
			e.printStackTrace();
			// No request is pending after this exception, so the button is enabled again here.
			generateCodeButton.setEnabled(true);
			Toast.makeText(getActivity(),
					R.string.common_alert_information_error, Toast.LENGTH_LONG).show();
		}
	}
}
