/*
 * Hosts CreateAccountFragment and acts as its listener. As on the other screens, the fragment is
 * added only when there is no saved state, since on recreation the fragment manager restores it.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.queries.LoginQuery;
import ca.vallania.gpsiris.ui.fragment.CreateAccountFragment;

public class CreateAccountActivity extends GpsIrisActivity implements CreateAccountFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mRoot = (ViewGroup) findViewById(R.id.create_account_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new CreateAccountFragment()).commit();
    }

    /**
     * Called by the fragment once an account is created; the body does nothing, so the activity
     * stays open with no result set.
     */
    @Override
    public void onAccountCreated(LoginQuery loginQuery) {

    }

}
