package ca.vallania.gpsiris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import ca.vallania.gpsiris.ui.activity.LoggedOutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheLoginScreen() {
        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.email_text));
        assertEquals("Log in", ((Button) activity.findViewById(R.id.button_login)).getText().toString());
    }
}
