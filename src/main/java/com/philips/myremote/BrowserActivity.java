/*
 * Shows a web page inside a tab, loading the URL given in the launching intent's "url" extra.
 * initComponent sets up the WebView and a LoadingView overlay that is hidden once load progress
 * passes 90. It also installs clients that keep every link navigation inside this WebView. A link
 * whose URL contains "action=quit" after index 0 becomes a synthetic back key-up. onKeyUp then
 * asks the parent TabActivity to switch back to the remote tab and, on non-pad devices, to show
 * the top bar again.
 */
package com.philips.myremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.philips.airstudio.R;
import com.philips.airstudio.TabActivity;
import com.philips.simplyshare.util.ComputeTool;

public class BrowserActivity extends Activity {
    private WebView mWebView;
    private Handler mHandler;
    private String url;
    private LoadingView mLoadingView;

    private final static int DIRECTION_UP = 0x1;
    private final static int DIRECTION_DOWN = 0x2;

    /**
     * Static, so every instance sees the value written by the latest initComponent call; true when
     * the screen height is at most 480.
     */
    private static boolean isSmallPhone = false;
    private final static boolean isUseJavascriptCode = false;
    private final static boolean isUseScrollCode = false;

    private static float startMoveY = -1f;
    private static float endMoveY = -1f;
    private static int direction = -1;

    /**
     * A javascript: URL which, when loaded into the page, sets the element with id bottom_panel to
     * absolute position, 1px from the bottom.
     */
    private final static String ADJUST_STYLE_JAVASCRIPT = "javascript:" +
            "var bottomPanel = document.getElementById('bottom_panel');" +

            "bottomPanel.style.position = 'absolute';" +
            "bottomPanel.style.bottom = '1px';";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.services_browser);
        // Must run before loadUrl, because it creates mWebView and mLoadingView.
        initComponent();

        Intent intent = getIntent();
        // Precondition: the intent carries extras holding a "url" string; getExtras() returns null
        // otherwise, and this line then throws.
        url = intent.getExtras().getString("url");
        Log.e("URL", url);

        mWebView.loadUrl(url);

        // The overlay is added on top of the inflated layout, so it covers the WebView;
        // initComponent has already made it visible.
        getWindow().addContentView(mLoadingView, mLoadingView.getLayoutParams());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initComponent() {
        isSmallPhone = ComputeTool.getScreenHeight(this) <= 480;

        mLoadingView = new LoadingView(this);
        mLoadingView.setBackgroundResource(R.drawable.device_list_bg);

        mWebView = (WebView) findViewById(R.id.services_webview);
        mHandler = new Handler();

        mLoadingView.setIndeterminateDrawable(R.drawable.loading_progress);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        // Wide viewport plus overview mode lays the page out at its own width and zooms it out to
        // fit the screen; user zoom is turned off.
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Shown before the clients are attached, so it covers the first load.
        mLoadingView.show();
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Strictly greater, so progress 90 keeps the overlay and 91 or 100 hides it; later
                // calls just set INVISIBLE again.
                if (newProgress > 90) {
                    mLoadingView.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
                Log.e("console", message);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.lastIndexOf("action=quit") > 0) {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                    onKeyUp(KeyEvent.KEYCODE_BACK, keyEvent);
                } else {
                    view.loadUrl(url);
                }
                // Returning true stops the WebView from loading the URL on its own, so navigation
                // happens only through the explicit loadUrl above, and a quit link loads nothing.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Raises the page above the loading overlay, so the page still becomes visible
                // even if progress never went above 90.
                mWebView.bringToFront();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("BrowseActivity", "BrowseActivity " + "on key up");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The activity must be hosted by a TabActivity; any other parent makes this cast
            // throw.
            TabActivity tab = (TabActivity) getParent();
            tab.changeMyRemote(true);

            if (!ComputeTool.isPad(this)) {
                tab.showTopBar(true);
            }
        }
        // Returns false even for back, so the key is never reported as consumed.
        return false;
    }


}
