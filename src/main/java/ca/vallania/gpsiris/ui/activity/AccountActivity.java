/*
 * Shows AccountFragment in the edit-account layout's container. The fragment is added only on
 * first creation, because after recreation the fragment manager restores the existing one and
 * adding it again would stack a duplicate.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.AccountFragment;

public class AccountActivity extends GpsIrisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        // Must be set before addDefaultFragment, which takes the container id from getRoot().
        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new AccountFragment()).commit();
    }

}
