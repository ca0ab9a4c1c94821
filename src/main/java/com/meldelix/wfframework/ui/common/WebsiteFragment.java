/*
 * Web page fragment that loads the application's website URL, sends no extra headers and does
 * nothing when loading completes.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.ui.base.BaseWebFragment;

import java.util.Map;

public class WebsiteFragment extends BaseWebFragment {
    @Override
    public String getInitialUri() {
        return WFApplication.getWebsiteUrl(getContext());
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

    @Override
    public void onLoadComplete(final long elapsedTimeMillis) {
        // no-op
    }
}
