/*
 * Hosts a web fragment inside the web_activity layout. onCreate sets that layout before loading
 * the root fragment, because the fragment goes into web_fragment_root, which exists only once the
 * layout is set. A close reported by the fragment finishes the activity.
 */
package com.meldelix.wfframework.ui.base;

import android.os.Bundle;

import com.meldelix.wfframework.R;

public abstract class BaseWebActivity extends WFBaseActivity implements BaseWebFragment.BaseWebFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getActivityLayoutId());

        loadInitialFragment();
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.web_fragment_root;
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.web_activity;
    }

    @Override
    public void onClose(BaseWebFragment fragment) {
        finish();
    }

    @Override
    protected abstract WFBaseFragment newFragment();
}
