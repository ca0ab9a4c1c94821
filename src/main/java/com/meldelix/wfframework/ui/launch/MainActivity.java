/*
 * Acts as the launch entry point and, on tablets, as the single host and listener for the app's
 * navigation fragments. onCreate picks a path: with a navigation frame and tablet support it loads
 * login and chat fragments into their frames, otherwise it forwards to the login or game list
 * activity and finishes. On the tablet path each fragment callback becomes a fragment transaction
 * on the navigation frame (push, pop or replace), and the display frame receives a fresh game
 * fragment. Requester fields record which fragment opened a sub-flow so its result is sent back to
 * that fragment. Dialog listeners are kept by alert id, and a weak list of attached fragments
 * receives button events from the newer alert dialog.
 */
package com.meldelix.wfframework.ui.launch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.base.BaseActivity;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.BaseWebFragment;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.base.WFBaseFragment.WFAlertDialogListener;
import com.meldelix.wfframework.ui.base.WFBaseFragment.WFInputDialogListener;
import com.meldelix.wfframework.ui.base.WFBaseFragment.WFProgressDialogListener;
import com.meldelix.wfframework.ui.chat.ChatFragment;
import com.meldelix.wfframework.ui.dialog.WFAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFCustomServerDialogFragment.WFCustomServerDialogFragmentListener;
import com.meldelix.wfframework.ui.dialog.WFInputDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener;
import com.meldelix.wfframework.ui.dialog.WFProgressDialogFragment;
import com.meldelix.wfframework.ui.facebook.FacebookContactsFragment;
import com.meldelix.wfframework.ui.facebook.GWFRenameFragment;
import com.meldelix.wfframework.ui.game.WFGameFragment;
import com.meldelix.wfframework.ui.gamelist.ContactListFragment;
import com.meldelix.wfframework.ui.gamelist.CreateGameFragment;
import com.meldelix.wfframework.ui.gamelist.GameListFragment;
import com.meldelix.wfframework.ui.gamelist.LapsedUserFragment;
import com.meldelix.wfframework.ui.gamelist.SearchUserFragment;
import com.meldelix.wfframework.ui.login.GWFSyncFragment;
import com.meldelix.wfframework.ui.login.UserLoginActivity;
import com.meldelix.wfframework.ui.login.UserLoginFragment;
import com.meldelix.wfframework.ui.settings.SettingsFragment;
import com.meldelix.wfframework.ui.settings.UserAccountSettingsFragment;
import com.meldelix.wfframework.ui.store.StoreFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements every fragment listener interface so that fragments can call back into one activity.
 * Many callbacks are deliberately empty or return false on this base layout.
 */
