/*
 * Web page fragment that takes its start URL from its arguments, under the name of the URL intent
 * key. Requests carry the base class's authentication headers, and load completion is ignored.
 */
package com.meldelix.wfframework.ui.common;

import android.os.Bundle;

import com.meldelix.wfframework.ui.base.BaseWebFragment;

import java.util.Map;

public class GenericWebViewFragment extends BaseWebFragment {
    private String mUrl;

    /**
     * Create a new instance of the {@link Fragment}.
     */
    public GenericWebViewFragment() {
        // Required empty constructor
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without the key, mUrl stays null and getInitialUri returns null.
        if (getArguments() != null &&
            getArguments().containsKey(GenericWebViewActivity.IntentKeys.URL.name())) {
            mUrl = getArguments().getString(GenericWebViewActivity.IntentKeys.URL.name());
        }
    }

    @Override
    public String getInitialUri() {
        return mUrl;
    }

    @Override
    public Map<String, String> getHeaders() {
        return getAuthenticationHeaders();
    }

    @Override
    public void onLoadComplete(final long elapsedTimeMillis) {
        // no-op
    }
}
