/*
 * Wraps a WebView and a progress bar into a view that loads a page chosen by a data source and
 * reports back to a delegate. refreshUI asks the data source for the start URI. When headers are
 * given it loads through WebViewUrlLoader with them, otherwise it loads the URI plainly. The
 * WebViewClient shows the progress bar while a page loads, hides it on finish or error, turns the
 * "app:close" URL into a close callback and reports the finish time. goBack and getCurrentUrl
 * expose the WebView's history and address to the host.
 */
package com.meldelix.wfframework.ui.general;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.core.util.Log;
import com.meldelix.wfframework.R;

import java.util.Map;

public class GWFWebView extends RelativeLayout {

    private static final String LOG_TAG = GWFWebView.class.getSimpleName();

    private WebView mWebView = null;
    private ProgressBar mProgressBar = null;
    private GWFWebViewDelegate mDelegate;
    private GWFWebViewDataSource mDataSource;

    private static final boolean VOYEUR_MODE_ENABLED = false;

    public GWFWebView(Context context) {
        super(context);
        initialize();
    }

    public GWFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GWFWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.gwf_web, this);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.web_view);

        if (mWebView != null) {
            // The client is installed before any load, so app:close links and progress updates are
            // handled from the first page; JavaScript is enabled and zoom disabled for every page.
            mWebView.setWebViewClient(mActivityClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setSupportZoom(false);
        }
    }

    public GWFWebViewDataSource getDataSource() {
        return mDataSource;
    }

    public GWFWebViewDelegate getDelegate() {
        return mDelegate;
    }

    public void setDataSource(GWFWebViewDataSource value) {
        mDataSource = value;
    }

    public void setDelegate(GWFWebViewDelegate value) {
        mDelegate = value;
    }

    /**
     * Travel backwards within the WebView
     * @return true if the WebView navigated back
     */
    public boolean goBack() {
        // Returns false when there is no history, so the caller can tell that nothing happened.
        boolean result = false;
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        }
        return result;
    }
    
    /**
     * The data source must be set before calling, since getHeaders and getInitialUri are read
     * without a null check; a null header map means a plain load.
     */
    public void refreshUI() {
        Map<String, String> headers = mDataSource.getHeaders();
        if(headers!=null)
        {
            WebViewUrlLoader.loadWebViewUrl(mWebView, mDataSource.getInitialUri(),headers);
        }
        else
        {
            mWebView.loadUrl(mDataSource.getInitialUri());
        }
    }

    private final WebViewClient mActivityClient = new WebViewClient() {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(LOG_TAG, "Loading url: " + url);

            boolean result = false;
            // Exact string match: only the literal "app:close" is intercepted. Returning true
            // keeps the WebView from loading it even when no delegate is set; every other URL
            // returns false and loads normally.
            if (url.equals("app:close")) {
                result = true; // URL was handled by us
                if (mDelegate != null) {
                    mDelegate.onCloseClick(GWFWebView.this);
                }
            }
            return result;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);

            if (mDelegate != null) {
                // The delegate gets the wall-clock time in milliseconds at the moment the page
                // finished, not a duration.
                mDelegate.onLoadComplete(System.currentTimeMillis());
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hiding the bar here keeps it from staying visible after a failed load.
            mProgressBar.setVisibility(View.GONE);
        }

        // Navigate back instead of resubmitting the form
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Neither message is sent, so the form is not posted again; the view steps back only
            // if it has history.
            goBack();
        }

    };

    /**
     * Debug helper that shows the given HTML in a dialog.
     */
    private final class VoyeurJavaScriptInterface {
        /**
         * The dialog is not cancelable, so only its OK button dismisses it.
         */
        public void showHTML(String html) {
            new AlertDialog.Builder(getContext())
                    .setTitle("HTML")
                    .setMessage(html)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    public static interface GWFWebViewDataSource {
        public String getInitialUri();
        public Map<String, String> getHeaders();
    }

    public static interface GWFWebViewDelegate {
        public void onCloseClick(GWFWebView gwfWebView);

        /**
         * webkitCompletedAt is a System.currentTimeMillis value.
         */
        public void onLoadComplete(long webkitCompletedAt);
    }

    /**
     * Returns the address the WebView reports now, which can differ from the initial URI after
     * navigation.
     */
    public String getCurrentUrl() {
        return mWebView.getUrl();
    }

}
