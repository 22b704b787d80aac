package cynobex.io.portalapp.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cynobex.io.portalapp.R;

@RunWith(RobolectricTestRunner.class)
public class ScreenSlideActivityTest {

    @Test
    public void startsOnLoginPageWithCustomActionBar() {
        ScreenSlideActivity activity = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View customNav = activity.getActionBar().getCustomView();
        assertEquals(View.INVISIBLE, customNav.findViewById(R.id.btnDone).getVisibility());
        assertNotNull(activity.findViewById(R.id.btnSubmitForm));
        assertNotNull(activity.findViewById(R.id.webView));
        assertNotNull(activity.findViewById(R.id.etProject));
    }
}
