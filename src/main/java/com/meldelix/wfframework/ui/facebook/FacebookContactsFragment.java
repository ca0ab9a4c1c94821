/*
 * Shows the player's Facebook friends as two switchable lists, an activity view split into
 * new-player, active-player and invite sections and an alphabetical view with letter headers, and
 * lets the user start a game with a friend or send an invite. buildList fills both lists from the
 * Facebook manager's friend lists and the game center's games, and FacebookContactsView reads
 * whichever list mDisplayState selects through the data-source methods. Play and invite taps from
 * the view's delegate set mSelectedFacebookFriend, which the confirmation dialog, the
 * game-creation callbacks, the optional rename detour and the invite analytics all read later.
 * Game creation chains createGameAgainstFacebookFriend, then setCurrentGame, then a handler
 * message that closes the fragment through the listener.
 */
package com.meldelix.wfframework.ui.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the data source and the delegate of its FacebookContactsView, so the view pulls
 * rows from here and reports taps back here.
 */
public class FacebookContactsFragment extends WFBaseFragment implements FacebookContactsView.FacebookContactsViewDataSource, FacebookContactsView.FacebookContactsViewDelegate {

    protected FacebookContactsView mFacebookContactsView;
	/**
	 * Sorts friends who have an active game after those who don't; among friends without one, the
	 * more recently active comes first. Two friends who both have active games, or a friend with
	 * no resolvable user, compare as equal. Example: friends last active at times 5 and 9 with no
	 * active games give compareTo(9, 5) > 0, so the time-9 friend sorts first.
	 */
	private final Comparator<FacebookFriend> mFacebookFriendActivityComparator = new Comparator<FacebookFriend>() {
		@Override
		public int compare(FacebookFriend pFriend1, FacebookFriend pFriend2) {
			final WFUser user1 = getUser(pFriend1);
			final WFUser user2 = getUser(pFriend2);
			final int result;
			if ((user1 == null) || (user2 == null)) {
				result = 0;
			} else if ((mUserIdsWithActiveGames.contains(user1.getUserId())) && (!mUserIdsWithActiveGames.contains(user2.getUserId()))) {
				result = 1;
			} else if ((mUserIdsWithActiveGames.contains(user2.getUserId())) && (!mUserIdsWithActiveGames.contains(user1.getUserId()))) {
				result = -1;
			} else if ((mUserIdsWithActiveGames.contains(user1.getUserId())) && (mUserIdsWithActiveGames.contains(user2.getUserId()))) {
				result = 0;
			} else {
				// Arguments are swapped so dates sort newest first; getLastActiveDate returns
				// epoch zero for a missing date, which sends those friends to the end.
				result = getLastActiveDate(pFriend2).compareTo(getLastActiveDate(pFriend1));
			}
			return result;
		}
	};
    public static enum ArgumentKeys {}
    /**
     * Set by onPlay and onInvite and read later by the dialog, callbacks and rename handling, so a
     * new tap replaces the friend any pending action will use.
     */
    protected FacebookFriend mSelectedFacebookFriend;
    /**
     * JSON feed template used when the current user carries no server-provided feed;
     * inviteActionFinish replaces the TARGET_FB_NAME and SOURCE_GWF_NAME tokens before posting.
     */
    private static final String DEFAULT_FACEBOOK_INVITE_FEED = "{\"name\":\"TARGET_FB_NAME! Come Play Words With Friends with me! My Username is 'SOURCE_GWF_NAME'\",\"href\":\"http://invite.example/\",\"properties\":{\"Become a fan\":{\"text\":\"Official Words With Friends Fanpage\",\"href\":\"http://fanpage.example/\"}}}";
    /**
     * Send key from the most recent invite fetch; read by the invite listener's analytics when it
     * logs a successful request.
     */
    private String mSendkey;

    /**
     * Dialog ids are these constants' ordinals, so reordering or inserting constants changes the
     * ids that showDialog, removeDialog and onPositiveButtonClicked match against.
     */
    protected static enum DialogId {
        CreateGame,
        RefreshFacebook,
        NoNetwork,
        Error, 
        StartGamePrompt,
        StartAdditionalGamePrompt,
        Loading
    }

