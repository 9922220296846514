/*
 * Shows ForgotPasswordFragment in the forgot-password layout. The fragment is added only when
 * savedInstanceState is null, so a recreated activity keeps the restored fragment instead of
 * gaining a second one.
 */
package ca.vallania.gpsiris.ui.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.ui.fragment.ForgotPasswordFragment;

public class ForgotPasswordActivity extends GpsIrisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Set before addDefaultFragment, whose container id comes from getRoot().
        mRoot = (ViewGroup) findViewById(R.id.forgot_password_fragment_root);

        if(savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        getFragmentManager().beginTransaction().add(getRoot().getId(), new ForgotPasswordFragment()).commit();
    }
}
