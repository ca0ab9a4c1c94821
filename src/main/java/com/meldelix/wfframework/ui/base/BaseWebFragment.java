/*
 * Base fragment that shows a GWFWebView from its layout and serves as that view's data source and
 * delegate. onCreateView wires the view, and onResume refreshes it. A back press first tries to go
 * back in the view's history. Both a close click and a layout without the view are reported to the
 * attached listener's onClose. Subclasses can build request headers from the current user's
 * encoded authentication and the Facebook access token.
 */
package com.meldelix.wfframework.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.ui.general.GWFWebView;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWebFragment extends WFBaseFragment implements GWFWebView.GWFWebViewDelegate, GWFWebView.GWFWebViewDataSource {

    private static final String LOG_TAG = BaseWebFragment.class.getSimpleName();

    private GWFWebView mWebView;

    protected int getLayoutIdentifier() {
        return R.layout.web_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutIdentifier(), container, false);

        // Without a web view in the layout there is nothing to show, so close right away.
        mWebView = (GWFWebView) v.findViewById(R.id.gwf_web_view);
        if (mWebView == null) {
            if (getFragmentListener() != null) {
                getFragmentListener().onClose(this);
            }
        } else {
            mWebView.setDataSource(this);
            mWebView.setDelegate(this);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.refreshUI();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the web view could go back; otherwise the base behaviour
        // applies, which by default leaves the event unhandled.
        if (mWebView != null && mWebView.goBack()) {
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected BaseWebFragmentListener getFragmentListener() {
        // A null listener passes through the cast. An attached activity that implements only
        // WFBaseFragmentListener, and not this narrower interface, makes the cast throw
        // ClassCastException.
        return (BaseWebFragmentListener) super.getFragmentListener();
    }

    @Override
    public void onCloseClick(GWFWebView view) {
        if (getFragmentListener() != null) {
            getFragmentListener().onClose(this);
        }
    }

    /**
     * Builds a new map on each call and adds each header only when its value is non-null. With
     * neither an encoded authentication nor a Facebook token, the map is empty.
     */
    protected Map<String, String> getAuthenticationHeaders() {
        final Map<String, String> headers = new HashMap<>();
        if (WFFramework.getUserCenter().getCurrentUser().getEncodedAuthentication() != null) {
            headers.put("Authorization", WFFramework.getUserCenter().getCurrentUser().getEncodedAuthentication());
        }

        String fbAccessToken = Toybox.getFacebookManager().getAccessToken();
        if (fbAccessToken != null) {
            headers.put("X-Access-Token", fbAccessToken);
        }

        return headers;
    }

    /**
     * The hosting activity implements this to be told when the fragment wants to close;
     * BaseWebActivity answers by finishing.
     */
    public interface BaseWebFragmentListener extends WFBaseFragment.WFBaseFragmentListener {
        void onClose(BaseWebFragment fragment);
    }

}
