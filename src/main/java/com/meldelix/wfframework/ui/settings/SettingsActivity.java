/*
 * Hosts the settings fragment and acts as its listener. Each show request starts the activity
 * class that WFFrameworkActivityManager returns for store, help, options or user account settings,
 * and a close request finishes this activity. The fragment passed to these callbacks is not used.
 */
package com.meldelix.wfframework.ui.settings;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class SettingsActivity extends WFBaseActivity
        implements
        SettingsFragment.SettingsFragmentListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content view is set before loadInitialFragment runs.
        setContentView(getActivityLayoutId());
        loadInitialFragment();
    }

    @Override
    protected WFBaseFragment newFragment()
    {
        // The concrete fragment class is decided by WFFrameworkFragmentManager, not here.
        return WFFrameworkFragmentManager.getInstance().newSettingsFragment();
    }

    @Override
    public void onClose(SettingsFragment settingsFragment) {
        finish();
    }

    public void showStore(SettingsFragment fragment)
    {
        Intent intent = new Intent(this,
                                   WFFrameworkActivityManager.getInstance().
                                           getStoreActivity());

        startActivity(intent);
    }

    public void showHelp(SettingsFragment fragment)
    {
        Intent intent = new Intent(this,
                                   WFFrameworkActivityManager.getInstance().
                                           getHelpActivity());

        startActivity(intent);
    }

    public void showOptions(SettingsFragment fragment) {
        Intent intent = new Intent(this,
                WFFrameworkActivityManager.getInstance().
                        getOptionsActivity());

        startActivity(intent);
    }

    @Override
    public void showUserAccountSettings(SettingsFragment fragment) {
        Intent intent = new Intent(this,
                WFFrameworkActivityManager.getInstance().
                        getUserAccountSettingsActivity());
        startActivity(intent);
    }
}
