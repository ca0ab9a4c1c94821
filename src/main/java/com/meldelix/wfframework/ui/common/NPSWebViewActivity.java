/*
 * Handles the intent the same way as GenericWebViewActivity but hosts the survey fragment, which
 * also gets the launching intent's extras as its arguments.
 */
package com.meldelix.wfframework.ui.common;

import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class NPSWebViewActivity extends GenericWebViewActivity {
    @Override
    protected WFBaseFragment newFragment() {
        NPSWebViewFragment npsWebViewFragment = new NPSWebViewFragment();
        npsWebViewFragment.setArguments(getIntent().getExtras());
        return npsWebViewFragment;
    }
}
