/*
 * Launches the app through AppStart and checks that the login screen appears with its email field
 * and a "Log in" button. It declares the Robolectric runner itself because it does not extend the
 * shared test base.
 */
package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Activity activity = AppStart.launch();
        assertNotNull(activity.findViewById(R.id.email_text));
        // Compares against the English label, so it relies on the default resources being the
        // English ones.
        assertEquals("Log in", ((Button) activity.findViewById(R.id.button_login)).getText().toString());
    }
}
