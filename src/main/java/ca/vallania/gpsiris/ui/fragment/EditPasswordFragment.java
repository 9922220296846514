/*
 * Lets a user set a new password: the view holds old, new and confirmation fields, and the button
 * runs changePassword, which checks the new entries locally before sending a ChangePasswordQuery
 * through WebProxy. When the hosting activity's intent carries the "forgot-password" extra, the
 * old-password row is hidden and pre-filled from the stored credentials. In that case a success
 * goes back to the caller as an activity result holding the new password, rather than to the
 * application. On success the screen shows a toast and goes back; failures show a toast chosen
 * from the response.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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
import ca.vallania.gpsiris.services.queries.ChangePasswordQuery;
import ca.vallania.gpsiris.ui.activity.GpsIrisActivity;

public class EditPasswordFragment extends GpsIrisFragment {

	private EditText oldPasswordText;
	private EditText newPasswordText;
	private EditText newPasswordConfirmText;
	/**
	 * Set in onCreateView from the intent extra and read later by the change callback to choose
	 * how success is reported; it is null until the view has been created.
	 */
	private Boolean mForgotPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_edit_password, container, false);

		oldPasswordText = (EditText) rootView.findViewById(R.id.old_password_edittext);
		newPasswordText = (EditText) rootView.findViewById(R.id.new_password_edittext);
		newPasswordConfirmText = (EditText) rootView.findViewById(R.id.new_password_confirm_edittext);

		Button changePasswordButton = (Button) rootView.findViewById(R.id.button_change_password);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});

		// The assignment stores the extra and tests it in one step; in the forgot-password flow
		// the old password comes from the saved credentials, so the hidden field still supplies a
		// value to the query.
		if(mForgotPassword = getGpsIrisActivity().getIntent().getBooleanExtra("forgot-password", false)){
			View view = rootView.findViewById(R.id.view_old_password);
			oldPasswordText.setText(getGpsIrisActivity().getGpsIrisApplication().getCredentialsManager().getCredentials().getPassword());
			view.setVisibility(View.GONE);
		}

		return rootView;
	}

	public void changePassword(){
		final String newPassword = newPasswordText.getText().toString();

		// Emptiness is checked before matching, so two empty fields report a missing password
		// rather than a mismatch.
		if(newPassword.isEmpty()) {
			Toast.makeText(getActivity(), R.string.editpassword_no_password_error_toast,
				Toast.LENGTH_LONG).show();
			return;
		}

		if(!newPassword.equals(newPasswordConfirmText.getText().toString())) {
			Toast.makeText(getActivity(), R.string.common_password_mismatch_toast,
					Toast.LENGTH_LONG).show();
			return;
		}

		WebProxy proxy = new WebProxy(getGpsIrisActivity());
		// Kept for the answer, which may come after the user has left the screen.
		final GpsIrisActivity activity = getGpsIrisActivity();
		ChangePasswordQuery changePasswordQuery = new ChangePasswordQuery();

		changePasswordQuery.setOldPassword(oldPasswordText.getText().toString());
		changePasswordQuery.setNewPassword(newPassword);

		try {
			proxy.changePassword(changePasswordQuery, new ICallback() {
				@Override
				public void onResult(CallResponse response) {
					// The new password is recorded before the detached-fragment check, so the
					// activity result or the application update still happens if the screen is
					// already gone.
					if(mForgotPassword) {
						Intent intent = new Intent();
						intent.putExtra("password", newPassword);
						activity.setResult(Activity.RESULT_OK, intent);
					} else {
						activity.getGpsIrisApplication().onPasswordModified(newPassword);
					}
					if(getActivity() == null) {
						return;
					}

					Toast.makeText(getActivity(), R.string.editpassword_success_toast,
							Toast.LENGTH_LONG).show();

					getGpsIrisActivity().onBackPressed();
				}

				@Override
				public void onError(CallResponse response) {
					if(getActivity() == null) {
						return;
					}
					// A null response is treated as the service being unreachable, a 401 as the
					// old password being rejected, and any other code as a generic failure.
					if(response == null) {
						Toast.makeText(getActivity(), R.string.common_alert_service_unavailable,
								Toast.LENGTH_SHORT).show();
					} else if(response.getResponseCode() == 401){
						Toast.makeText(getActivity(), R.string.editpassword_bad_password_error_toast,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), R.string.editpassword_modification_error_toast,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (MissingCredentialsException e) {
			// The proxy call throws this when credentials are missing, and the same toast as a
			// failed change is shown.
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.editpassword_modification_error_toast,
					Toast.LENGTH_SHORT).show();
		}
	}
}
