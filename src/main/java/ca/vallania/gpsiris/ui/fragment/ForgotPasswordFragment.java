/*
 * Requests a temporary password for the email the user typed. The button disables itself, builds a
 * TemporaryPasswordQuery and hands it to WebProxy. On success a toast is shown and the screen is
 * left; on failure the button is enabled again so the user can retry. The activity's top-left back
 * button is turned on when the view is created.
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
import ca.vallania.gpsiris.services.queries.TemporaryPasswordQuery;

public class ForgotPasswordFragment extends GpsIrisFragment {

	private EditText email;
	private Button forgotPasswordBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

		email = (EditText)rootView.findViewById(R.id.forgotpass_email_edittext);

		forgotPasswordBtn = (Button) rootView.findViewById(R.id.button_forgot_password);
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPasswordRecovery();
			}
		});

		getGpsIrisActivity().toggleTopLeftBackButton(true);

		return rootView;
	}

	private void sendPasswordRecovery() {
		// Disabled so a second tap cannot send another request while one is pending; only the
		// error path enables it again, since success leaves the screen.
		forgotPasswordBtn.setEnabled(false);
		TemporaryPasswordQuery temporaryPasswordQuery = new TemporaryPasswordQuery();
		// The email text is sent as typed, with no local check, so an empty field still goes to
		// the server.
		temporaryPasswordQuery.setEmail(email.getText().toString());

		WebProxy proxy = new WebProxy(getGpsIrisActivity());

		proxy.sendTemporaryPassword(temporaryPasswordQuery, new ICallback() {
			@Override
			public void onResult(CallResponse response) {
				// The user may have left the screen before the answer came.
				if(getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), R.string.forgotpassword_sent_success_toast, Toast.LENGTH_LONG).show();
				getGpsIrisActivity().backPressed();
			}

			@Override
			public void onError(CallResponse response) {
				// The check comes before touching the button or showing a toast, as both need an
				// attached fragment.
				if(getActivity() == null) {
					return;
				}

				forgotPasswordBtn.setEnabled(true);
				Toast.makeText(getActivity(), R.string.forgotpassword_sent_fail_toast, Toast.LENGTH_LONG).show();
			}
		});

	}
}
