/*
 * Creates the framework's screens through one replaceable factory: a static field holds the
 * current instance, getInstance returns it and setInstance swaps it, so an app can install a
 * subclass whose overridden methods return its own fragment types. Each factory method builds a
 * new object on every call, and no state is shared apart from the static instance. The game,
 * leaderboard and leader-detail methods return null here, so callers get a fragment from them only
 * when an installed subclass overrides them.
 */
package com.meldelix.wfframework;

import android.content.Context;

import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.chat.ChatFragment;
import com.meldelix.wfframework.ui.common.HelpFragment;
import com.meldelix.wfframework.ui.common.TermsOfServiceFragment;
import com.meldelix.wfframework.ui.common.TwitterFragment;
import com.meldelix.wfframework.ui.common.UserAccountSupportFragment;
import com.meldelix.wfframework.ui.common.WebsiteFragment;
import com.meldelix.wfframework.ui.facebook.FacebookContactsFragment;
import com.meldelix.wfframework.ui.facebook.GWFRenameFragment;
import com.meldelix.wfframework.ui.game.WFGameFragment;
import com.meldelix.wfframework.ui.gamelist.ContactListFragment;
import com.meldelix.wfframework.ui.gamelist.CreateGameFragment;
import com.meldelix.wfframework.ui.gamelist.GameListFragment;
import com.meldelix.wfframework.ui.gamelist.LapsedUserFragment;
import com.meldelix.wfframework.ui.gamelist.SearchUserFragment;
import com.meldelix.wfframework.ui.login.GWFSyncFragment;
import com.meldelix.wfframework.ui.login.UserLoginFragment;
import com.meldelix.wfframework.ui.settings.OptionsMenuFragment;
import com.meldelix.wfframework.ui.settings.OptionsWrapper;
import com.meldelix.wfframework.ui.settings.SettingsFragment;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsFragment;
import com.meldelix.wfframework.ui.store.StoreFragment;

public class WFFrameworkFragmentManager {

	/**
	 * Created during class initialization, so getInstance returns a usable factory from the first
	 * call unless setInstance is later passed null.
	 */
	private static WFFrameworkFragmentManager sManager = new WFFrameworkFragmentManager();
	
	public static WFFrameworkFragmentManager getInstance() {
		return sManager;
	}
	
	/**
	 * Performs no check or locking, so the last value passed wins and null is stored as given;
	 * calls made before the swap have already used the old factory, so a replacement only affects
	 * fragments created afterwards.
	 */
	public static void setInstance(WFFrameworkFragmentManager manager) {
		sManager = manager;
	}
	
	public UserLoginFragment newUserLoginFragment() {
		return new UserLoginFragment();
	}
	
	public WebsiteFragment newWebsiteFragment() {
		return new WebsiteFragment();
	}
	
	public UserAccountSupportFragment newUserAccountSupportFragment() {
		return new UserAccountSupportFragment();
	}
	
	public TwitterFragment newTwitterFragment() {
		return new TwitterFragment();
	}
	
	public HelpFragment newHelpFragment() {
		return new HelpFragment();
	}
	
	public OptionsMenuFragment newOptionsMenuFragment(){
		return new OptionsMenuFragment();
	}
	
	public UserAccountSettingsFragment newUserAccountSettingsFragment() {
		return new UserAccountSettingsFragment();
	}
	
	public SettingsFragment newSettingsFragment() {
		return new SettingsFragment();
	}
	
	public TermsOfServiceFragment newTermsOfServiceFragment() {
		return new TermsOfServiceFragment();
	}
	
	public GWFRenameFragment newGWFRenameFragment() {
		return new GWFRenameFragment();
	}
	
	public GWFSyncFragment newGWFSyncFragment() {
		return new GWFSyncFragment();
	}
	
	public ChatFragment newChatFragment() {
		return new ChatFragment();
	}
	
	public StoreFragment newStoreFragment() {
		return new StoreFragment();
	}
	
	public SearchUserFragment newSearchUserFragment() {
		return new SearchUserFragment();
	}
	
	public GameListFragment newGameListFragment() {
		return new GameListFragment();
	}
	
	public CreateGameFragment newCreateGamesFragment() {
		return new CreateGameFragment();
	}
	
	public ContactListFragment newContactListFragment() {
		return new ContactListFragment();
	}
	
	public FacebookContactsFragment newFacebookContactsFragment() {
		return new FacebookContactsFragment();
	}

	public WFGameFragment newGameFragment() {
		return null;
	}

	public WFBaseFragment newLeaderboardFragment() {
		return null;
	}
	
	public WFBaseFragment newLeaderDetailFragment() {
		return null;
	}

	/**
	 * Declared to return WFBaseFragment while building a LapsedUserFragment, so an overriding
	 * subclass may return any WFBaseFragment instead.
	 */
	public WFBaseFragment newLapsedUserFragment() {
		return new LapsedUserFragment();
	}
	
	/**
	 * Unlike the other factory methods, this one needs arguments and passes the context and the
	 * options callback unchanged to the OptionsWrapper constructor.
	 */
	public OptionsWrapper newOptionsWrapper(Context context, OptionsWrapper.OptionsInterface optionsInterface) {
		return new OptionsWrapper(context, optionsInterface);
	}
}
