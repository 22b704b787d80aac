/*
 * Drives the settings page end to end against a local HTTPS portal process, started once for the
 * class with a fixed user and password. submitSettings fills the form, taps Done and waits until
 * the login result lands in the shared preferences. The two tests then check the saved flags, the
 * pager page and, after success, the login button's colour.
 */
package cynobex.io.portalapp.UI;

import static cynobex.io.portalapp.UI.ScreenSlideActivityTest.click;
import static cynobex.io.portalapp.UI.ScreenSlideActivityTest.idle;
import static cynobex.io.portalapp.UI.ScreenSlideActivityTest.page;
import static cynobex.io.portalapp.UI.ScreenSlideActivityTest.prefs;
import static cynobex.io.portalapp.UI.ScreenSlideActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cynobex.io.portalapp.R;

/** Done on the settings page, checked against the stand-in portal in stubs/portal, run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckTest {

    private static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new ProcessBuilder("java", "stubs/portal/PortalServer.java", "anna", "secret").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test connects before it listens;
        // with redirectErrorStream, an early error line also unblocks it.
        new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    private ScreenSlideActivity submitSettings(String password) throws InterruptedException {
        ScreenSlideActivity activity = start();
        click(activity, R.id.btnSettings);
        ((EditText) activity.findViewById(R.id.etUser)).setText("anna");
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etProject)).setText("demo");
        click(activity, R.id.btnDone);
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so
        // callbacks posted from the background login thread run; if the key never appears, the
        // asserts below fail.
        for (int i = 0; i < 200 && !prefs().contains("loginSuccessful"); i++) {
            Thread.sleep(50);
            idle(activity);
        }
        // The project URL is saved from the project name whatever the login outcome, so both tests
        // expect it.
        assertEquals("https://demo.sampleportal.com", prefs().getString("projectURL", null));
        return activity;
    }

    @Test
    public void validLoginReturnsToGreenLoginButton() throws Exception {
        ScreenSlideActivity activity = submitSettings("secret");
        assertTrue(prefs().getBoolean("loginSuccessful", false));
        assertTrue(prefs().getBoolean("dataComplete", false));
        assertEquals(1, page(activity));
        Button login = activity.findViewById(R.id.btnSubmitForm);
        assertEquals(R.drawable.rounded_corner_button_green, shadowOf(login.getBackground()).getCreatedFromResId());
    }

    @Test
    public void refusedLoginMarksDataIncomplete() throws Exception {
        ScreenSlideActivity activity = submitSettings("wrong");
        assertFalse(prefs().getBoolean("loginSuccessful", true));
        assertFalse(prefs().getBoolean("dataComplete", true));
        assertEquals(0, page(activity));
    }
}
