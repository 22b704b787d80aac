/*
 * Robolectric tests of ScreenSlideActivity's pager, where position 0 is settings, 1 the login page
 * and 2 the web page, and of its custom action bar. Tests seed the UserSettings preferences when
 * needed, start the activity with start and move around with click, and both helpers idle the main
 * looper so posted work has run before asserting. LoginCheckTest reuses these package-static
 * helpers, and ShadowPostingWebView lets the POST-based login be checked.
 */
package cynobex.io.portalapp.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import cynobex.io.portalapp.R;

@RunWith(RobolectricTestRunner.class)
public class ScreenSlideActivityTest {

    /** Robolectric's WebView records loadUrl only; this one records postUrl too. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Last URL and body given to postUrl; both stay null until a post happens.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the name must match the preferences file the activity uses.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserSettings", 0);
    }

    static ScreenSlideActivity start() {
        // setup drives the activity through create, start and resume, then idling runs what those
        // steps posted.
        return idle(Robolectric.buildActivity(ScreenSlideActivity.class).setup()).get();
    }

    /**
     * Generic pass-through so it can wrap an expression; idle runs every task queued on the main
     * looper.
     */
    static <T> T idle(T value) {
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    static int page(ScreenSlideActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    static void click(ScreenSlideActivity activity, int id) {
        View view = activity.findViewById(id);
        // Done sits in the action bar's custom view, not the content view; an id found in neither
        // gives a NullPointerException.
        if (view == null) {
            view = activity.getActionBar().getCustomView().findViewById(id);
        }
        view.performClick();
        idle(view);
    }

    @Test
    public void startsOnLoginPageWithCustomActionBar() {
        ScreenSlideActivity activity = start();
        assertEquals(1, page(activity));
        View customNav = activity.getActionBar().getCustomView();
        assertEquals(View.INVISIBLE, customNav.findViewById(R.id.btnDone).getVisibility());
        // Views from all three pages exist on page 1, because the pager keeps both neighbours
        // built.
        assertNotNull(activity.findViewById(R.id.btnSubmitForm));
        assertNotNull(activity.findViewById(R.id.webView));
        assertNotNull(activity.findViewById(R.id.etProject));
    }

    @Test
    public void settingsPageShowsSavedSettingsAndUrlFollowsProject() {
        // commit writes synchronously, so the activity sees these values when it starts.
        prefs().edit().putString("user", "anna").putString("project", "demo").commit();
        ScreenSlideActivity activity = start();
        click(activity, R.id.btnSettings);
        assertEquals(0, page(activity));
        assertEquals(View.VISIBLE, activity.getActionBar().getCustomView().findViewById(R.id.btnDone).getVisibility());
        assertEquals("Version: 1.0.1", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("anna", ((EditText) activity.findViewById(R.id.etUser)).getText().toString());
        TextView preview = activity.findViewById(R.id.tvURLString);
        // The preview is built from the project: demo gives the demo subdomain, and an empty
        // project, below, drops the subdomain.
        assertEquals("https://demo.sampleportal.com", preview.getText().toString());

        EditText project = activity.findViewById(R.id.etProject);
        project.setText("acme");
        // The preview follows each text change, with no button press.
        assertEquals("https://acme.sampleportal.com", preview.getText().toString());
        project.setText("");
        assertEquals("https://sampleportal.com", preview.getText().toString());

        click(activity, R.id.btnSettings);
        assertEquals(1, page(activity));
    }

    @Test
    public void choosingEnglishRecreatesInEnglishAndNextStartKeepsIt() {
        ActivityController<ScreenSlideActivity> controller = idle(Robolectric.buildActivity(ScreenSlideActivity.class).setup());
        assertEquals("Anmelden", ((Button) controller.get().findViewById(R.id.btnSubmitForm)).getText().toString());
        click(controller.get(), R.id.btnSettings);
        click(controller.get(), R.id.buttonLanguageEN);

        // Choosing English stores language index 1; the recreated activity then shows English
        // labels, and a fresh start keeps them.
        assertEquals(1, prefs().getInt("language", 0));
        Button done = controller.get().getActionBar().getCustomView().findViewById(R.id.btnDone);
        assertEquals("Done", done.getText().toString());
        assertEquals("Log in", ((Button) start().findViewById(R.id.btnSubmitForm)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void loginButtonPostsSavedCredentialsToProjectUrlAlsoAfterARecreate() {
        // dataComplete plus saved credentials and project URL make the login button post rather
        // than open settings.
        prefs().edit().putBoolean("dataComplete", true).putString("user", "anna").putString("password", "s&cret")
                .putString("projectURL", "https://demo.sampleportal.com").commit();
        ActivityController<ScreenSlideActivity> controller = idle(Robolectric.buildActivity(ScreenSlideActivity.class).setup());
        ScreenSlideActivity activity = controller.get();
        click(activity, R.id.btnSubmitForm);

        assertEquals(2, page(activity));
        assertFalse(activity.getActionBar().isShowing());
        ShadowPostingWebView webView = Shadow.extract(activity.findViewById(R.id.webView));
        assertEquals("https://demo.sampleportal.com", webView.postedUrl);
        // Fields go in the order user, password, showapp, send, and the & in the saved password is
        // encoded as %26 so it is not taken as a field separator.
        assertEquals("user=anna&password=s%26cret&showapp=true&send=true", new String(webView.postedData));

        // after a recreate, e.g. on rotation, the restored web page still takes the login
        activity.onBackPressed();
        // Back first returns to the login page; after the recreate, a second login must still post
        // to the new WebView.
        activity = idle(controller.recreate()).get();
        click(activity, R.id.btnSubmitForm);
        assertEquals(2, page(activity));
        webView = Shadow.extract(activity.findViewById(R.id.webView));
        assertEquals("https://demo.sampleportal.com", webView.postedUrl);
    }

    @Test
    public void loginButtonWithIncompleteDataIsGreyAndOpensSettings() {
        ScreenSlideActivity activity = start();
        Button login = activity.findViewById(R.id.btnSubmitForm);
        // Without dataComplete the button is grey and, when tapped, opens settings on page 0
        // instead of posting.
        assertEquals(R.drawable.rounded_corner_button_grey, shadowOf(login.getBackground()).getCreatedFromResId());
        click(activity, R.id.btnSubmitForm);
        assertEquals(0, page(activity));
    }

    @Test
    public void footerLinkLoadsItsUrlAndWebPageReturnsToLogin() {
        ScreenSlideActivity activity = start();
        click(activity, R.id.btnImprint);
        assertEquals(2, page(activity));
        WebView webView = activity.findViewById(R.id.webView);
        // Footer links use a plain GET, which Robolectric's own WebView shadow records as the last
        // loaded URL.
        assertEquals(activity.getString(R.string.url_imprint), shadowOf(webView).getLastLoadedUrl());

        click(activity, R.id.btnBack);
        assertEquals(1, page(activity));
    }

    @Test
    public void backKeyGoesToLoginThenLeaves() {
        ScreenSlideActivity activity = start();
        click(activity, R.id.btnPrivacy);
        // The first back leaves the web page for login without finishing; only a back on the login
        // page finishes the activity.
        activity.onBackPressed();
        assertEquals(1, page(idle(activity)));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
