/*
 * Fragment holding a JavaScript-enabled WebView that loads a given URL by GET, or by POST when
 * form bytes are given. The URL may arrive before or after the view exists: setPostURL stores it
 * and loads at once only if the WebView is built, otherwise onCreateView loads it. Its back button
 * asks the host activity to show pager position 1.
 */
package cynobex.io.portalapp.UI;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cynobex.io.portalapp.R;

public class WebFragment extends Fragment {

    private WebView webView;
    private String url;
    private byte[] postData;
    ReturnFromFragmentListener returnFromFragmentListener;

    public interface ReturnFromFragmentListener {
        public void returnFromFragmentListener(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement ReturnFromFragmentListener, or this cast throws
        // ClassCastException.
        returnFromFragmentListener = (ReturnFromFragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());

        rootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFromFragmentListener.returnFromFragmentListener(1);
            }
        });

        if (url != null) {
            load();
        }
        return rootView;
    }

    public void setURL(String url) {
        // A null body makes load use GET.
        setPostURL(url, null);
    }

    public void setPostURL(String url, byte[] postData) {
        this.url = url;
        this.postData = postData;
        if (webView != null) {
            load();
        }
    }

    private void load() {
        if (postData == null) {
            webView.loadUrl(url);
        } else {
            webView.postUrl(url, postData);
        }
    }
}
