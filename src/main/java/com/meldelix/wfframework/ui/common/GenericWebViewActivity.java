/*
 * Hosts a GenericWebViewFragment and passes it the launching intent's extras unchanged, so the
 * fragment can read the URL stored under the URL key's name.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.wfframework.ui.base.BaseWebActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class GenericWebViewActivity extends BaseWebActivity {
    public enum IntentKeys {
        URL
    }

    @Override
    protected WFBaseFragment newFragment() {
        GenericWebViewFragment genericWebViewFragment = new GenericWebViewFragment();
        genericWebViewFragment.setArguments(getIntent().getExtras());
        return genericWebViewFragment;
    }
}