public class MainActivity extends BaseActivity implements UserLoginFragment.UserLoginFragmentListener, 
WFNewAlertDialogFragment.WFNewAlertDialogFragmentListener, 
WFProgressDialogFragment.WFProgressDialogFragmentListener, 
WFInputDialogFragment.WFInputDialogFragmentListener, 
WFAlertDialogFragment.WFAlertDialogFragmentListener, 
GWFSyncFragment.GWFSyncFragmentListener, 
SettingsFragment.SettingsFragmentListener, 
UserAccountSettingsFragment.UserAccountSettingsFragmentListener, 
ContactListFragment.ContactListFragmentListener, 
CreateGameFragment.CreateGamesFragmentListener, 
StoreFragment.StoreFragmentListener, 
GameListFragment.GameListFragmentListener, 
SearchUserFragment.SearchUserFragmentListener, 
FacebookContactsFragment.FacebookContactsFragmentListener, 
GWFRenameFragment.GWFRenameFragmentListener, 
ChatFragment.ChatFragmentListener, 
BaseWebFragment.BaseWebFragmentListener, 
WFGameFragment.WFGameFragmentListener, 
LapsedUserFragment.LapsedUserFragmentListener {

    private static final String LOG_TAG = MainActivity.class.getName();

    /**
     * Actions carried in the launchAction query parameter of a launch URI. Each constant maps to
     * the string value that appears in that parameter.
     */
    public enum LaunchAction {
        GameList("showGameList"),
        Store("showStore"),
        Settings("showSettings"),
        UserAccountSettings("showUserAccountSettings"),
        FacebookContacts("showFacebookContacts"),
        ShowCreateGame("showCreateGame"),
        CreateGame("createGame");

        public static final String LAUNCH_PARAMS = "LAUNCH_PARAMS";

        private String mValue;

        LaunchAction(String value) {
            mValue = value;
        }

        public static String getKey() {
            return "launchAction";
        }

        /**
         * Matching is exact and case sensitive, so GameList matches "showGameList" but not
         * "ShowGameList". A null action gives false because equals(null) is false.
         */
        public boolean matchesAction(String action) {
            return mValue != null && mValue.equals(action);
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Builds a query fragment such as "launchAction=showStore" for Store, using the same key
         * that handleLaunchUri reads.
         */
        public String toParamString() {
            return getKey() + "=" + getValue();
        }
    }

    /**
     * onCreate uses the presence of the navigation frame in the inflated layout as one half of the
     * tablet test.
     */
    private static final int NAVIGATION_FRAGMENT_ID = R.id.navigation_fragment_frame;
    private static final int DISPLAY_FRAGMENT_ID = R.id.display_fragment_frame;
    private static final int CHAT_FRAGMENT_ID = R.id.chat_fragment_frame;

    private WFGameFragment mGameFragment;
    /**
     * Assigned only on the tablet path of onCreate. updateGameAndChatWindows reaches the chat
     * window through this field via getChatFragment.
     */
    private ChatFragment mChatFragment;

    /**
     * Each requester field holds the fragment that opened a sub-flow, so the matching result
     * callback can be delivered to it. A new request overwrites the field, so only the latest
     * requester is answered, and nothing here clears the field after delivery.
     */
    private WFBaseFragment mFacebookListener;
    private WFBaseFragment mGwfSyncListener;
    private WFBaseFragment mGwfRenameListener;
    private WFBaseFragment mUserSearchListener;
    private WFBaseFragment mLapsedUserListener;
    
    /**
     * The dialog listener maps are keyed by alert id. They are filled by the on*DialogShown
     * callbacks and drained by onOk/onCancel. If the same id is shown twice, the later listener
     * replaces the earlier one.
     */
    private Map<Integer, WFProgressDialogListener> mProgressDialogListeners = new HashMap<Integer, WFProgressDialogListener>();
    private Map<Integer, WFInputDialogListener> mInputDialogListeners = new HashMap<Integer, WFInputDialogListener>();
    private Map<Integer, WFAlertDialogListener> mAlertDialogListeners = new HashMap<Integer, WFAlertDialogListener>();
    private Map<Integer, WFCustomServerDialogFragmentListener> mCustomServerDialogListeners = new HashMap<Integer, WFCustomServerDialogFragmentListener>();

    // Fragments attached to this activity, held weakly so they can be collected
    private final List<WeakReference<Fragment>> mFragments = new ArrayList<WeakReference<Fragment>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById call below that performs the tablet test.
        setContentView(R.layout.main_activity);

        // Check if the app wasn't running (i.e., not the root
        // of the activity stack). We don't want two instances
        // of the parent activity running in the same stack,
        // so we will just finish this instance and return
        if (!this.isTaskRoot()) {
            // Only a launcher tap (CATEGORY_LAUNCHER with ACTION_MAIN) is dropped when this is not
            // the task root. Other intents, such as a deep link URI, still run the launch logic.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w(LOG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // Logs a launch event before any login. When no user exists, a negative session value from
        // the analytics manager stands in as the id, so the event is still recorded.
        Toybox.getAnalyticsManager().ztAssociateWithUid(
            String.valueOf(WFFramework.getUserCenter().getCurrentUser() != null ? 
                WFFramework.getUserCenter().getCurrentUser().getUserId() : Toybox.getAnalyticsManager().sessionRandomNegative()), 
                "device_launch",  
                Toybox.getConfigManager().getSoftwareVersion(), 
                Build.VERSION.RELEASE, 
                Build.MODEL, 
                CurrentDevice.getDeviceId(this), 
                false);

        // Determine which path to take, tablet or phone.
        FrameLayout navigationRoot = (FrameLayout) findViewById(NAVIGATION_FRAGMENT_ID);
        // Both conditions are needed for the tablet path. A layout without the navigation frame,
        // or an app without tablet support, takes the phone path.
        if (navigationRoot != null && WFApplication.hasTabletSupport(this)) {
            // If we are a tablet, set up the layout and load the appropriate fragments
            WFFramework.setTablet(true);

            // Start Login UI Fragment
            final UserLoginFragment loginFragment = WFFrameworkFragmentManager.getInstance().newUserLoginFragment();
            // The login fragment goes into the navigation frame without a back stack entry, so
            // system back does not remove it.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();            
            ft.add(NAVIGATION_FRAGMENT_ID, loginFragment).commit();

            // Start Chat Fragment
            mChatFragment = WFFrameworkFragmentManager.getInstance().newChatFragment();
            // The chat fragment lives in its own frame, and the instance is kept so later game
            // updates can notify it.
            FragmentTransaction cft = getSupportFragmentManager().beginTransaction();
            cft.add(CHAT_FRAGMENT_ID, mChatFragment).commit(); 
        } else {
            // If we are not a tablet (phone), use the appropriate activities to run the app

            // do game launch logic
            if (WFApplication.isUpgradeRequired(this) || !WFFramework.getUserCenter().hasCurrentUser()) {
                // redirect to login activity
                Intent loginIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getLoginActivity());
                // The login activity is started when an upgrade is required or when no current
                // user exists. In both phone branches this activity finishes right after
                // dispatching, so it never stays on screen.
                startActivity(loginIntent);
                
                // Install tracking and the startTutorial hook run only on this login path, not
                // when a user is already signed in.
                Toybox.getInstallTracker().trackInstall(this);
                startTutorial();
            } else {
                // getCurrentUser is dereferenced directly because this branch is reached only when
                // hasCurrentUser returned true. Two events, session and start, are logged with
                // that user id.
                Toybox.getAnalyticsManager().ztAssociateWithUid(
                    String.valueOf(WFFramework.getUserCenter().getCurrentUser().getUserId()), 
                    "device_session",  
                    Toybox.getConfigManager().getSoftwareVersion(), 
                    Build.VERSION.RELEASE, 
                    Build.MODEL, 
                    CurrentDevice.getDeviceId(this), 
                    false);

                Toybox.getAnalyticsManager().ztAssociateWithUid(
                    String.valueOf(WFFramework.getUserCenter().getCurrentUser().getUserId()), 
                    "device_start",  
                    Toybox.getConfigManager().getSoftwareVersion(), 
                    Build.VERSION.RELEASE, 
                    Build.MODEL, 
                    CurrentDevice.getDeviceId(this), 
                    false);

                // redirect to game list
                handleLaunchUri(getIntent().getData());
            }
            
            // finish!
            finish();
        }
    }

    /**
     * Hook that runs after install tracking on the phone login path. The base implementation does
     * nothing.
     */
    protected void startTutorial() {
        // Empty here; override this in the concrete app if necessary.
    }
    
    /**
     * With a launchAction parameter, the whole URI is forwarded to the game list activity. For
     * example, "...?launchAction=showStore" is passed on as the intent data. A null URI, or one
     * without the parameter, falls through to a plain start with no data.
     */
    protected void handleLaunchUri(Uri data) {
        if (data != null) {
            final String action = data.getQueryParameter(LaunchAction.getKey());  // We want launchAction parameter of data
            if (action != null) {
                // Route data to game list activity.
                Intent gameListIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getGameListActivity());
                // CLEAR_TOP brings an existing game list instance forward and removes activities
                // above it, rather than stacking a second copy.
                gameListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gameListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gameListIntent.setData(data);
                startActivity(gameListIntent);
                return;
            }

        }
        Intent gameListIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getGameListActivity());
        startActivity(gameListIntent);
    }

    /**
     * Only the Facebook SSO request code is forwarded. Every other code, including the terms of
     * service request, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code used by the Facebook login
        if (requestCode == FacebookManager.FACEBOOK_SSO_ACTIVITY_CODE) {
            // Forward to fragment that initiated the Facebook login
            if (mFacebookListener != null) {
                // Delivery depends on the runtime type of the fragment stored by
                // registerAndShowFacebook. A requester of any other type gets no result.
                if (mFacebookListener instanceof UserLoginFragment) {
                    ((UserLoginFragment)mFacebookListener).onFacebookResult(requestCode, resultCode, data);
                } else if (mFacebookListener instanceof CreateGameFragment) {
                    ((UserLoginFragment)mFacebookListener).onFacebookResult(requestCode, resultCode, data);
                } else if (mFacebookListener instanceof GameListFragment) {
                    ((UserLoginFragment)mFacebookListener).onFacebookResult(requestCode, resultCode, data);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Records every attached fragment so the new-style dialog events can be broadcast to it.
     * Access is synchronized on the list, as in getAllFragments.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        
        synchronized(mFragments) { 
            // Only references whose fragments were garbage collected are pruned later. A fragment
            // that is detached but still reachable stays in the list.
            mFragments.add(new WeakReference<Fragment>(fragment));
        }
    }
    
    /**
     * Closing login on the tablet layout ends the whole activity.
     */
    @Override
    public void onClose(UserLoginFragment fragment) {
        // Finish activity in this case
        finish();
    }

    /**
     * Both transactions are committed asynchronously, and the fragment manager runs them in the
     * order they were committed.
     */
    @Override
    public void launchApp(UserLoginFragment frag) {
        replaceNavigation(WFFrameworkFragmentManager.getInstance().newGameListFragment());
        popNavigation();
    }

    @Override
    public void showSupport(UserLoginFragment fragment) {
        // Start an activity to launch the browser for support page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getSupportUrl(this))));
    }

    @Override
    public void showUserAccountSupport(UserLoginFragment fragment) {
        // Start an activity to launch the browser for support page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getUserAccountSupportUrl(this))));
    }

    /**
     * Delegates to the GameListFragment overload with a null fragment; that overload reads only
     * the url.
     */
    @Override
    public void showWebsite(UserLoginFragment fragment) {
        // Start an activity to launch the browser for the website
        showWebsite(null, WFApplication.getWebsiteUrl(this));
    }

    @Override
    public void showWebsite(GameListFragment fragment, String url) {
        // Start an activity to launch the browser for the given page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The login fragment becomes the sync requester and receives onGwfSyncResult when the sync
     * fragment closes or is cancelled.
     */
    @Override
    public void showGwfSync(UserLoginFragment frag) {
        registerAndShowGwfSync(frag);
    }

    /**
     * Removing the listener before calling it makes each registration one-shot. An id that was
     * never registered, or was already answered, is ignored.
     */
    @Override
    public void onOk(WFAlertDialogFragment fragment, int alertId) {
        final WFAlertDialogListener l = mAlertDialogListeners.remove(alertId);
        if (l != null) {
            l.onOkDialog(alertId);
        }
    }

    @Override
    public void onCancel(WFAlertDialogFragment fragment, int alertId) {
        WFAlertDialogListener l = mAlertDialogListeners.remove(alertId);
        if (l != null) {
            l.onCancelDialog(alertId);
        }
    }

    @Override
    public void onOk(WFInputDialogFragment fragment, int alertId, String inputText) {
        // Same one-shot pattern as the alert dialog, with the entered text passed through on OK.
        WFInputDialogListener l = mInputDialogListeners.remove(alertId);
        if (l != null) {
            l.onOkDialog(alertId, inputText);
        }        
    }

    @Override
    public void onCancel(WFInputDialogFragment fragment, int alertId) {
        WFInputDialogListener l = mInputDialogListeners.remove(alertId);
        if (l != null) {
            l.onCancelDialog(alertId);
        }        
    }

    @Override
    public void onCancel(WFProgressDialogFragment fragment, int alertId) {
        // A progress dialog reports only cancellation, which also consumes its registration.
        WFProgressDialogListener l = mProgressDialogListeners.remove(alertId);
        if (l != null) {
            l.onCancelDialog(alertId);
        }
    }

    /**
     * The listener must be registered when the dialog is shown. An answer for an id that was not
     * registered is dropped.
     */
    @Override
    public void onAlertDialogShown(WFAlertDialogListener listener, int alertId) {
        mAlertDialogListeners.put(alertId, listener);
    }

    @Override
    public void onInputDialogShown(WFInputDialogListener listener, int alertId) {
        mInputDialogListeners.put(alertId, listener);
    }

    @Override
    public void onProgressDialogShown(WFProgressDialogListener listener, int alertId) {
        mProgressDialogListeners.put(alertId, listener);
    }

    @Override
    public void onCustomServerDialogShown(WFCustomServerDialogFragmentListener listener, int alertId) {
        mCustomServerDialogListeners.put(alertId, listener);        
    }
    
    /**
     * Closing a web fragment pops it from the navigation frame.
     */
    @Override
    public void onClose(BaseWebFragment fragment) {
        popNavigation();
    }

    /**
     * The chat close and show-game callbacks are no-ops on this layout.
     */
    @Override
    public void onClose(ChatFragment fragment) {
    }

    @Override
    public void showGame(ChatFragment fragment) {
    }

    /**
     * The rename result goes only to a FacebookContactsFragment requester: close reports RESULT_OK
     * and cancel reports RESULT_CANCELED. Navigation is not popped here.
     */
    @Override
    public void onClose(GWFRenameFragment fragment) {
        if (mGwfRenameListener != null && mGwfRenameListener instanceof FacebookContactsFragment) {
            ((FacebookContactsFragment)mGwfRenameListener).onGwfRename(Activity.RESULT_OK);
        }
    }

    @Override
    public void onCancel(GWFRenameFragment fragment) {
        if (mGwfRenameListener != null && mGwfRenameListener instanceof FacebookContactsFragment) {
            ((FacebookContactsFragment)mGwfRenameListener).onGwfRename(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onClose(FacebookContactsFragment fragment, boolean createdGame) {
        popNavigation();
    }

    /**
     * Opening a game from Facebook contacts refreshes the chat and display frames like every other
     * showGame path.
     */
    @Override
    public void showGame(FacebookContactsFragment fragment) {
        updateGameAndChatWindows();
    }

    /**
     * The rename fragment is pushed before the requester is stored. Both happen synchronously, so
     * the requester is already set before any rename callback can arrive.
     */
    @Override
    public void showGwfRename(FacebookContactsFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newGWFRenameFragment());
        mGwfRenameListener = fragment;
    }

    /**
     * Navigation is popped before the result is reported. Closing without a pick sends
     * RESULT_CANCELED with -1 as the user id.
     */
    @Override
    public void onClose(SearchUserFragment fragment) {
        popNavigation();
        if (mUserSearchListener != null && mUserSearchListener instanceof CreateGameFragment) {
            ((CreateGameFragment)mUserSearchListener).onSearchUserResult(Activity.RESULT_CANCELED, -1);
        }
    }

    /**
     * A picked user is reported to the CreateGameFragment requester as RESULT_OK with that id.
     */
    @Override
    public void onClose(SearchUserFragment fragment, long userId) {
        popNavigation();
        if (mUserSearchListener != null && mUserSearchListener instanceof CreateGameFragment) {
            ((CreateGameFragment)mUserSearchListener).onSearchUserResult(Activity.RESULT_OK, userId);
        }
    }

    /**
     * Closing the game list ends the activity.
     */
    @Override
    public void onClose(GameListFragment fragment) {
        finish();
    }

    @Override
    public void showSettings(GameListFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newSettingsFragment());
    }

    /**
     * The store and leaderboard requests from the game list are no-ops here.
     */
    @Override
    public void showStore(GameListFragment fragment) {
    }

    @Override
    public void showLeaderboard(GameListFragment fragment) {
    }

    /**
     * The selection sound plays before the chat and game windows are refreshed.
     */
    @Override
    public void showGame(GameListFragment fragment) {
        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.GAME_LIST_SELECT_GAME);
        updateGameAndChatWindows();
    }

    @Override
    public void showCreateGames(GameListFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newCreateGamesFragment());
    }

    @Override
    public void showWebsite(GameListFragment fragment) {
        // Start an activity to launch the browser for the website
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getWebsiteUrl(this))));
    }

    @Override
    public void showNewsTicker(GameListFragment fragment, String url) {
        // Start an activity to launch the browser for the news ticker page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void showNews(GameListFragment fragment, String newsUrl) {
        // Start an activity to launch the browser to show news page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newsUrl)));
    }
    
    @Override
    public void showNPSSurvey(WFGameFragment fragment, String surveyUrl) {
    }

    /**
     * The URL variant requested with true is tried first. If starting that intent throws, for
     * example when no activity can handle it, the variant requested with false is started instead.
     * An exception from the second attempt is not caught.
     */
    @Override
    public void showForcedUpgrade(GameListFragment fragment) {
        // Start an activity to launch the upgrade page, falling back to the alternate url
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getForcedUpgradeUrl(this, true))));
        } catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WFApplication.getForcedUpgradeUrl(this, false))));
        }
    }

    /**
     * Started for a result. Because its request code is not the Facebook one, onActivityResult
     * passes the result to the superclass.
     */
    @Override
    public void showTermsOfService(GameListFragment fragment) {
        final Intent termsOfServiceIntent = new Intent(this, WFFrameworkActivityManager.getInstance().getTermsOfServiceActivity());
        startActivityForResult(termsOfServiceIntent, WFFrameworkConstants.ACTIVITY_CODE_TERMS_OF_SERVICE);
    }

    @Override
    public void showFacebookContacts(GameListFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newFacebookContactsFragment());
    }

    /**
     * The deauthorized flag travels in the fragment arguments, keyed by the enum constant's name,
     * matching the key the login activity uses.
     */
    @Override
    public void showLogin(GameListFragment fragment, boolean userDeauthorized) {
        // Push user login fragment
        UserLoginFragment frag = WFFrameworkFragmentManager.getInstance().newUserLoginFragment();

        Bundle b = new Bundle();
        b.putBoolean(UserLoginActivity.IntentKey.UserDeauthorized.name(), userDeauthorized);
        frag.setArguments(b);

        // Replace adds no back stack entry, so system back cannot return to the game list after
        // logout.
        replaceNavigation(frag);
    }

    /**
     * The game list becomes the lapsed-user requester and receives onLapsedUserExperienceResult
     * when the lapsed-user fragment closes or creates a game.
     */
    @Override
    public void showLapsedUserExperience(GameListFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newLapsedUserFragment());
        mLapsedUserListener = fragment;
    }

    @Override
    public void onClose(CreateGameFragment fragment) {
        popNavigation();
    }

    /**
     * Contact list and Facebook contact list are both pushed, so system back returns to create
     * game.
     */
    @Override
    public void showContactList(CreateGameFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newContactListFragment());
    }

    @Override
    public void showFacebookContactList(CreateGameFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newFacebookContactsFragment());
    }

    @Override
    public void showGame(CreateGameFragment fragment) {
        updateGameAndChatWindows();
    }

    /**
     * The create-game fragment is stored as the search requester and receives the chosen user id
     * from the SearchUserFragment close callbacks.
     */
    @Override
    public void showUserSearch(CreateGameFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newSearchUserFragment());
        mUserSearchListener = fragment;
    }

    @Override
    public void onClose(ContactListFragment fragment, boolean createdGame) {
        popNavigation();
    }

    @Override
    public void showGame(ContactListFragment fragement) {
        updateGameAndChatWindows();
    }

    /**
     * The recipients, subject and message go into the standard send extras. emailText becomes the
     * chooser title, and the text/plain type lets any app that handles plain-text send appear in
     * the chooser.
     */
    @Override
    public void showEmail(ContactListFragment fragment, String recipients[], final String subject, final String message, String emailText) {
        Intent email = new Intent(Intent.ACTION_SEND);

        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);

        email.setType("text/plain");         

        startActivity(Intent.createChooser(email, emailText));
    }

    /**
     * Settings, account settings, store and create-game close all pop the top of the navigation
     * frame.
     */
    @Override
    public void onClose(UserAccountSettingsFragment fragment) {
        popNavigation();
    }

    @Override
    public void onClose(SettingsFragment fragment) {
        popNavigation();
    }

    /**
     * Store, account settings and help are pushed from settings, so system back returns to
     * settings.
     */
    @Override
    public void showStore(SettingsFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newStoreFragment());
    }

    @Override
    public void showOptions(SettingsFragment fragment) {
        // Noop, not implemented
    }

    @Override
    public void showUserAccountSettings(SettingsFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newUserAccountSettingsFragment());
    }

    @Override
    public void showHelp(SettingsFragment fragment) {
        pushNavigation(WFFrameworkFragmentManager.getInstance().newHelpFragment());
    }

    @Override
    public void onClose(StoreFragment fragment) {
        popNavigation();
    }

    /**
     * The game fragment's chat and store requests return false on this layout, and close does
     * nothing.
     */
    @Override
    public void onClose(WFGameFragment fragment) {
    }

    @Override
    public boolean showChat(WFGameFragment fragment) {
        return false;
    }

    @Override
    public boolean hideChat(WFGameFragment fragment) {
        return false;
    }

    @Override
    public boolean showStore(WFGameFragment fragment) {
        return false;
    }
    
    @Override
    public boolean hideStore(WFGameFragment fragment) {
        return false;
    }

    /**
     * The game fragment's own show-game request also builds a new game fragment for the display
     * frame.
     */
    @Override
    public void showGame(WFGameFragment fragment) {
        updateGameAndChatWindows();
    }

    /**
     * All three Facebook requests share one path, which records the calling fragment as the result
     * target.
     */
    @Override
    public void showFacebook(CreateGameFragment fragment, FacebookLoginListener listener) {
        registerAndShowFacebook(fragment, listener);
    }

    @Override
    public void showFacebook(GameListFragment fragment, FacebookLoginListener listener) {
        registerAndShowFacebook(fragment, listener);
    }

    @Override
    public void showFacebook(UserLoginFragment fragment, FacebookLoginListener listener) {
        registerAndShowFacebook(fragment, listener);

    }

    /**
     * The web view request from the game list is a no-op here.
     */
    @Override
    public void showWebView(GameListFragment fragment, String url) {
    }

    /**
     * Close and cancel both report RESULT_CANCELED with null credentials to a UserLoginFragment
     * requester, after popping the sync fragment.
     */
    @Override
    public void onClose(GWFSyncFragment fragment) {
        popNavigation();
        if (mGwfSyncListener != null && mGwfSyncListener instanceof UserLoginFragment) {
            ((UserLoginFragment)mGwfSyncListener).onGwfSyncResult(Activity.RESULT_CANCELED, null, null);
        }
    }

    @Override
    public void onCancel(GWFSyncFragment fragment) {
        popNavigation();
        if (mGwfSyncListener != null && mGwfSyncListener instanceof UserLoginFragment) {
            ((UserLoginFragment)mGwfSyncListener).onGwfSyncResult(Activity.RESULT_CANCELED, null, null);
        }
    }

    /**
     * A completed sync passes the entered email and password to the login requester with
     * RESULT_OK.
     */
    @Override
    public void onClose(GWFSyncFragment fragment, String emailAddress, String password) {
        popNavigation();
        if (mGwfSyncListener != null && mGwfSyncListener instanceof UserLoginFragment) {
            ((UserLoginFragment)mGwfSyncListener).onGwfSyncResult(Activity.RESULT_OK, emailAddress, password);
        }
    }

    /**
     * Removes whatever fragment is currently shown in the navigation frame in a new transaction,
     * rather than popping the back stack.
     */
    protected void popNavigation() {
        Fragment prev = getSupportFragmentManager().findFragmentById(NAVIGATION_FRAGMENT_ID);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(prev).commit();
    }

    /**
     * Replace swaps out every fragment in the navigation frame and records no back stack entry.
     */
    protected void replaceNavigation(WFBaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(NAVIGATION_FRAGMENT_ID, fragment).commit();
    }

    /**
     * The back stack entry lets system back undo the add, returning to the fragment underneath.
     */
    protected void pushNavigation(WFBaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.add(NAVIGATION_FRAGMENT_ID, fragment).commit();        
    }

    /**
     * The display frame is managed like the navigation frame, except that pushDisplay adds no back
     * stack entry.
     */
    protected void popDisplay() {
        Fragment prev = getSupportFragmentManager().findFragmentById(DISPLAY_FRAGMENT_ID);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(prev).commit();        
    }

    protected void replaceDisplay(WFBaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(DISPLAY_FRAGMENT_ID, fragment).commit();
    }

    protected void pushDisplay(WFBaseFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(DISPLAY_FRAGMENT_ID, fragment).commit();
    }


    /**
     * Pushes a new sync fragment and records the caller as the sync requester used by the
     * GWFSyncFragment callbacks.
     */
    protected void registerAndShowGwfSync(WFBaseFragment frag) {
        GWFSyncFragment fragment = WFFrameworkFragmentManager.getInstance().newGWFSyncFragment();
        pushNavigation(fragment);
        mGwfSyncListener = frag;
    }

    /**
     * Login starts with the app's configured permissions. The SSO activity result is then
     * forwarded to frag through onActivityResult.
     */
    protected void registerAndShowFacebook(WFBaseFragment frag, FacebookLoginListener listener) {
        Toybox.getFacebookManager().login(this, listener, WFApplication.getFacebookPermissions());
        mFacebookListener = frag;
    }

    /**
     * Relies on the chat fragment created on the tablet path. The chat is notified first, then a
     * newly created game fragment replaces the display frame on every call.
     */
    protected void updateGameAndChatWindows() {
        // Update Chat window
        getChatFragment().onGameUpdate();

        // Replace Game fragment
        replaceDisplay(WFFrameworkFragmentManager.getInstance().newGameFragment());
    }

    protected WFGameFragment getGameFragment() {
        return mGameFragment;
    }

    /**
     * Returns the chat fragment created in onCreate, which is null when the phone path ran.
     */
    protected ChatFragment getChatFragment() {
        return mChatFragment;
    }

    /**
     * Pops the lapsed-user fragment, then reports RESULT_CANCELED with no ids to a
     * GameListFragment requester.
     */
    @Override
    public void onClose(LapsedUserFragment fragment) {
        popNavigation();
        if (mLapsedUserListener != null && mLapsedUserListener instanceof GameListFragment) {
            ((GameListFragment)mLapsedUserListener).onLapsedUserExperienceResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Creating a game from the lapsed-user flow reports RESULT_OK together with the invited user
     * ids.
     */
    @Override
    public void onCreateGame(LapsedUserFragment fragment, long[] invitedUserIds) {
        popNavigation();
        if (mLapsedUserListener != null && mLapsedUserListener instanceof GameListFragment) {
            ((GameListFragment)mLapsedUserListener).onLapsedUserExperienceResult(Activity.RESULT_OK, invitedUserIds);
        }
    }

    /**
     * Thread-safe method to fetch all the currently attached Fragments.
     * Also handles the case of dereferenced fragments.
     * 
     * @return  All the currently used Fragments.
     */
    private List<Fragment> getAllFragments() {
        // Returns a new list, so callers can iterate over it outside the lock. For example, with
        // three stored references of which one was cleared, two fragments are returned and the
        // stored list shrinks to two.
        List<Fragment> shownFragemnts = new ArrayList<Fragment>();
        List<WeakReference<Fragment>> toRemove = new ArrayList<WeakReference<Fragment>>();
        synchronized(mFragments) { 
            for (WeakReference<Fragment> fragRef : mFragments) {
                Fragment frag = fragRef.get();
                
                // Handle possible GC of the fragment instance.
                if (frag == null) {
                    // Cleared references are collected and removed after the loop, because
                    // removing them inside the for-each would throw
                    // ConcurrentModificationException.
                    toRemove.add(fragRef);
                    continue;
                }
                shownFragemnts.add(frag);
            }
            mFragments.removeAll(toRemove);
        }
        return shownFragemnts;
    }
    
    /**
     * The event is broadcast to every live attached fragment that implements the listener. Each
     * fragment must check alertId itself to decide whether the dialog is its own.
     */
    @Override
    public void onPositiveButtonClicked(int alertId, String inputText) {
        List<Fragment> shownFragments = getAllFragments();
        for (Fragment fragment : shownFragments) {
            if (fragment instanceof WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragmentListener)fragment).onPositiveButtonClicked(alertId, inputText);
            }
        }
    }

    @Override
    public void onNeutralButtonClicked(int alertId, String inputText) {
        // Neutral, negative and cancel events use the same broadcast as the positive button.
        List<Fragment> shownFragments = getAllFragments();
        for (Fragment fragment : shownFragments) {
            if (fragment instanceof WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragmentListener)fragment).onNeutralButtonClicked(alertId, inputText);
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(int alertId, String inputText) {
        List<Fragment> shownFragments = getAllFragments();
        for (Fragment fragment : shownFragments) {
            if (fragment instanceof WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragmentListener)fragment).onNegativeButtonClicked(alertId, inputText);
            }
        }
    }

    @Override
    public void onDialogCancelled(int alertId) {
        List<Fragment> shownFragments = getAllFragments();
        for (Fragment fragment : shownFragments) {
            if (fragment instanceof WFNewAlertDialogFragmentListener) {
                ((WFNewAlertDialogFragmentListener)fragment).onDialogCancelled(alertId);
            }
        }        
    }

    /**
     * Always refuses interstitial precaching for this activity.
     */
    @Override
    public boolean allowInterstitialPrecache() {
        return false;
    }

}
