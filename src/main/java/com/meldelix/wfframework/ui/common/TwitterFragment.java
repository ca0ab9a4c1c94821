/*
 * Web page fragment that opens the tweeter page on the configured server and sends authentication
 * headers. On close it turns the final page URL into the activity result: RESULT_OK only when the
 * query holds authenticated=true, otherwise RESULT_CANCELED.
 */
package com.meldelix.wfframework.ui.common;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.ui.base.BaseWebFragment;
import com.meldelix.wfframework.ui.general.GWFWebView;

import java.net.URI;
import java.util.Map;

public class TwitterFragment extends BaseWebFragment {

    @Override
    public String getInitialUri() {
        // ServerUrl falls back to a localhost address when unset, and the GameType value is
        // appended as is after game_type=.
        return Toybox.getConfigManager().getString("ServerUrl", "http://localhost") +
            "/tweeter?game_type=" +
            Toybox.getConfigManager().getString("GameType", null);
    }

    @Override
    public Map<String, String> getHeaders() {
        return getAuthenticationHeaders();
    }

    @Override
    public void onCloseClick(final GWFWebView view) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Result is canceled unless the URL says otherwise
            activity.setResult(Activity.RESULT_CANCELED);

            // Success is signalled by an "authenticated" param set to "true"

            String url = view.getCurrentUrl();
            URI uri = null;
            try {
                uri = (url != null) ? URI.create(url) : null;
            } catch (IllegalArgumentException e) {
                // An unparseable URL leaves the result canceled
            }
            if ((uri != null) && (uri.getQuery() != null)) {
                String[] params = uri.getQuery().split("&");
                for (String param : params) {
                    // For example, a query of a=1&authenticated=true sets OK, while authenticated
                    // alone or authenticated=false leaves it canceled; a later pair never resets
                    // an OK.
                    String[] keyValuePair = param.split("=");
                    // if user was successfully authenticated then result code is OK
                    if (keyValuePair.length > 1 && "authenticated".equals(keyValuePair[0]) && "true".equals(keyValuePair[1]))
                        activity.setResult(Activity.RESULT_OK);
                }
            }
        }

        // The result is set before the base close handling runs.
        super.onCloseClick(view);
    }

    @Override
    public void onLoadComplete(final long elapsedTimeMillis) {
        // no-op
    }
}
