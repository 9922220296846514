/*
 * Shows the logs layout, with no setup beyond what GpsIrisActivity.onCreate does.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;

import ca.vallania.gpsiris.R;

public class LogsActivity extends GpsIrisActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
    }

}
