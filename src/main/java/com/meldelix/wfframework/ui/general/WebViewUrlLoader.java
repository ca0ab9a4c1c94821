package com.meldelix.wfframework.ui.general;

import android.webkit.WebView;

import com.meldelix.wfframework.WFFrameworkUtils;

import java.util.Map;

/**
 * Utility that loads a url into a WebView, passing the additional http headers
 * in the GET request when supported.
 */
public abstract class WebViewUrlLoader {
    /**
     * Subclasses pick between loading a URL with headers and loading it without them.
     */
    protected abstract void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders);

    private static class WebViewUrlLoader1 extends WebViewUrlLoader {
        @Override
        protected void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
            // The extra headers are dropped in this variant.
            webView.loadUrl(url);
        }
    }
    private static class WebViewUrlLoader8 extends WebViewUrlLoader {
        @Override
        protected void loadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
            webView.loadUrl(url, additionalHttpHeaders);
        }
    }

    protected WebViewUrlLoader() {}

    /**
     * Helper method to load a url into a WebView.
     * @param webView WebView to load the page into.
     * @param url URL to load.
     * @param additionalHttpHeaders Additional http headers to put in the GET request.
     */
    public static void loadWebViewUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        if (webView != null) {
            // The header-passing loader is chosen whenever WFFrameworkUtils.isTwitterSupported()
            // returns true, and the plain loader otherwise. A null WebView does nothing.
            if (WFFrameworkUtils.isTwitterSupported()) {
                new WebViewUrlLoader8().loadUrl(webView, url, additionalHttpHeaders);
            } else {
                new WebViewUrlLoader1().loadUrl(webView, url, additionalHttpHeaders);
            }
        }
    }
}
