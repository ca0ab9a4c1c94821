/*
 * Hosts the fragment the framework fragment manager makes for the tweeter page; all page behaviour
 * lives in that fragment and the base web activity.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.BaseWebActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class TwitterActivity extends BaseWebActivity {

    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newTwitterFragment();
    }

}
