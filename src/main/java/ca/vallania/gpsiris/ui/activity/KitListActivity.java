/*
 * Main kit-list screen. It adds KitListFragment on first creation and records any kit id passed as
 * the "KitId" extra on the application. On every resume it closes itself when the user is not
 * authenticated, and opens the terms-of-use screen when they must still be accepted.
 */
package ca.vallania.gpsiris.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.KitListFragment;

public class KitListActivity extends GpsIrisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit_list);

        mRoot = (ViewGroup) findViewById(R.id.kit_list_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }

        // A notification's kit, opened once the kits are loaded.
        String id = getIntent().getStringExtra("KitId");
        // Only a present extra overwrites the field, so an id set earlier, such as by a banner
        // click, survives a launch without one.
        if (id != null) {
            getGpsIrisApplication().kitIdToOpen = id;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Checked in onPostResume, so it also runs when the user comes back to this screen, not
        // only at creation.
        if(!getGpsIrisApplication().isAuthenticated()) {
            finish();
        }

        if(getGpsIrisApplication().mustShowTermOfUse()) {
            Intent intent = new Intent(this, TermOfUseAcceptanceActivity.class);
            startActivity(intent);
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new KitListFragment()).commit();
    }

}
