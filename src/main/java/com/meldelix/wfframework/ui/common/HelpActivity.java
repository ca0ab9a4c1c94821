/*
 * Hosts the help fragment made by the framework fragment manager and reports each visible stretch
 * on the help screen, timed from onResume to onPause, as a session timing stat.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.BaseWebActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class HelpActivity extends BaseWebActivity {

 	private long mZTrackTimeInHelpStart = 0;

	@Override
    protected void onPause() {
        super.onPause();


        // Track Time on the Help Screen
        Toybox.getAnalyticsManager().ztSessionStatTimingAdd("time_in_help_screen",
                (System.currentTimeMillis() - mZTrackTimeInHelpStart));

    }

    @Override
    protected void onResume() {
        super.onResume();

        mZTrackTimeInHelpStart = System.currentTimeMillis();
    }
    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newHelpFragment();
    }
}