    /**
     * Set by onGwfRename and consumed at the next onResume, which then runs handleGwfRename
     * instead of refreshing friends.
     */
    private boolean mGwfRenameResult = false;
    /**
     * Both participants of every game returned by the game center, including the current user;
     * buildList only adds ids here.
     */
    private final Set<Long> mUserIdsWithActiveGames = new HashSet<Long>();
    private final List<FacebookContactsRow> mActivityList = new ArrayList<FacebookContactsRow>();
    private final List<FacebookContactsRow> mAtoZList = new ArrayList<FacebookContactsRow>();
    /**
     * Cache from Facebook id to user, held softly so the memory can be reclaimed; getUser refills
     * an entry whose reference has been cleared.
     */
    protected Map<Long, SoftReference<WFUser>> mUsers = new HashMap<Long, SoftReference<WFUser>>();
    /**
     * Selects which list getDataList returns; changed only by showActivity and showAtoZ.
     */
    private FacebookContactsAdapter.DisplayState mDisplayState = FacebookContactsAdapter.DisplayState.ACTIVITY;
    protected String mErrorMessageTitle;
    protected String mErrorMessageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds rows before any view exists, from whatever friend lists are already loaded;
        // onResume triggers a refresh that rebuilds them.
        buildList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
                
        mFacebookContactsView = (FacebookContactsView) v.findViewById(R.id.facebook_contacts_view);
        // Data source and delegate must be set before refreshUI, which reads rows through them.
        mFacebookContactsView.setDataSource(this);
        mFacebookContactsView.setDelegate(this);
        mFacebookContactsView.refreshUI();
            
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
                
