/*
 * Shows DashboardFragment inside the dashboard layout's root view. It adds the fragment only on
 * first creation, since a recreated activity gets its fragment back from the fragment manager.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.DashboardFragment;

public class DashboardActivity extends GpsIrisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Needed before addDefaultFragment, which reads the container id through getRoot().
        mRoot = (ViewGroup) findViewById(R.id.dashboard_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new DashboardFragment()).commit();
    }

}
