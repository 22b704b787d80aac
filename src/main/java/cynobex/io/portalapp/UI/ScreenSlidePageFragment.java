/*
 * Builds either the settings page (argument 0) or the login page (argument 1) of the host's pager
 * and talks to the host through two listener interfaces cast in onAttach. Both pages share the
 * "UserSettings" preferences: settings writes user, password, project, projectURL, language and
 * dataComplete, and the login-check callback writes loginSuccessful. The Done button in the host's
 * action bar runs useInput, which computes the project URL, starts LoginDAO.checkLoginRequest with
 * this fragment as listener and saves the fields. The login page reads the flags to colour its
 * button and either opens the saved project URL or sends the user to settings; its footer links
 * open fixed URLs from resources.
 */
package cynobex.io.portalapp.UI;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cynobex.io.portalapp.DAO.Codes;
import cynobex.io.portalapp.DAO.LoginDAO;
import cynobex.io.portalapp.DAO.OnLoginCompletedListener;
import cynobex.io.portalapp.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Locale;

public class ScreenSlidePageFragment extends Fragment implements OnLoginCompletedListener{

    /**
     * Bundle key holding the page index passed to create.
     */
    public static final String ARG_PAGE = "page";
    /**
     * 0 builds the settings view, 1 the login view; any other value makes onCreateView return
     * null.
     */
    private int mPageNumber;
    /**
     * URL of the last footer link tapped; the Home handler logs it before overwriting, so the log
     * shows the previous link.
     */
    private String urlToLoad = "";
    OnWebViewLoadingListener webViewLoadingListener;
    OpenFragmentListener openFragmentListener;
    /**
     * Kept so update(1) can rerun initLoginPage on the view that already exists.
     */
    ViewGroup loginRootview;
    Button btnLogin;

    /**
     * Storing the index in the arguments lets it survive when the framework recreates the
     * fragment, because onCreate reads it back from there.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host to load a URL into its web page; null credentials mean a plain load.
     */
    public interface OnWebViewLoadingListener {
        public void onWebViewLoading(String urlToLoad, String user, String password);
    }

