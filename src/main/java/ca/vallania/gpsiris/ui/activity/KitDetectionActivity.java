/*
 * Shows KitDetectionFragment in the kit-detection layout. The fragment is added only on first
 * creation, since after recreation the fragment manager brings back the one already attached.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.KitDetectionFragment;

public class KitDetectionActivity extends GpsIrisActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_detection);

        // Set before addDefaultFragment, whose container id comes from getRoot().
        mRoot = (ViewGroup) findViewById(R.id.kit_detection_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitDetectionFragment()).commit();
    }

}
