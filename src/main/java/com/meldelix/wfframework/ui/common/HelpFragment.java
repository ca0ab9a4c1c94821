/*
 * Web page fragment for help that counts one help flow each time it starts. It loads the help jump
 * URL followed by the help URL parameters, sends no extra headers, and reports the load time.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.ui.base.BaseWebFragment;

import java.util.Map;

public class HelpFragment extends BaseWebFragment {

    private long mStartingLoadTime = 0;

	/*
     * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

        Toybox.getAnalyticsManager().ztCount("flows", "help", null, null, null, "1", null);
        mStartingLoadTime = System.currentTimeMillis();
    }

    @Override
    public String getInitialUri() {
        StringBuilder sb = new StringBuilder(WFApplication.getJumpUrl(getContext(), WFApplication.getHelpUrl(getContext())));
        sb.append(WFApplication.getHelpUrlParams(getContext()));
        return sb.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return null;
    }

	@Override
	public void onLoadComplete(final long time) {
	    // The passed value is treated as a clock time in milliseconds, and the result is whole
	    // seconds since onStart; a completion 2750 ms after start reports "2".
	    Toybox.getAnalyticsManager().ztCount("server_performance_tracking", "load_help_page", "time_to_respond", null, null, String.valueOf((time - mStartingLoadTime) / 1000L), null);
	}
}
