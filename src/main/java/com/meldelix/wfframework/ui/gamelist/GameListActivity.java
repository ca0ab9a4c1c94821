/*
 * Hosts the game list screen and routes its fragment's navigation requests to other screens. The
 * fragment's arguments are built in newFragment from intent extras and deep-link query parameters.
 * Results from terms-of-service, lapsed-user and Facebook login activities come back through
 * onActivityResult and are handed to the top GameListFragment. mTransitioning is shared by every
 * guarded navigation method and by onPause/onResume: it blocks a second navigation until the next
 * resume and keeps in-app screen changes out of install tracking. A user deauthorization triggers
 * one logout through the root fragment, guarded by a lock and a flag.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.mobilereporter.MobileReporter;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.common.GenericWebViewActivity;
import com.meldelix.wfframework.ui.login.UserLoginActivity;

public class GameListActivity extends WFBaseActivity implements GameListFragment.GameListFragmentListener
{
	//-----------------------------------------------------------------------
	// enum/constant
	//-----------------------------------------------------------------------

	static public enum IntentKey
	{
		/**
		 * Each constant's name() is used as the key for the launching intent's extras, the
		 * deep-link query parameters and the fragment arguments, so renaming a constant changes
		 * all three keys.
		 */
		GameId,
		FromChatNotif,
		FromMoveNotif,
		FromWidget,
		FromNotif,
		FromNudge,
		FromLocalNotif,
		FromLocalNotifCategory
	}

	//-----------------------------------------------------------------------
	// member variable
	//-----------------------------------------------------------------------

	private boolean 					mPerformingDeauthorizedUserLogout = false;
	/**
	 * Set by each guarded navigation method before it leaves this screen, and cleared only at the
	 * end of onResume, so repeated taps before the next resume are ignored.
	 */
	protected boolean					mTransitioning = false;

	//-----------------------------------------------------------------------
	// public override
	//-----------------------------------------------------------------------

	@Override
	protected void onUserDeauthorized()
	{
		// The lock and flag let the logout run at most once per activity instance, even if
		// deauthorization is reported repeatedly or from several threads; nothing in this class
		// clears the flag.
		synchronized(this)
		{
			if(!mPerformingDeauthorizedUserLogout)
			{
				mPerformingDeauthorizedUserLogout = true;

				// The cast assumes the root fragment is a GameListFragment; if no root fragment
				// exists yet, no logout is requested, yet the flag is still set.
				if(getRootFragment() != null)
					((GameListFragment)getRootFragment()).doLogout(true);
			}
		}
	}

	@Override
	protected boolean blockAutoFinishOnUserDeauthorized() 
	{
		// Returning true opts out of the base class's automatic finish on deauthorization;
		// onUserDeauthorized drives the logout here instead.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The static flag is consumed so it triggers only once; on this path no layout or fragment
		// is loaded and crash reports are not processed.
		if (sUserWasDeauthorized) 
		{
			sUserWasDeauthorized = false;
			onUserDeauthorized();
		} 
		else 
		{
			setContentView(getActivityLayoutId());
			loadInitialFragment();

			// If the mobile crash reporter feature is active, let it process reports
			if (Toybox.getFeatureManager().isActive("mobile-crash-reporter")) 
			{
				MobileReporter.INSTANCE.process(this);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Install tracking counts an app close only when the pause was not caused by this screen's
		// own navigation.
		if ( ! mTransitioning)
		{
			InstallTracker tracker = InstallTracker.getInstance(this);
			tracker.appClose("" + WFApplication.getApplication().getZTrackGameId());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Checked before mTransitioning is reset below, so returning from an in-app screen is not
		// counted as an app open.
		if ( ! mTransitioning)
		{
			InstallTracker tracker = InstallTracker.getInstance(this);
			tracker.appOpen("" + WFApplication.getApplication().getZTrackGameId());
		}

		// Re-enables navigation once this screen is visible again.
		mTransitioning=false;

		// Loading time is profiled only when this activity is the root of its task.
		if ( isTaskRoot() )
		{
			// Calculate loading time.
			WFApplication.getApplication().profileLoadingTime( false );
		}
	}

	//-----------------------------------------------------------------------
	// protected override
	//-----------------------------------------------------------------------

	@Override
	protected WFBaseFragment newFragment()
	{
		// Missing extras default to -1 for the game id, false for each flag and null for the
		// category.
		long gameId = getIntent().getLongExtra(IntentKey.GameId.name(), -1);
		boolean fromNotif = getIntent().getBooleanExtra(IntentKey.FromNotif.name(), false);
		boolean fromChat = getIntent().getBooleanExtra(IntentKey.FromChatNotif.name(), false);
		boolean fromMove = getIntent().getBooleanExtra(IntentKey.FromMoveNotif.name(), false);
		boolean fromWidget = getIntent().getBooleanExtra(IntentKey.FromWidget.name(), false);
		boolean fromNudge = getIntent().getBooleanExtra(IntentKey.FromNudge.name(), false);
		boolean fromLocalNotif = getIntent().getBooleanExtra(IntentKey.FromLocalNotif.name(), false);
		String fromLocalNotifCategory = getIntent().getStringExtra(IntentKey.FromLocalNotifCategory.name());

		// Deep-link query parameters can only switch the two notification flags on, never off, and
		// only for the exact lowercase text "true". For example, "?FromNotif=true" sets fromNotif
		// even when the extra was false, while "TRUE" is ignored. A category parameter that is
		// present replaces the extra.
		if (getIntent() != null)
		{
			Uri data = getIntent().getData();
			if( data != null )
			{
				String attr = data.getQueryParameter(IntentKey.FromNotif.name());

				if ("true".equals(attr))
				{
					fromNotif = true;
				}

				attr = data.getQueryParameter(IntentKey.FromLocalNotif.name());

				if ("true".equals(attr))
				{
					fromLocalNotif = true;
				}
				
				attr = data.getQueryParameter(IntentKey.FromLocalNotifCategory.name());

				if (attr != null)
				{
					fromLocalNotifCategory = attr;
				}
			}
		}

		// Every value is stored under the same enum key name, so the fragment reads it with the
		// key the intent used.
		Bundle args = new Bundle();
		args.putLong(IntentKey.GameId.name(), gameId);
		args.putBoolean(IntentKey.FromNotif.name(), fromNotif);
		args.putBoolean(IntentKey.FromChatNotif.name(), fromChat);
		args.putBoolean(IntentKey.FromMoveNotif.name(), fromMove);
		args.putBoolean(IntentKey.FromWidget.name(), fromWidget);
		args.putBoolean(IntentKey.FromNudge.name(), fromNudge);
		args.putBoolean(IntentKey.FromLocalNotif.name(), fromLocalNotif);
		args.putString(IntentKey.FromLocalNotifCategory.name(), fromLocalNotifCategory);

		// Creates and returns the created fragment
		WFBaseFragment glf = WFFrameworkFragmentManager.getInstance().newGameListFragment();
		glf.setArguments(args);

    	return glf;
	}

	@Override
	protected boolean shouldRunGameWatcher()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The cast assumes the top fragment is a GameListFragment; request codes not listed below
		// go to the base class.
		GameListFragment currentFragment = (GameListFragment)getTopFragment();
		switch (requestCode)
		{
			case FacebookManager.FACEBOOK_SSO_ACTIVITY_CODE:
				// Passes the Facebook login result on to the fragment.
				currentFragment.onFacebookResult(requestCode, resultCode, data);
				break;

			case WFFrameworkConstants.ACTIVITY_CODE_TERMS_OF_SERVICE:
				currentFragment.onTermsOfServiceResult(resultCode);
				break;

			case WFFrameworkConstants.ACTIVITY_CODE_LAPSED_USER:
				long[] userIds = null;
				if (data != null)
				{
					// This key matches LapsedUserActivity.ResultIntentKeys.SelectedUserIds; a
					// cancel from that screen sends no data, so userIds stays null.
					userIds = data.getLongArrayExtra("SelectedUserIds");
				}
				currentFragment.onLapsedUserExperienceResult(resultCode, userIds);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	//-----------------------------------------------------------------------
	// GameListFragmentListener
	//-----------------------------------------------------------------------

	@Override
	public void onClose(GameListFragment gameListFragment)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			finish();
		}
	}

	@Override
	public void showGame(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameActivity()));
		}
	}

	@Override
	public void showSettings(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			// The metric event is recorded only when the settings screen is actually opened, not
			// for ignored repeat taps.
			WFFramework.getPerformanceMetricManager().onEvent( getApplicationContext(), WFPerformanceEventMetricConstants.EVENT_USER_SETTINGS_START );
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getSettingsActivity()));
		}
	}

	@Override
	public void showStore(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getStoreActivity()));
		}
	}

	@Override
	public void showLeaderboard (GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().get(WFFrameworkActivityManager.WFFrameworkActivityIdentifier.Leaderboard)));
		}
	}

	@Override
	public void showCreateGames(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getCreateGamesActivity()));
		}
	}

	@Override
	public void showWebsite(GameListFragment f) 
	{
		// Uses the application's default website URL.
		showWebsite(f, WFApplication.getWebsiteUrl(this));
	}

	@Override
	public void showWebsite(GameListFragment f, String url)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			// An implicit view intent lets whichever installed app handles the URL open it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void showNews(GameListFragment f, String url)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void showForcedUpgrade(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			// Any exception from the first attempt causes a single retry with the URL obtained by
			// passing false.
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getForcedUpgradeUrl(this, true))));
			}
			catch (Exception e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getForcedUpgradeUrl(this, false))));
			}
		}
	}

	@Override
	public void showNewsTicker(GameListFragment f, String url)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public void showTermsOfService(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			Intent termsOfServiceIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getTermsOfServiceActivity());
			// The result returns through onActivityResult and goes to the fragment's
			// onTermsOfServiceResult.
			startActivityForResult(termsOfServiceIntent, WFFrameworkConstants.ACTIVITY_CODE_TERMS_OF_SERVICE);
		}
	}

	@Override
	public void showFacebookContacts(GameListFragment f)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getFacebookContactsActivity()));
		}
	}

	@Override
	public void showLogin(GameListFragment f, boolean userDeauthorized)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			Intent intent = new Intent(this, WFFrameworkActivityManager.getInstance().getLoginActivity());
			intent.putExtra(UserLoginActivity.IntentKey.UserDeauthorized.name(), userDeauthorized);
			startActivity(intent);
			// Finishing removes this screen from the back stack; mTransitioning stays set because
			// no resume follows.
			finish();
		}
	}

	@Override
	public void showFacebook(GameListFragment f, FacebookLoginListener facebookLoginCompleteListener)
	{
		// Not guarded by mTransitioning and does not set it.
		Toybox.getFacebookManager().login(this, facebookLoginCompleteListener, WFApplication.getFacebookPermissions());
	}

	@Override
	public void showWebView(GameListFragment f, String url)
	{
		if ( ! mTransitioning)
		{
			mTransitioning = true;
			Intent webViewAct = new Intent(this, WFFrameworkActivityManager.getInstance().getGenericWebViewActivity());
			webViewAct.putExtra(GenericWebViewActivity.IntentKeys.URL.name(), url);
			startActivity(webViewAct);
			// Finishes this screen after opening the web view, as showLogin does.
			finish();
		}
	}

	@Override
	public void showLapsedUserExperience(GameListFragment gameListFragment) 
	{
		// Not guarded by mTransitioning; the selected ids return through the
		// ACTIVITY_CODE_LAPSED_USER case of onActivityResult.
		startActivityForResult(new Intent(this, WFFrameworkActivityManager.getInstance().getLapsedUserActivity()), WFFrameworkConstants.ACTIVITY_CODE_LAPSED_USER);
	}
}
