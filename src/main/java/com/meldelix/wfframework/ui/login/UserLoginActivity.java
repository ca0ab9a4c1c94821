/*
 * Entry screen that either goes straight into the app or shows the login fragment, then routes
 * that fragment's requests to other activities. onCreate closes the loading game mode, records the
 * first install once and clears the deauthorized flag. It then calls shouldSkipLogin: when that is
 * true, launchApp runs with no fragment, which uses a default configuration, starts the next
 * activity and finishes. Otherwise it starts the Login mode, which onDestroy finishes, and loads
 * the fragment from newFragment. Results from Facebook sign-in and from the sync screen come back
 * through onActivityResult and are passed to the top fragment.
 */
package com.meldelix.wfframework.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class UserLoginActivity extends WFBaseActivity implements
		UserLoginFragment.UserLoginFragmentListener {

	public enum IntentKey {
		UserDeauthorized,
	}


	/** Time of the last Facebook login request; further requests within 1.5 seconds
	 * of it are ignored.
	 */
	private long mShowingFacebook = 0;

	// Life Cycle Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finish the loading game mode
		GameModeManager.getInstance().finishMode("Loading");

		// If is the first install launch, record it.
		WFUserPreferences up = WFFramework.getLocalStorage()
				.getUserPreferences();

		// Persisted as soon as it is read as false, so the FirstTime mode is finished only on the
		// first launch that reaches this point.
		if (!up.isFreshInstallCompleted()) {
			up.setFreshInstallCompleted(true);
			GameModeManager.getInstance().finishMode("FirstTime");
		}

		// Reset the de-authorized flag
		sUserWasDeauthorized = false;

		// When login is skipped, no content view is set, because launchApp starts the next screen
		// and finishes this one.
		if (shouldSkipLogin()) {
			launchApp(null);
		} else {
			GameModeManager.getInstance().startMode("Login");

			setContentView(getActivityLayoutId());
			loadInitialFragment();
		}
	}

	@Override
	protected void onDestroy() {
		GameModeManager.getInstance().finishMode("Login");
		super.onDestroy();
	}

	@Override
	protected void onUserDeauthorized() {
	}
	
	@Override
	protected boolean blockAutoFinishOnUserDeauthorized() {
		return true;
	}

	@Override
	protected WFBaseFragment newFragment() {
		// Pass the de-authorized flag on to the login fragment.
		boolean userDeauthorized = getIntent().getBooleanExtra(
				IntentKey.UserDeauthorized.name(), false);

		// The flag is copied from the launching Intent, defaulting to false when absent, into the
		// fragment arguments under the same key name.
		Bundle arguments = new Bundle();
		arguments.putBoolean(IntentKey.UserDeauthorized.name(),
				userDeauthorized);

		WFBaseFragment fragment = WFFrameworkFragmentManager.getInstance()
				.newUserLoginFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	protected boolean shouldScheduleSyncInBackground() {
		return false;
	}

	/*
	 * Determines whether or not the login screen should be skipped. It is
	 * skipped if no upgrade is required, there is a saved current user and
	 * a network is available.
	 */
	private boolean shouldSkipLogin() {
		boolean result = false;

		// A required upgrade always shows the login screen. Otherwise a saved user with an active
		// network skips it; for example, a saved user with no network still sees login.
		if (!WFApplication.isUpgradeRequired(this)) {
			if (WFFramework.getUserCenter().hasCurrentUser()
					&& isOfflineDebugMode()) {
				result = true;
			} else if (WFFramework.getUserCenter().hasCurrentUser()
					&& CurrentDevice.hasActiveNetwork(this)) {
				result = true;
			}
		}
		
		return result;
	}

	private static final boolean isOfflineDebugMode() {
		return false;
	}

	// Activity Result

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cast assumes the top fragment is the login fragment; it is used without a null
		// check.
		UserLoginFragment fragment = (UserLoginFragment) getTopFragment();

		// Handle FB SSO code requests
		if (requestCode == FacebookManager.FACEBOOK_SSO_ACTIVITY_CODE) {
			fragment.onFacebookResult(requestCode, resultCode, data);
		} else if (requestCode == WFFrameworkConstants.ACTIVITY_CODE_GWF_SYNC) {
			// GWF sync result
			if (data == null) {
				// GWFSyncActivity sends no Intent when cancelled, so this branch passes
				// RESULT_CANCELED with null credentials.
				fragment.onGwfSyncResult(resultCode, null, null);
			} else {
				String email = data
						.getStringExtra(GWFSyncActivity.ResultIntentKeys.UserEmail
								.name());
				String password = data
						.getStringExtra(GWFSyncActivity.ResultIntentKeys.UserPassword
								.name());
				fragment.onGwfSyncResult(resultCode, email, password);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// UserLoginFragment Listener Methods

	@Override
	public void onClose(UserLoginFragment fragment) {
		finish();
	}

	@Override
	public void launchApp(UserLoginFragment fragment) {
        // Determine the launch configuration
        UserLoginFragment.UserLoginConfiguration loginConfiguration;
        // The fragment is null when onCreate skips login; the default configuration is used in
        // that case.
        if (fragment != null) {
            loginConfiguration = fragment.getConfiguration();
        } else {
            loginConfiguration = new UserLoginFragment.UserLoginConfiguration();
        }

        // Launch the activity
        if (loginConfiguration.launchConfiguration ==
                UserLoginFragment.UserLoginConfiguration.LaunchConfiguration.Ftue &&
                !WFFramework.getUserCenter().getUserPreferences().isFirstTimeUserExperienceCompleted()) {
            // Taken only for Ftue while the first-time experience is unfinished; a Ftue
            // configuration with it completed falls through to the game list branch.
            startActivity(new Intent(this,
                    WFFrameworkActivityManager.getInstance().getFtueActivity()));
        } else if (loginConfiguration.launchConfiguration == UserLoginFragment.UserLoginConfiguration.LaunchConfiguration.GameList ||
                loginConfiguration.launchConfiguration == UserLoginFragment.UserLoginConfiguration.LaunchConfiguration.Ftue) {
            startActivityForResult(
                    new Intent(this, WFFrameworkActivityManager.getInstance().getGameListActivity()),
                    0);
        } else {
            // Thrown before finish, so an unknown configuration leaves this activity open.
            throw new IllegalArgumentException("Invalid launch configuration");
        }

		Toybox.getProfiler().stopProfileAndPrint("game_list_loaded");

		// Finishing right after the start removes the login screen from the back stack.
		finish();
	}

	@Override
	public void showSupport(UserLoginFragment fragment) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(WFApplication.getSupportUrl(this))));
	}

	@Override
	public void showUserAccountSupport(UserLoginFragment fragment) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(WFApplication.getUserAccountSupportUrl(this))));
	}
	
	@Override
	public void showWebsite(UserLoginFragment fragment) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse(WFApplication.getWebsiteUrl(this))));
	}

	@Override
	public void showGwfSync(UserLoginFragment fragment) {
		// This request code selects the sync branch in onActivityResult, which reads the
		// credential extras back.
		startActivityForResult(
				new Intent(this, GWFSyncActivity.class),
				WFFrameworkConstants.ACTIVITY_CODE_GWF_SYNC);
	}

	@Override
	public void showFacebook(UserLoginFragment fragment, FacebookLoginListener listener) {
		// Requests within 1.5 seconds of the last one are dropped. For example, with a request
		// stored at 10000 ms, one at 11000 fails the test (10000 < 9500 is false), while one at
		// 11600 passes (10000 < 10100).
		if (mShowingFacebook == 0 ||
			mShowingFacebook < System.currentTimeMillis() - 1500) {
			Toybox.getFacebookManager().login(this, listener,
				WFApplication.getFacebookPermissions());
			mShowingFacebook = System.currentTimeMillis();
		}
	}
}
