/*
 * Settings screen that reports the store as enabled, while its options, account and help click
 * handlers only defer to the framework's SettingsFragment.
 */
package com.meldelix.gswf.ui.settings;

import com.meldelix.wfframework.ui.settings.SettingsFragment;
import com.meldelix.wfframework.ui.settings.SettingsView;

public class GameshowSettingsFragment extends SettingsFragment {

	@Override
	public boolean isStoreEnabled() {
		return true;
	}

	@Override
	public void onOptionsClick(SettingsView view) {
		super.onOptionsClick(view);
	}

	@Override
	public void onUserAccountSettingsClick(SettingsView view) {
		super.onUserAccountSettingsClick(view);
	}

	@Override
	public void onHelpClick(SettingsView view) {
		super.onHelpClick(view);
	}
}
