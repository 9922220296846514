package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.vallania.gpsiris.R;

/**
 * An activity asking the user to accept or decline the terms of use.
 */
public class TermOfUseAcceptanceActivity extends GpsIrisActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_term_of_use_acceptance);

		// Hook on accept and decline buttons
		Button acceptButton = (Button) findViewById(R.id.button_accept);
		Button declineButton = (Button) findViewById(R.id.button_decline);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only accept records acceptance. Decline closes the screen without recording
				// anything.
				getGpsIrisApplication().onAcceptTermOfUse();
				TermOfUseAcceptanceActivity.this.finish();
			}
		});
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TermOfUseAcceptanceActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on this screen.
	}
}
