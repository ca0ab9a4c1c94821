/*
 * Shows the terms fragment made by the framework fragment manager and turns its callbacks into the
 * activity result: onClose finishes with RESULT_OK, and onCancel finishes with RESULT_CANCELED.
 */
package com.meldelix.wfframework.ui.common;

import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

/**
 * Implements the fragment listener so that TermsOfServiceFragment's cast of its base listener
 * succeeds when it reports close or cancel.
 */
public class TermsOfServiceActivity extends WFBaseActivity implements TermsOfServiceFragment.TermsOfServiceFragmentListener {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayoutId());
		
		loadInitialFragment();
	}
	
	
	@Override
	protected WFBaseFragment newFragment() {
	    return WFFrameworkFragmentManager.getInstance().newTermsOfServiceFragment();
	}

    @Override
    public void onClose(TermsOfServiceFragment fragment) {
        // user selected OK
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCancel(TermsOfServiceFragment fragment) {
        // the terms could not be loaded
        setResult(RESULT_CANCELED);
        finish();
    }
}
