/*
 * Hosts EditAccountFragment to edit the user's profile and returns the edited values to the
 * activity that started it. As the fragment's listener, it turns a finished update into a
 * RESULT_OK intent and closes. As a WebsiteToUseListener, it passes the website choice through to
 * the application object, so every screen shares the setting.
 */
package ca.vallania.gpsiris.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.queries.UpdateUserQuery;
import ca.vallania.gpsiris.ui.fragment.EditAccountFragment;
import ca.vallania.gpsiris.ui.listener.WebsiteToUseListener;

public class EditAccountActivity extends GpsIrisActivity implements EditAccountFragment.OnFragmentInteractionListener, WebsiteToUseListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new EditAccountFragment()).commit();
    }

    @Override
    public void onAccountUpdated(UpdateUserQuery updateUserQuery) {

        // Return result to caller activity
        Intent returnIntent = new Intent();
        // The caller receives these five values under these exact keys, paired with RESULT_OK.
        returnIntent.putExtra("firstname",  updateUserQuery.getFirstName());
        returnIntent.putExtra("lastname",   updateUserQuery.getLastName());
        returnIntent.putExtra("phone",      updateUserQuery.getPhoneNumber());
        returnIntent.putExtra("zonealert",  updateUserQuery.getZoneAlert());
        returnIntent.putExtra("speedalert", updateUserQuery.getSpeedAlert());
        setResult(Activity.RESULT_OK, returnIntent);
        // Finishing right after setResult delivers this intent to the caller's result handler.
        finish();

    }

    @Override
    public int getWebsiteToUse() {
        // Delegates to the application so the value outlives this activity.
        return getGpsIrisApplication().getWebsiteToUse();
    }

    @Override
    public void setWebsiteToUse(int website) {
        getGpsIrisApplication().setWebsiteToUse(website);
    }
}
