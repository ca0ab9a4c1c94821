/*
 * Hosts the account-settings fragment. onCreate sets the layout from getActivityLayoutId and then
 * calls loadInitialFragment, and newFragment supplies the fragment through the shared
 * WFFrameworkFragmentManager instance. The activity implements the fragment's listener interface,
 * so a call to onClose finishes it.
 */
package com.meldelix.wfframework.ui.settings;

import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

/**
 * Activity wrapper for UserAccountSettingsFragment
 */
public class UserAccountSettingsActivity extends WFBaseActivity implements UserAccountSettingsFragment.UserAccountSettingsFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayoutId());

        this.loadInitialFragment();
    }

    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newUserAccountSettingsFragment();
    }

    // -------------------------------------------------------------------------
    // UserAccountSettingsFragmentListener Methods
    // -------------------------------------------------------------------------

    @Override
    public void onClose(UserAccountSettingsFragment userAccountSettingsFragment) {
        // Finishing here closes the screen whenever the fragment reports onClose, whether after a
        // save, a discard, a cancelled load or a failed load.
        finish();
    }
}