    /**
     * Implemented by the host to refresh the page at a position and move the pager to it.
     */
    public interface OpenFragmentListener {
        public void openFragmentListener(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement both interfaces; a failed cast is rethrown as a
        // ClassCastException carrying the host's description.
        try {
            webViewLoadingListener = (OnWebViewLoadingListener) activity;
            openFragmentListener = (OpenFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWebViewLoadingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set through create; a fragment built without them has no bundle to
        // read here.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = null;
        // Only pages 0 and 1 are handled here; the pager's page 2 is served by a different
        // fragment.
        switch (mPageNumber) {
            case 0:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
                rootView = initSettingsPage(rootView);
                break;

            case 1:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
                rootView = initLoginPage(rootView);
                break;
            default:
                break;

        }

        return rootView;
    }

    /**
     * Only position 1 does anything, and only once the login view exists; it re-reads the
     * preferences and rebinds the click handlers.
     */
    public void update(int position) {
        switch (position) {
            case 1:
                if (loginRootview != null) {
                    initLoginPage(loginRootview);
                }
                break;
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    private ViewGroup initLoginPage(ViewGroup rootView) {
        loginRootview = rootView;
        btnLogin = (Button) rootView.findViewById(R.id.btnSubmitForm);
        TextView btnHome = (TextView) rootView.findViewById(R.id.btnHome);
        TextView btnImprint = (TextView) rootView.findViewById(R.id.btnImprint);
        TextView btnTOS = (TextView) rootView.findViewById(R.id.btnTOS);
        TextView btnPrivacy = (TextView) rootView.findViewById(R.id.btnPrivacy);

        SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);
        // Grey when the settings are incomplete, green only when complete and the last check
        // succeeded; otherwise the background is left unchanged, so a view refreshed by update
        // keeps whatever colour it already had.
        if (prefs.getBoolean("dataComplete", false) == false) {
            btnLogin.setBackgroundResource(R.drawable.rounded_corner_button_grey);
        } else {
            if (prefs.getBoolean("loginSuccessful", false) == true) {
                btnLogin.setBackgroundResource(R.drawable.rounded_corner_button_green);
            }
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);
                // With complete data it opens the saved project URL with the saved credentials,
                // and an empty URL does nothing; with incomplete data it jumps to the settings
                // page instead.
                if (prefs.getBoolean("dataComplete", false) == true) {
                    String urlToLoad = prefs.getString("projectURL", "");
                    if (urlToLoad.length() != 0) {
                        webViewLoadingListener.onWebViewLoading(urlToLoad, prefs.getString("user", ""), prefs.getString("password", ""));
                    }
                } else {
                    openFragmentListener.openFragmentListener(0);
                }
            }
        });

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("initLogin", "urltoload when clicking: " + urlToLoad);
                // The footer links pass null credentials, so the host loads the page without
                // posting a login.
                urlToLoad = getResources().getString(R.string.url_home);
                webViewLoadingListener.onWebViewLoading(urlToLoad, null, null);
            }
        });

        btnImprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlToLoad = getResources().getString(R.string.url_imprint);
                webViewLoadingListener.onWebViewLoading(urlToLoad, null, null);
            }
        });

        btnTOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlToLoad = getResources().getString(R.string.url_TOS);
                webViewLoadingListener.onWebViewLoading(urlToLoad, null, null);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlToLoad = getResources().getString(R.string.url_privacy);
                webViewLoadingListener.onWebViewLoading(urlToLoad, null, null);
            }
        });
        return rootView;

    }

    private ViewGroup initSettingsPage(final ViewGroup rootView) {
        SegmentedGroup sgLanguage = (SegmentedGroup) rootView.findViewById(R.id.sgLanguage);
        final RadioButton buttonLanguageDE = (RadioButton) rootView.findViewById(R.id.buttonLanguageDE);
        RadioButton buttonLanguageEN = (RadioButton) rootView.findViewById(R.id.buttonLanguageEN);
        final EditText etUser = (EditText) rootView.findViewById(R.id.etUser);
        final EditText etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        final EditText etProject = (EditText) rootView.findViewById(R.id.etProject);
        final TextView tvUrlString = (TextView) rootView.findViewById(R.id.tvURLString);

        try {
            // Shows the version name and code joined by a dot; for example, name "1.2" and code 7
            // give "Version: 1.2.7". On any failure the label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            String versionCode = String.valueOf(pInfo.versionCode);
            TextView tvVersion = (TextView) rootView.findViewById(R.id.tvVersion);
            tvVersion.setText("Version: " + version + "." + versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);
        int language = prefs.getInt("language", Codes.LANGUAGE_DE);
        // An unknown stored code leaves both radio buttons as the layout set them.
        switch (language) {
            case Codes.LANGUAGE_DE:
                buttonLanguageDE.setChecked(true);
                buttonLanguageEN.setChecked(false);
                break;
            case Codes.LANGUAGE_EN:
                buttonLanguageDE.setChecked(false);
                buttonLanguageEN.setChecked(true);
                break;
        }
        // Each field falls back to its current text when its key has never been saved.
        etUser.setText(prefs.getString("user", etUser.getText().toString()));
        etPassword.setText(prefs.getString("password", etPassword.getText().toString()));
        etProject.setText(prefs.getString("project", etProject.getText().toString()));
        if (etProject.getText() != null && !etProject.getText().toString().equals("")) {
            String baseUrl = getResources().getString(R.string.settings_base_url);
            if (etProject.getText().toString().length() != 0) {
                baseUrl = baseUrl.replace("https://www.", "https://" + etProject.getText().toString() + ".");
                tvUrlString.setText(baseUrl);
            }
        } else {
            String baseUrl = getResources().getString(R.string.settings_base_url);
            baseUrl = baseUrl.replace("https://www.", "https://");
            tvUrlString.setText(baseUrl);
        }

        LinearLayout llSettingsBase = (LinearLayout) rootView.findViewById(R.id.llSettingsBase);
        // Tapping the page background hides the soft keyboard; the NullPointerException raised
        // when no view has focus is ignored.
        llSettingsBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                }
            }
        });

        // Saves the new choice and, when it differs from the current locale, recreates the
        // activity.
        sgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (buttonLanguageDE.isChecked()) {
                    setLanguage(Codes.LANGUAGE_DE);
                } else if (buttonLanguageEN.isChecked()) {
                    setLanguage(Codes.LANGUAGE_EN);
                }
            }
        });

        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        etProject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Keeps the URL preview in step with each edit using the same prefix replacement as above.
        etProject.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable mEdit) {
                String baseUrl = getResources().getString(R.string.settings_base_url);
                if (etProject.getText().toString().length() != 0) {
                    baseUrl = baseUrl.replace("https://www.", "https://" + etProject.getText().toString() + ".");
                    tvUrlString.setText(baseUrl);
                } else {
                    baseUrl = baseUrl.replace("https://www.", "https://");
                    tvUrlString.setText(baseUrl);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // The Done button lives in the host's custom action bar, so the listener set here belongs
        // to whichever settings view was built last.
        View customNav = getActivity().getActionBar().getCustomView();
        final Button btnDone = (Button) customNav.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Runs when no view has focus; the NullPointerException this raises is
                    // printed, and the input is still saved below.
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                if (useInput(rootView)) {
                }
            }
        });


        return rootView;
    }

    /**
     * Recomputes the project URL, starts the login check, saves all fields and returns whether
     * user, password and project are all non-empty.
     */
    private boolean useInput(ViewGroup rootView) {
        EditText etUser = (EditText) rootView.findViewById(R.id.etUser);
        EditText etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        EditText etProject = (EditText) rootView.findViewById(R.id.etProject);
        TextView tvUrlString = (TextView) rootView.findViewById(R.id.tvURLString);

        String baseUrl = getResources().getString(R.string.settings_base_url);
        if (etProject.getText().toString().length() != 0) {
            baseUrl = baseUrl.replace("https://www.", "https://" + etProject.getText().toString() + ".");
            tvUrlString.setText(baseUrl);
        }

        String urlToCheck = tvUrlString.getText().toString();
        String loginCheckUrl = (urlToCheck + "/app-login/").replace("www.", "");

        // The values saved below are written only after checkLoginRequest returns.
        LoginDAO.checkLoginRequest(loginCheckUrl, etUser.getText().toString(), etPassword.getText().toString(),
                etProject.getText().toString(), getActivity(), this);

        SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);

        // commit writes synchronously; the projectURL entry below uses apply, which writes to disk
        // asynchronously but updates the in-memory values at once.
        prefs.edit().putString("user", etUser.getText().toString()).commit();

        prefs.edit().putString("password", etPassword.getText().toString()).commit();

        prefs.edit().putString("project", etProject.getText().toString()).commit();
        prefs.edit().putString("projectURL", tvUrlString.getText().toString().replace("www.", "")).apply();

        // dataComplete depends only on the three fields being non-empty, not on the login check;
        // that result arrives separately in onFinishedPreCheckWithError.
        if (prefs.getString("user", "").length() == 0 || prefs.getString("password", "").length() == 0 || prefs.getString("project", "").length() == 0) {
            prefs.edit().putBoolean("dataComplete", false).commit();
            return false;
        } else {
            prefs.edit().putBoolean("dataComplete", true).commit();
            return true;
        }

    }

    /**
     * Saves the choice first, then applies it only if it differs, ignoring case, from the current
     * locale's language. Example: choosing EN while the locale is "de" sets "en" and recreates the
     * activity so every view is inflated again; choosing DE while it is already "de" only saves.
     */
    private void setLanguage(int language) {
        SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);
        prefs.edit().putInt("language", language).commit();

        String languageToLoad = "de";

        switch (language) {
            case Codes.LANGUAGE_DE:
                languageToLoad = "de";
                break;
            case Codes.LANGUAGE_EN:
                languageToLoad = "en";
                break;
        }

        Locale current = getResources().getConfiguration().locale;
        if (!languageToLoad.toUpperCase().equals(current.getLanguage().toUpperCase())) {
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
            // Recreating re-runs the host's onCreate, which reapplies the saved language before
            // inflating.
            getActivity().recreate();
        }
    }


    /**
     * ERROR_NONE marks the login successful and asks the host to show and refresh the login page,
     * which turns its button green. ERROR_LOGIN_FAILED clears both flags, so the button turns grey
     * and tapping it opens settings. Any other code changes nothing.
     */
    @Override
    public void onFinishedPreCheckWithError(int errorCode) {
        Log.d("SSPFragment", "onFinishedPreCheckWithError " + errorCode);

        SharedPreferences prefs = getActivity().getSharedPreferences("UserSettings", getActivity().MODE_PRIVATE);
        if (errorCode == Codes.ERROR_NONE) {
            prefs.edit().putBoolean("loginSuccessful", true).apply();
            openFragmentListener.openFragmentListener(1);

        } else if (errorCode == Codes.ERROR_LOGIN_FAILED) {
            prefs.edit().putBoolean("loginSuccessful", false).apply();
            prefs.edit().putBoolean("dataComplete", false).apply();
        }
    }
}