        // A pending rename result takes priority, and the friend refresh is skipped for that
        // resume.
        if (mGwfRenameResult) {
            handleGwfRename();
        }
        else {
            final long delayToComplete = 100;
                    
            // The refresh runs 100 ms later on the view's message queue rather than directly
            // inside onResume.
            mFacebookContactsView.postDelayed(new Runnable() {
                    
                @Override
                public void run() {
                    FacebookManager facebookManager = Toybox.getFacebookManager();
                    // If either friend list is still null the refresh always shows the loading
                    // dialog; otherwise the dialog appears only while the manager reports a
                    // refresh in progress.
                    if ((facebookManager.getCurrentFacebookUser().getAppFriends() == null)
                            || (facebookManager.getCurrentFacebookUser().getFacebookFriends() == null)) {
                        // friend lists not loaded yet
                        facebookManager.refreshCurrentUserInfo(getContext(), mLoadFriendLoadListener);
                        showDialog(WFNewAlertDialogFragment.createCancelableGeneralProgressDialog(
                                FacebookContactsFragment.this.getContext(),
                                DialogId.RefreshFacebook.ordinal(),
                                getSafeString(R.string.txt_loading_facebook_friends)));
                    }
                    else {
                        facebookManager.refreshCurrentUserInfo(getContext(), mLoadFriendLoadListener, false);
                                
                        if (facebookManager.isRefreshing(getContext())) {
                            showDialog(WFNewAlertDialogFragment.createCancelableGeneralProgressDialog(
                                    FacebookContactsFragment.this.getContext(),
                                    DialogId.RefreshFacebook.ordinal(),
                                    getSafeString(R.string.txt_loading_facebook_friends)));
                        }
                    }
                }
                    
            }, delayToComplete);
        }
    }
            
    /**
     * Facebook callbacks are posted onto the view so list rebuilding, dialog removal and toasts
     * run on the view's thread.
     */
    private final SimpleFacebookListener mLoadFriendLoadListener = new SimpleFacebookListener() {
        @Override
        public void onSuccess() {
            mFacebookContactsView.post(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds both lists before refreshUI so the view reads the updated rows.
                    buildList();
                    removeDialog(DialogId.RefreshFacebook.ordinal());
                    mFacebookContactsView.refreshUI();
                    // The friend count cached by the user center no longer matches the reloaded
                    // friend list, so it is marked stale.
                    WFFramework.getUserCenter().markCachedFacebookFriendCountAsStale();
                }
            });
        }

        @Override
        public void onError() {
            mFacebookContactsView.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.RefreshFacebook.ordinal());
                    Toast.makeText(getContext(), R.string.txt_network_error_message, Toast.LENGTH_LONG).show();
                    // On a load failure the fragment closes and reports that no game was created.
                    finishFragment(false);
                }
            });
        }
    };
	
    @Override
    public void onPause() {
        super.onPause();
        Toybox.getFacebookManager().resetImageHandler(getContext(), false);
    }

    @Override
    public void onStop() {
        super.onStop();
                
        // Runs on every stop, so after the screen is left once each app friend loses the new flag
        // and the next buildList puts them in the active-players section instead of new players.
        if ((Toybox.getFacebookManager().getCurrentFacebookUser() != null) &&
            (Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriendIds() != null)) {

            // Mark all facebook friends this user has as not new
            WFFramework.getUserCenter().setUsersFacebookNew(
	            Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriendIds(), false);
        }
    }

    protected int getLayoutId() {
        return R.layout.facebook_contacts_fragment;
    }

    /**
     * Returns null for a display state other than the two handled; only
     * getNumberOfFacebookFriendsWithGameInstalled guards against that.
     */
    private List<FacebookContactsRow> getDataList() {
        if (mDisplayState == FacebookContactsAdapter.DisplayState.ACTIVITY) {
            return mActivityList;
        } else if(mDisplayState == FacebookContactsAdapter.DisplayState.A_TO_Z) {
            return mAtoZList;
        } else {
            return null;
        }
    }
	
    @Override
    protected FacebookContactsFragmentListener getFragmentListener(){
        return (FacebookContactsFragmentListener) super.getFragmentListener();
    }
		
    @Override
    public int getNumberOfFacebookFriendsWithGameInstalled() {
        // Counts every row of the current list, including section or letter headers and friends
        // listed for invite.
        return getDataList() != null ? getDataList().size() : 0;
    }

    @Override
    public Date getLastActiveDate(FacebookFriend pFacebookFriend) {
        WFUser user = getUser(pFacebookFriend);
        if (user != null) {
            // Epoch zero stands in for a missing user or date, giving such friends the oldest
            // possible activity.
            return user.getLastGameActiveDate() == null ? new Date(0) : user.getLastGameActiveDate();
        } else {
            return new Date(0);
        }
    }

    @Override
    public FacebookContactsRow getFacebookContactsRow(final int pPosition) {
        // The position indexes the list chosen by mDisplayState, so it must come from the same
        // state that getCount reported.
        return getDataList().get(pPosition);	
    }

    @Override
    public int getCount() {
        return getDataList().size();
    }

    @Override
    public void showActivity() {
        // Only switches which prebuilt list is served; the lists themselves are not rebuilt.
        mDisplayState = FacebookContactsAdapter.DisplayState.ACTIVITY;
        mFacebookContactsView.refreshUI();
    }

    @Override
    public void showAtoZ() {
        mDisplayState = FacebookContactsAdapter.DisplayState.A_TO_Z;
        mFacebookContactsView.refreshUI();
    }
       
    /**
     * Constant false, so the rename step depends only on the name check and the once-a-day limit
     * in onInvite.
     */
    private static final boolean FORCE_GWF_RENAME = false;
    private boolean mGwfRenameForInvite = false;
    private boolean mGwfRenameForPlay = false;
    
    @Override
    public void onPositiveButtonClicked(int pDialogId, String pInput) {
        // Only the start-game prompt is handled here; both the first-game and additional-game
        // prompts from onPlay use this id, so either confirmation creates a game.
        if (pDialogId == DialogId.StartGamePrompt.ordinal()) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_FACEBOOK_FRIEND_CONFIRMED);
            final String message = getSafeString(R.string.txt_creating_game);
            final WFNewAlertDialogFragment dialog = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.CreateGame.ordinal(), message);
            showDialog(dialog);
            // The CreateGame progress dialog shown above stays up until
            // mCreateGameFacebookCallback or mSetCurrentGameCallback removes it.
            WFFramework.getGameCenter().createGameAgainstFacebookFriend(mSelectedFacebookFriend.getFacebookId(), mCreateGameFacebookCallback, false);
        }
        else { 
            super.onPositiveButtonClicked(pDialogId, pInput);
        }
    }
    
    @Override
    public void onPlay(FacebookContactsView pFacebookContactsView, FacebookFriend pFacebookFriend) {
        // A null friend is ignored, leaving the previous selection in place.
        if (pFacebookFriend != null) {
            mSelectedFacebookFriend = pFacebookFriend;
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_FACEBOOK_FRIEND_SELECTED);
            // The prompt's wording depends on whether the friend's user id is already in a game
            // with this player; the action after confirming is the same.
            if(mUserIdsWithActiveGames.contains(getUser(pFacebookFriend).getUserId())) {
                // alert "Start Additional game"
                final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(FacebookContactsFragment.this.getContext(), DialogId.StartGamePrompt.ordinal());
                builder.setTitle(getSafeString(R.string.txt_start_additional_game));
                builder.setMessage(getSafeString(R.string.txt_would_you_like_to_start_additional_game_with_1, mSelectedFacebookFriend.getDisplayName()));
                builder.setNegativeButton(getSafeString(R.string.txt_no));
                builder.setPositiveButton(getSafeString(R.string.txt_yes));
                showDialog(builder.create());
            } else {
                // alert "Start game" 
                final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(FacebookContactsFragment.this.getContext(), DialogId.StartGamePrompt.ordinal());
                builder.setTitle(getSafeString(R.string.txt_start_game));
                builder.setMessage(getSafeString(R.string.txt_would_you_like_to_start_a_game_with_1, mSelectedFacebookFriend.getDisplayName()));
                builder.setNegativeButton(getSafeString(R.string.txt_no));
                builder.setPositiveButton(getSafeString(R.string.txt_yes));
                showDialog(builder.create());
            }
        }
    }

    /**
     * Reached after the create-game request; on success it opens the new game as the current one
     * before the fragment closes.
     */
    protected final WFCallback<WFGame> mCreateGameFacebookCallback = new WFCallback<WFGame>() {

        @Override
        public void onComplete(WFGame pGame) {
            String message = getSafeString(R.string.txt_creating_game);
            WFNewAlertDialogFragment dialog = 
                WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                                                     DialogId.CreateGame.ordinal(),
                                                                     message);
            // Shows the CreateGame progress dialog again under the same id while setCurrentGame
            // runs; mSetCurrentGameCallback removes it.
            showDialog(dialog);
            WFFramework.getGameCenter().setCurrentGame(pGame.getGameId(), mSetCurrentGameCallback);
        }

        @Override
        public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage) {
            // The progress dialog is removed before any error dialog so the two don't stack.
            removeDialog(DialogId.CreateGame.ordinal());
            
            if (pAppModelErrorCode == WFAppModelErrorCode.UserNotFound) {
                showErrorMessage(
                    getSafeString(R.string.txt_create_game_user_not_found),
                    getSafeString(R.string.txt_create_game_user_not_found_desc));
            } else if (pAppModelErrorCode == WFAppModelErrorCode.TooManyGames) {
                // Too-many-games errors are also logged to analytics; the message shown is the
                // server's, as in the default branch.
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
                showErrorMessage(getSafeString(R.string.txt_oops),
                             pErrorMessage);
            } else {
                showErrorMessage(getSafeString(R.string.txt_oops),
                             pErrorMessage);
            }
        }			
    };

    private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>() {

        @Override
        public void onComplete(WFGameManager pGameManager) {
            // The listener is told to show the game before the fragment is closed through the
            // handler.
            if(getFragmentListener() != null) {
                getFragmentListener().showGame(FacebookContactsFragment.this);
            }
            removeDialog(DialogId.CreateGame.ordinal());
            // Closing is posted as a handler message so finishFragment(true) runs on a later pass
            // of the handler's queue instead of inside this callback.
            finishFragmentHandler.sendEmptyMessage(0);
        }

        @Override
        public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage) {
            // On failure the fragment stays open and only a short toast with the server message is
            // shown.
            Toast.makeText(FacebookContactsFragment.this.getContext(), pErrorMessage, Toast.LENGTH_SHORT).show();
            removeDialog(DialogId.CreateGame.ordinal());
        }			
    };

    /**
     * Created without a looper argument, so it handles messages on the looper of the thread that
     * constructs the fragment.
     */
    private Handler finishFragmentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            finishFragment(true);
        }
    };
    
    /**
     * Gets the result of the app-request invite; only makeAppRequest in inviteActionFinish is
     * given this listener, so wall-post invites log none of this analytics.
     */
    private final SimpleFacebookListener mInviteFriendListener = new SimpleFacebookListener() {
        @Override
        public void onSuccess() {
            zTrack(true);
            mFacebookContactsView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.txt_invite_facebook_success_message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override 
        public void onError() {
            zTrack(false);
           mFacebookContactsView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), R.string.txt_network_error_message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Logs a display count for every result, then a click on success or a cancel on failure.
        public void zTrack(boolean success) { 
            Toybox.getAnalyticsManager().ztCount("flows", "request", "invite_user", "display", null, null, null, true);
        	Toybox.getAnalyticsManager().ztCount("flows", "request", "invite_user", 
        			                             success ? "click" : "cancel", null, null, null, true);

        	if(success) {
        		// add in analytics for send link. 
        	    WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
	
        	    String fromFacebookId = String.valueOf(currentUser.getFacebookId());
        	    // Receiver id is the selected friend's Facebook id as text, or null if no friend
        	    // is selected by then.
        	    String toFacebookId = mSelectedFacebookFriend != null ? "" + mSelectedFacebookFriend.getFacebookId() : null;

        	    // Uses the send key stored by the invite flow; it is null when fetching the key
        	    // failed.
        	    Toybox.getAnalyticsManager().ztMessageFromUid(fromFacebookId, toFacebookId, "request", "invite_user", null, null, mSendkey, true);
        	}
        }
    };
    
    /**
     * The result code is ignored; only the flag is set, and the work happens at the next onResume.
     */
    public void onGwfRename(int resultcode) {
        mGwfRenameResult = true;
    }

    /**
     * Resumes whichever action was interrupted by the rename screen; with neither flag set it
     * throws, so a call must follow a rename that onInvite or a play path started.
     */
    public void handleGwfRename()
    {
        mGwfRenameResult = false;

        if (mGwfRenameForPlay) {
            // Dialog creation is posted to the view, while the create-game request below is sent
            // at once.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    final String creatingGameString = getSafeString(R.string.txt_creating_game);
                    final WFNewAlertDialogFragment dialog = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.CreateGame.ordinal(), creatingGameString);
                    showDialog(dialog);
                }
            });
            WFFramework.getGameCenter().createGameAgainstFacebookFriend(mSelectedFacebookFriend.getFacebookId(), mCreateGameFacebookCallback, false);
        } else if (mGwfRenameForInvite) {
            inviteAction();
        } else {
            // Reached when no rename-triggering action is pending.
            throw new IllegalStateException();
        }

        // Flags are cleared only after a branch has run, so a thrown exception leaves them as they
        // were.
        mGwfRenameForPlay = false;
        mGwfRenameForInvite = false;
    }

    @Override
    public void onInvite(FacebookContactsView pFacebookContactsView, FacebookFriend pFacebookFriend) {
        mSelectedFacebookFriend = pFacebookFriend;
                
        if (mSelectedFacebookFriend != null) {
            Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_FACEBOOK_FRIEND_SELECTED);

            // With no active network the tap only plays the sound; no dialog or message is shown.
            if (CurrentDevice.hasActiveNetwork(getContext())) {
                if (Toybox.getFacebookManager().isSessionValid()) {
                    // For users who haven't chosen a username yet
                    WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
                    // Users whose name still contains the fixed marker prefix are sent to rename
                    // first, at most once per day as checked by shouldShowGWFRenameNotification.
                    if (FORCE_GWF_RENAME || ((currentUser.getName().indexOf("zyngawf_") != -1) && shouldShowGWFRenameNotification())) {

                        // The timestamp is recorded even if no listener is attached, so the
                        // once-a-day limit starts either way.
                        updateShowGWFRenameNotificationTime(System.currentTimeMillis());

                        if (getFragmentListener() != null) {
                            mGwfRenameForInvite = true;
                            // The invite resumes from handleGwfRename after the rename screen
                            // reports back through onGwfRename and onResume.
                            getFragmentListener().showGwfRename(this);
                        }
                    } else {
                        inviteAction();
                    }
                } else {
                    // no facebook connection - prompt for network functionality warning. 
                    Toybox.getAnalyticsManager().ztCount("flows", "fb_connect_invalid", "request", null, null, null, null, true);
                    // An invalid Facebook session is reported as a network-required dialog naming
                    // the application.
                    final String title = getSafeString(R.string.txt_network_required_title);
                    final String applicationName = WFApplication.getApplicationFullName(getContext());
                    final String body = getSafeString(R.string.txt_network_required_message, applicationName);
                    final WFNewAlertDialogFragment dialog = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.NoNetwork.ordinal(), title, body);
                    showDialog(dialog);
                }
            }  
        }
    }

    public boolean doesUserHaveAnActiveGame(long pUserId) {
        return mUserIdsWithActiveGames.contains(pUserId);
    }
    
    /**
     * Shows a loading dialog, fetches a send key for the invite, then hands off to
     * inviteActionFinish whether or not the fetch succeeded.
     */
    private void inviteAction() {
        if (mSelectedFacebookFriend != null) {

            getView().post(new Runnable() {
                @Override
                public void run() {
                    showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), DialogId.Loading.ordinal(), getSafeString(R.string.txt_loading)));
                }
            });

            WFFramework.getUtilityCenter().fetchSendkey("request", "invite_user", null, String.valueOf(mSelectedFacebookFriend.getFacebookId()), new WFCallback<String>() {

                @Override
				public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                    // A failed fetch still finishes the invite, just without a send key.
                    finish(null);
                }

                @Override
				public void onComplete(String pSendkey) {
                    mSendkey = pSendkey;
                    finish(pSendkey);
                }

                public void finish(String sendkey) {
                    removeDialog(DialogId.Loading.ordinal());
                    // Reads mSelectedFacebookFriend when the fetch returns, so a different friend
                    // selected meanwhile receives the invite.
                    inviteActionFinish(mSelectedFacebookFriend.getFacebookId(), sendkey);
                }
            });
        }
    }

    private void inviteActionFinish(long pFacebookId, String pSendkey) {
        // Stored again here so the null from a failed fetch also replaces any older key.
        mSendkey = pSendkey;

        // This class returns false so invites go out as app requests; a subclass can override it
        // to use wall posts.
        if (useWallPostsForInvite()) {

            // get the feed from the user object if the server passed down one.
            final WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
            String feed = currentUser.getFacebookInviteFeed();
            if (feed == null) {
                feed = DEFAULT_FACEBOOK_INVITE_FEED;
            }

            // perform a token replacement get the friends firstname and replace TARGET_FB_NAME tag with it. 
            String targetName = "Hello";
            String userName = currentUser.getName();

            // A friend not found by id keeps the greeting "Hello" as the target name.
            FacebookFriend fbf = Toybox.getFacebookManager().getCurrentFacebookUser().getFacebookFriendById(pFacebookId);

            if (null != fbf) {
                String fullName = fbf.getDisplayName();
                // Keeps the text before the first space, e.g. "Jane Doe" becomes "Jane"; a name
                // without a space is used whole.
                int index = fullName.indexOf(' ');
                if (-1  != index) {
                   fullName = fullName.substring(0, index);
                }
                targetName = fullName;
            }

            feed = feed.replace("TARGET_FB_NAME", targetName);
            feed = feed.replace("SOURCE_GWF_NAME", userName);
            
            // With no app Facebook URL the post carries only the feed; otherwise it also gets a
            // link and a title built from the application name.
            if (WFApplication.getFacebookUrl(getContext()) == null) {
                Toybox.getFacebookManager().postFeedMessageToFriendsWall(getActivity(), 
                                                                         pFacebookId, feed);
            } else {
                Toybox.getFacebookManager().postFeedMessageToFriendsWall(getActivity(), 
                        pFacebookId, feed,
                        WFApplication.getFacebookUrl((getContext())),
                        String.format(getSafeString(R.string.txt_facebook_link_title,
                                WFApplication.getApplicationFullName(getContext()))));
            }

        } else {

            // The message format gets the application's full name; the result is reported to
            // mInviteFriendListener.
            String inviteMessage = String.format(getSafeString(R.string.FacebookPicturePostDefaultText),
                    WFApplication.getApplicationFullName(getContext()));
            Toybox.getFacebookManager().makeAppRequest(getActivity(),
                                                       pFacebookId,
                                                       inviteMessage,
                                                       getSafeString(R.string.txt_invite_facebook_title),
                                                       mInviteFriendListener);
        }
    }
    
    protected boolean useWallPostsForInvite() {
        return false;
    }
    
    /**
     * True only when more than one day (86,400,000 ms) has passed since the last recorded showing,
     * e.g. a showing at 0 ms and a check at 90,000,000 ms gives true; with no preferences it
     * returns false.
     */
    private static boolean shouldShowGWFRenameNotification()
    {
        final WFUserPreferences prefs = WFFramework.getLocalStorage().getUserPreferences();
        if (prefs != null) {
            final long ONE_DAY = 24 * 60 * 60 * 1000;
            return (System.currentTimeMillis() - prefs.getLastShownGWFRenameNotificationTime()) > ONE_DAY;
        }
        
        return false;
    }
        
    /**
     * Does nothing when no user preferences are available, so the once-a-day limit is then not
     * recorded.
     */
    private static void updateShowGWFRenameNotificationTime(long timestamp)
    {
        WFUserPreferences prefs = WFFramework.getLocalStorage().getUserPreferences();
        if (prefs != null) {
            prefs.setLastShownGWFRenameNotificationTime(timestamp);
        }
    }
            
    /**
     * Host callbacks: showGame opens the created game, onClose ends this screen and says whether a
     * game was created, and showGwfRename opens the rename screen.
     */
    public static interface FacebookContactsFragmentListener extends WFBaseFragmentListener {
        public void showGame(FacebookContactsFragment pFacebookContactsFragment);
        public void onClose(FacebookContactsFragment pFacebookContactsFragment, boolean pShouldShowLastGame);
        public void showGwfRename(FacebookContactsFragment pFacebookContactsFragment);
    }

    /**
     * Serves a cached user while its soft reference still holds; otherwise looks the user up only
     * for friends in the app-friend list and caches the result. Friends not in that list, or with
     * no app-friend list loaded, get null and are not cached.
     */
    protected WFUser getUser(FacebookFriend pFacebookFriend) {
        WFUser user = null;
        
        if (mUsers.containsKey(pFacebookFriend.getFacebookId()) && mUsers.get(pFacebookFriend.getFacebookId()).get() != null) {
            user = mUsers.get(pFacebookFriend.getFacebookId()).get();
        } else {
            final List<FacebookFriend> appFriends = Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriends();
            if(appFriends != null && appFriends.contains(pFacebookFriend)) {
                user = WFFramework.getUserCenter().getFacebookUser(pFacebookFriend.getFacebookId());
                // The user center's result is cached even if null, which then counts as a cleared
                // entry and is looked up again next time.
                mUsers.put(pFacebookFriend.getFacebookId(), new SoftReference<WFUser>(user));
            }
        }
        return user;
    }
    
    protected void buildList() {
    	// Collects both participants of each game returned for 0 so rows and the comparator can
    	// tell which friends already have an active game.
    	List<WFGame> activeGames = WFFramework.getGameCenter().getGames(0);
    	for(WFGame game : activeGames) {
    		mUserIdsWithActiveGames.add(game.getCreatedByUserId());
    		mUserIdsWithActiveGames.add(game.getOpponentId());
    	}
    	List<FacebookFriend> allFriends = Toybox.getFacebookManager().getCurrentFacebookUser().getFacebookFriends();    	
    	List<FacebookFriend> allAppFriends = Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriends();

    	// Unloaded friend lists are treated as empty, so the lists hold no friends and the
    	// activity list no sections.
    	if (allFriends == null) {
			allFriends = new ArrayList<FacebookFriend>();
    	}
		if (allAppFriends == null) {
			allAppFriends = new ArrayList<FacebookFriend>();
		}
		
        final int numFriends = allFriends.size();
		final ArrayList<FacebookFriend> activeGameFriends = new ArrayList<FacebookFriend>();
		final ArrayList<FacebookFriend> playedGameFriends = new ArrayList<FacebookFriend>();
		final ArrayList<FacebookFriend> installFriends = new ArrayList<FacebookFriend>();
		WFUser user;
		FacebookContactsRow.Builder friendRowBuilder;
		FacebookContactsRow sectionHeaderRow;
		
		String lastLetter = null;
		mAtoZList.clear();
		for (int i=0; i<numFriends; i++) {
			final FacebookFriend facebookFriend = allFriends.get(i);
			user = getUser(facebookFriend);
			if (user != null) {
				// Friends with a user still flagged new go to the new-players group, other users
				// to active players, and friends with no resolvable user to the invite group.
				if (user.getFacebookIsNew()) {
					activeGameFriends.add(facebookFriend);
				} else {
					playedGameFriends.add(facebookFriend);
				}
			} else {
				installFriends.add(facebookFriend);
			}

			// alpha separators
	        final String displayName = facebookFriend.getDisplayName().toUpperCase();
			// A letter header is added whenever the uppercase name's first letter differs from the
			// previous friend's, e.g. "Ann", "amy", "Bob" yield A, Ann, Amy, B, Bob; a letter gets
			// one header only if its friends are adjacent in the source list.
			if ((lastLetter == null) || (!displayName.startsWith(lastLetter))) {
				//New Letter
				lastLetter = displayName.substring(0,1);
				FacebookContactsRow row = new FacebookContactsRow.Builder(FacebookContactsFragment.this,
				                                                          lastLetter).build();
				mAtoZList.add(row);
			}

			if (user != null) {
				friendRowBuilder = new FacebookContactsRow.Builder(this, facebookFriend);
				friendRowBuilder.setUserId(user.getUserId());
				friendRowBuilder.setLastActiveGameDate(user.getLastGameActiveDate());
				friendRowBuilder.setGameInstalled(true);
				if (mUserIdsWithActiveGames.contains(user.getUserId())) {
				    friendRowBuilder.setHasActiveGame(true);
				}
				mAtoZList.add(friendRowBuilder.build());
			} else {
				friendRowBuilder = new FacebookContactsRow.Builder(
				    this, facebookFriend).setGameInstalled(false); 
				mAtoZList.add(friendRowBuilder.build());
			}
		}
		
		// Sections are appended in a fixed order, new players, then active players, then invite,
		// and a section with no friends gets no header.
		mActivityList.clear();
		int numFriendInGame = activeGameFriends.size();
		if (numFriendInGame > 0) {
			// New Players Section
			Collections.sort(activeGameFriends, mFacebookFriendActivityComparator);
			sectionHeaderRow = new FacebookContactsRow.Builder(this, 
			    getSafeString(R.string.txt_new_players)).build();
			mActivityList.add(sectionHeaderRow);
			for (int j=0; j<numFriendInGame; j++) {
				FacebookFriend facebookFriend = activeGameFriends.get(j);
				user = getUser(facebookFriend);
				friendRowBuilder = new FacebookContactsRow.Builder(this, 
                    facebookFriend).setGameInstalled(true).setIsNew(true);
				if (user != null) {
					friendRowBuilder.setUserId(user.getUserId());
					friendRowBuilder.setLastActiveGameDate(user.getLastGameActiveDate());
					if (mUserIdsWithActiveGames.contains(user.getUserId())) {
						friendRowBuilder.setHasActiveGame(true);
						// A friend with an active game is not marked new in the row even though
						// they fall in the new-players section.
						friendRowBuilder.setIsNew(false);
			        }
				}
				mActivityList.add(friendRowBuilder.build());
			}
		}
		numFriendInGame = playedGameFriends.size();
		if (numFriendInGame > 0) {
			// Active Players Section
			Collections.sort(playedGameFriends, mFacebookFriendActivityComparator);
			sectionHeaderRow = new FacebookContactsRow.Builder(this, getSafeString(R.string.txt_active_players)).build();
			mActivityList.add(sectionHeaderRow);
			for(int j=0; j<numFriendInGame; j++) {
				FacebookFriend facebookFriend = playedGameFriends.get(j);
				user = getUser(facebookFriend);
				friendRowBuilder = new FacebookContactsRow.Builder(this, 
                    facebookFriend).setGameInstalled(true);
				if (user != null) {
					friendRowBuilder.setUserId(user.getUserId());
					friendRowBuilder.setLastActiveGameDate(user.getLastGameActiveDate());
					if (mUserIdsWithActiveGames.contains(user.getUserId())) {
	                    friendRowBuilder.setHasActiveGame(true);
	                }
				}
				mActivityList.add(friendRowBuilder.build());
			}
		}
		if (installFriends.size() > 0) {
			sectionHeaderRow = new FacebookContactsRow.Builder(this, getSafeString(R.string.txt_invite_to_play_now)).build();
			mActivityList.add(sectionHeaderRow);
			for (FacebookFriend facebookFriend : installFriends) {
				// Invite rows keep the source list's order and carry no user id or activity date.
				friendRowBuilder = new FacebookContactsRow.Builder(this, facebookFriend).setGameInstalled(false);
				mActivityList.add(friendRowBuilder.build());
			}
		}
    }
	
    /**
     * Uses the Error dialog id for every error message.
     */
    private void showErrorMessage(String pTitle, String pMessage) {
        final WFNewAlertDialogFragment dialog = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), DialogId.Error.ordinal(), pTitle, pMessage);
        showDialog(dialog);
    }
    
    /**
     * Without a listener nothing happens and the fragment stays open.
     */
    protected void finishFragment(boolean pGameCreated) {
        if(getFragmentListener() != null) {
            getFragmentListener().onClose(this, pGameCreated);
        }
    }
}
