/*
 * Hosts a three-page ViewPager with settings at index 0, login at 1 (the start page) and a web
 * page at 2. Page fragments call back into it to load a URL into the web page, optionally posting
 * form-encoded credentials, or to jump to and refresh a page; the web fragment calls back to
 * return to login. The hasWebView flag is set when a URL is handed to the web page and cleared
 * when another page is selected, and it gates a touch filter that stops left swipes from login
 * onto an empty web page. The stored language is applied before the layout is inflated, and the
 * action bar's custom view supplies the settings toggle and the Done button that the settings
 * fragment binds.
 */
package cynobex.io.portalapp.UI;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import cynobex.io.portalapp.DAO.Codes;
import cynobex.io.portalapp.R;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class ScreenSlideActivity extends FragmentActivity implements ScreenSlidePageFragment.OnWebViewLoadingListener, ScreenSlidePageFragment.OpenFragmentListener, WebFragment.ReturnFromFragmentListener {

    /**
     * Page count reported by the adapter; the indices 0, 1 and 2 are also hardcoded throughout the
     * listeners below.
     */
    private int NUM_PAGES = 3;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private View customNav;
    /**
     * Index of the most recently selected page, starting at the login page.
     */
    int lastPos = 1;
    /**
     * Coordinates of the last touch-down on the pager, compared against later move events to tell
     * horizontal from vertical drags.
     */
    float downXValue, downYValue;
    /**
     * The web page fragment, assigned by the adapter when it creates page 2 and again by
     * onWebViewLoading through instantiateItem.
     */
    WebFragment webViewFragment;
    /**
     * True only between handing a URL to the web page and selecting any page other than 2; while
     * false, left swipes on the login page are swallowed.
     */
    private boolean hasWebView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the layout is inflated with strings from the chosen
        // locale.
        setLanguage();

        setContentView(R.layout.activity_screen_slide);

        try {
            // customNav is inflated before the action bar is touched, so the button lookups below
            // still find their views even when getActionBar returns null and the catch is taken.
            customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_custom, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            getActionBar().setCustomView(customNav, lp);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Opens on the login page rather than on settings.
        mPager.setCurrentItem(1);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
                // The action bar is hidden on the web page and shown elsewhere; arriving on login
                // also refreshes that page through openFragmentListener(1), so its button colour
                // reflects settings saved meanwhile.
                if (mPager.getCurrentItem() == 2) {
                    try {
                        getActionBar().hide();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        getActionBar().show();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (mPager.getCurrentItem() == 1)
                        openFragmentListener(1);

                }
            }
        });

        final ImageButton btnSettings = (ImageButton) customNav.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Toggles between settings and the pages to its
                                               // right: from page 1 or 2 it steps one page left and
                                               // turns the icon to 180 degrees; from page 0 it
                                               // steps to page 1 and turns the icon back. Example:
                                               // tapping on page 2 lands on page 1, not on
                                               // settings.
                                               if (mPager.getCurrentItem() != 0) {
                                                   RotateAnimation ra = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                   // Keeps the icon in its rotated pose after the 300
                                                   // ms animation ends instead of snapping back.
                                                   ra.setFillAfter(true);
                                                   ra.setDuration(300);
                                                   btnSettings.startAnimation(ra);


                                                   mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                                               } else {
                                                   RotateAnimation ra = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                   ra.setFillAfter(true);
                                                   ra.setDuration(300);
                                                   btnSettings.startAnimation(ra);

                                                   mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                                               }
                                           }
                                       }
        );

        final Button btnDone = (Button) customNav.findViewById(R.id.btnDone);
        // block swiping from the login page to the web page while no web view has been loaded
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The touch listener is reattached on every scroll callback, replacing the
                // previous one; it reads hasWebView and the current page at touch time, so it only
                // filters while on login with no URL loaded.
                View v = findViewById(R.id.pager);
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (hasWebView || mPager.getCurrentItem() != 1) {
                            return false;
                        } else {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    downXValue = event.getX();
                                    downYValue = event.getY();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float currentX = event.getX();
                                    float currentY = event.getY();
                                    // Only drags that are more horizontal than vertical count.
                                    // Example: down at (300,100), move to (200,120) gives 100 > 20
                                    // with x falling, so the event is consumed and the pager
                                    // cannot swipe to page 2; a rightward drag toward settings
                                    // passes through.
                                    if (Math.abs(downXValue - currentX) > Math.abs(downYValue - currentY)) {
                                        if (downXValue < currentX) {

                                        }
                                        if (downXValue > currentX) {
                                            return true;
                                        }
                                    }
                                    break;
                            }
                            return false;
                        }
                    }
                });
            }

            @Override
            public void onPageSelected(int position) {
                lastPos = position;
                // The Done button saves settings, so it is visible only on the settings page.
                if (position == 0) {
                    btnDone.setVisibility(View.VISIBLE);
                } else {
                    btnDone.setVisibility(View.INVISIBLE);
                }
                // Leaving the web page resets the swipe gate and pops the fragment back stack if a
                // web fragment has been created.
                if (position != 2) {
                    hasWebView = false;
                    if (webViewFragment != null) {
                        getFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onWebViewLoading(String urlToLoad, String user, String password) {
        try {
            // instantiateItem returns the page-2 fragment the adapter already holds, or creates
            // one through getItem, so the URL goes to the fragment the pager shows.
            webViewFragment = (WebFragment) mPager.getAdapter().instantiateItem(mPager, 2);
            if (user != null && password != null) {
                if (!user.equals("") && !password.equals("")) {
                    // Credentials are form-encoded in UTF-8, so a user "a b" is sent as
                    // "user=a+b". When both are non-null but either is empty, neither URL setter
                    // is called, yet the flag is still set and the pager still advances.
                    String postData = "user=" + URLEncoder.encode(user, "UTF-8")
                            + "&password=" + URLEncoder.encode(password, "UTF-8")
                            + "&showapp=true&send=true";
                    byte[] postBytes = EncodingUtils.getBytes(postData, "UTF-8");
                    webViewFragment.setPostURL(urlToLoad, postBytes);
                }
            } else {
                // Null credentials, as sent by the footer links, mean a plain load without a POST
                // body.
                webViewFragment.setURL(urlToLoad);
            }
            hasWebView = true;

            // Called from the login page, so this moves from page 1 to the web page at 2.
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);

        } catch (Exception e) {
            // Any failure, such as an encoding error or a cast failure, is only printed, so the
            // pager stays where it was.
            e.printStackTrace();
        }
    }

    @Override
    public void openFragmentListener(int position) {
        // The cast holds only for positions 0 and 1; page 2 is a WebFragment. update refreshes the
        // page's views before the pager moves to it.
        ScreenSlidePageFragment sspFragment = (ScreenSlidePageFragment) mPager.getAdapter().instantiateItem(mPager, position);
        sspFragment.update(position);
        mPager.setCurrentItem(position);
    }

    @Override
    public void returnFromFragmentListener(int position) {
        // The position argument is ignored: returning from the web page always refreshes and shows
        // the login page.
        ScreenSlidePageFragment sspFragment = (ScreenSlidePageFragment) mPager.getAdapter().instantiateItem(mPager, 1);
        sspFragment.update(1);
        mPager.setCurrentItem(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Returning true lets the menu be displayed, although nothing is inflated into it here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // Back from settings or the web page returns to login; only on login does it fall through
        // to the default behaviour.
        if (mPager.getCurrentItem() != 1) {
            mPager.setCurrentItem(1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A pager adapter with the settings page, the login page and the web page, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 2) {
                // the last page is the web view, kept for loading URLs into it
                fragment = webViewFragment = new WebFragment();
            } else {
                fragment = ScreenSlidePageFragment.create(position);

            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages, matching the indices used throughout this class.
            return NUM_PAGES;
        }
    }

    private void setLanguage() {
        SharedPreferences prefs = getSharedPreferences("UserSettings", MODE_PRIVATE);
        // Defaults to German when no language has been saved yet; an unknown code also keeps "de"
        // because the switch has no default case.
        int language = prefs.getInt("language", Codes.LANGUAGE_DE);

        String languageToLoad = "de";

        switch (language) {
            case Codes.LANGUAGE_DE:
                languageToLoad = "de";
                break;
            case Codes.LANGUAGE_EN:
                languageToLoad = "en";
                break;
        }
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updates the base context's resource configuration so every later resource lookup uses
        // this locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }
}
