/*
 * Runs the new-game screen. The fragment serves as both the data source and the delegate of a
 * CreateGameView: the view asks it which options to show and reports clicks back to it. Each way
 * of creating a game shows a progress dialog under the CreateGame id and sends a request to the
 * game center. The result then goes through mSetCurrentGameCallback, which asks the listener to
 * show the game and closes the fragment. The Facebook path logs in through the listener and
 * attaches the Facebook user. An already-attached account can lead into a merge dialog chain, and
 * every merge failure or refusal ends in a Facebook logout. User-search and Facebook results are
 * only stored when they arrive; onResume handles them later.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFSuggestedFriend;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.List;

/**
 * onCreateView registers this class as the view's data source and delegate. The view reads the
 * is...Enabled flags and getSuggestedFriend, and calls the on...Click methods below.
 */
public class CreateGameFragment extends WFBaseFragment implements CreateGameView.CreateGamesViewDataSource, 
   CreateGameView.CreateGamesViewDelegate
{
   @SuppressWarnings("unused")
   private static final String LOG_TAG = CreateGameFragment.class.getSimpleName();
   
   /**
    * Holds the option flags for the screen. The defaults turn on Facebook friends, random
    * opponent, user name and contact list, and turn off pass-and-play. setConfiguration stores an
    * instance in the fragment arguments so that it survives the fragment being recreated.
    */
   public static class CreateGamesConfiguration implements Parcelable {
      public boolean facebookFriendsEnabled;
      public boolean randomOpponentEnabled;
      public boolean userNameEnabled;
      public boolean contactListEnabled;
      public boolean passAndPlayEnabled;
      public String headerTypefaceName;
      
      public CreateGamesConfiguration() {
         facebookFriendsEnabled = true;
         randomOpponentEnabled = true;
         userNameEnabled = true;
         contactListEnabled = true;
         passAndPlayEnabled = false;
         headerTypefaceName = null;
      }
      
      /**
       * Reads back the single Bundle that writeToParcel wrote. A boolean key that is missing reads
       * as false, because Bundle.getBoolean returns false by default. headerTypefaceName stays
       * null when its key is absent, which matches writeToParcel skipping that key for a null
       * name.
       */
      private CreateGamesConfiguration(Parcel p) {
         Bundle b = p.readBundle();
         this.facebookFriendsEnabled = b.getBoolean("facebookFriendsEnabled");
         this.randomOpponentEnabled = b.getBoolean("randomOpponentEnabled");
         this.userNameEnabled = b.getBoolean("userNameEnabled");
         this.contactListEnabled = b.getBoolean("contactListEnabled");
         this.passAndPlayEnabled = b.getBoolean("passAndPlayEnabled");
         if (b.containsKey("headerTypefaceName")) {
            this.headerTypefaceName = b.getString("headerTypefaceName");
         }
      }
      
      /**
       * Returns 0 because the parcel carries no file descriptors.
       */
      public int describeContents() {
         return 0;
      }

      /**
       * The Android Parcelable mechanism needs this creator to rebuild instances. createFromParcel
       * hands the work to the private Parcel constructor.
       */
      public static final Parcelable.Creator<CreateGamesConfiguration> CREATOR = new Parcelable.Creator<CreateGamesConfiguration>() {
         public CreateGamesConfiguration createFromParcel(Parcel in) {
            return new CreateGamesConfiguration(in);
         }

         public CreateGamesConfiguration[] newArray(int size) {
            return new CreateGamesConfiguration[size];
         }
      };

      /**
       * Writes every field into one keyed Bundle, so the reading side finds values by key and does
       * not depend on field order. A null typeface name is left out instead of being written.
       */
      public void writeToParcel(Parcel dest, int flags) {
         Bundle b = new Bundle();
         b.putBoolean("facebookFriendsEnabled", this.facebookFriendsEnabled);
         b.putBoolean("randomOpponentEnabled", this.randomOpponentEnabled);
         b.putBoolean("userNameEnabled", this.userNameEnabled);
         b.putBoolean("contactListEnabled", this.contactListEnabled);
         b.putBoolean("passAndPlayEnabled", this.passAndPlayEnabled);
         if (headerTypefaceName != null) {
            b.putString("headerTypefaceName", this.headerTypefaceName);
         }
         dest.writeBundle(b);
      }
   }
   
   /**
    * Listener interface for the CreateGameFragment.
    */
   public interface CreateGamesFragmentListener extends WFBaseFragmentListener{
      /**
       * Asks the host to open the Facebook friend list. It is called directly when a Facebook
       * session is valid, or after a successful login through finishLogin.
       */
      void showFacebookContactList(CreateGameFragment fragment);
      void showGame(CreateGameFragment fragment);
      void showUserSearch(CreateGameFragment fragment);
      void showContactList(CreateGameFragment fragment);
      /**
       * The host receives mFacebookLoginListener here, so login progress and the login outcome
       * come back into this fragment.
       */
      void showFacebook(CreateGameFragment fragment, FacebookLoginListener listener);
      /**
       * finishFragment calls this to close the screen.
       */
      void onClose(CreateGameFragment fragment);
   }

   /**
    * Assigned in onCreateView. Every callback of mFacebookLoginListener posts its UI work through
    * this view, so a login must not start before the view exists.
    */
   private CreateGameView mCreateGameView;
   private static final String ARGUMENT_CONFIGURATION = "configuration";

   /**
    * This field and the two after it are set together by logoutOfFacebookOnMergeError and cleared
    * by finishLogout. A non-null id means a logout progress dialog is showing.
    */
   private DialogId mFacebookLogoutDialogId = null;
   private String mFacebookLogoutDialogErrorMessage = null;
   private String mFacebookLogoutDialogErrorTitle = null;

   /**
    * Built from the first two accounts returned by previewAccountMerge and used as the text of the
    * MergeConfirm dialog.
    */
   private String mMergeConfirmMessage;
   
   /**
    * Set in onCreateView to the first suggested friend, or to null. When it is null,
    * isSuggestedFriendEnabled reports false.
    */
   private WFSuggestedFriend mSuggestedFriend;
   
   /**
    * logoutOfFacebookOnMergeError uses this callback for its logout. Success and error both end in
    * finishLogout, so the user sees the same result either way.
    */
   private final WFCallback<Void> mMergeFacebookLogoutCallback = new WFCallback<Void>() {
      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         // A failed logout is handled the same way as a successful one
         finishLogout();
      }
      
      @Override
      public void onComplete(Void res) {
         finishLogout();
      }
      
      // Removes the logout progress dialog first, then shows the stored error. The error is shown
      // only when both title and message are non-null. The decline paths pass nulls, so they only
      // close the dialog. A preview error, by contrast, passes txt_oops and the server message,
      // which appear after the logout.
      private void finishLogout() {
         if (mFacebookLogoutDialogId != null) {
            removeDialog(mFacebookLogoutDialogId.ordinal());
            mFacebookLogoutDialogId = null;
         }
         
         if (mFacebookLogoutDialogErrorMessage != null && mFacebookLogoutDialogErrorTitle != null) {
            showErrorMessage(mFacebookLogoutDialogErrorTitle, mFacebookLogoutDialogErrorMessage);
            mFacebookLogoutDialogErrorMessage = null;
            mFacebookLogoutDialogErrorTitle = null;
         }
      }
   };

   /**
    * The common last step of every creation path once a game id exists. Random, pass-and-play,
    * user-name and suggested-friend games all end up here.
    */
   private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>() {
      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         // On failure the CreateGame progress dialog is removed and the server message is shown as
         // a short toast, not a dialog.
         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         Toast.makeText(CreateGameFragment.this.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onComplete(WFGameManager mgr) {
         // When no listener is attached the game is not shown, but the fragment is still asked to
         // finish through the handler.
         if (getFragmentListener() != null) {
            getFragmentListener().showGame(CreateGameFragment.this);
         }
         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         // Closing is queued as a handler message, so onClose runs in a later message after this
         // callback has returned, not inside it.
         finishFragmentHandler.sendEmptyMessage(0);
      }
   };


   /**
    * Built with the no-argument constructor, so it is bound to the looper of the thread that
    * creates the fragment. Any message it receives finishes the fragment.
    */
   private Handler finishFragmentHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
         CreateGameFragment.this.finishFragment();
      }

   };

   private final WFCallback<WFGame> mCreateGameRandomOpponentCallback = new WFCallback<WFGame>() {

      @Override
      public void onComplete(WFGame res) {
         // If the returned game has opponent id -1, the screen only closes: there is no success
         // count and no current game is set. Any other id is counted as a success and opened
         // through mSetCurrentGameCallback.
         if (res.getOpponentId() == -1) {
            removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
            finishFragmentHandler.sendEmptyMessage(0);
         } else {
            Toybox.getAnalyticsManager().ztCount("game_creation", "random", "succeeded", null, null, "1", null);
            WFFramework.getGameCenter().setCurrentGame(res.getGameId(), mSetCurrentGameCallback);
         }
      }

      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         // Only TooManyGames gets an analytics event. Every error, whatever its code, removes the
         // progress dialog and shows the server message under the txt_oops title.
         if (errorCode == WFAppModelErrorCode.TooManyGames) {
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
         }

         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
      }

   };

   private final WFCallback<WFGame> mCreateGamePassAndPlayCallback = new WFCallback<WFGame>() {

      @Override
      public void onComplete(WFGame res) {
         // On success the CreateGame progress dialog stays up; mSetCurrentGameCallback removes it
         // once the game is set as current.
         WFFramework.getGameCenter().setCurrentGame(res.getGameId(), mSetCurrentGameCallback);
      }

      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         if (errorCode == WFAppModelErrorCode.TooManyGames) {
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
         }

         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
      }

   };

   private final WFCallback<WFGame> mCreateGameUserNameCallback = new WFCallback<WFGame>() {

      @Override
      public void onComplete(WFGame res) {
         WFFramework.getGameCenter().setCurrentGame(res.getGameId(), mSetCurrentGameCallback);
      }

      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         // The progress dialog is removed before the error code is checked, so every failure
         // branch starts with it gone.
         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());

         // UserNotFound shows localized not-found text instead of the server message. Other codes
         // show the server message; TooManyGames and TooManyGamesInvite each log their own failure
         // label first.
         if (errorCode == WFAppModelErrorCode.UserNotFound) {
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: cant_find_user");

            showErrorMessage(getSafeString(R.string.txt_create_game_user_not_found),
                  getSafeString(R.string.txt_create_game_user_not_found_desc));
         } else {
            if (errorCode == WFAppModelErrorCode.TooManyGames) {
               Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
            } else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite) {
               Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_server_deny");
            }

            showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
         }
      }

   };
   
   private final WFCallback<WFGame> mCreateGameSuggestedFriendCallback = new WFCallback<WFGame>() {

      @Override
      public void onComplete(WFGame game) {
         // Unlike the other success handlers, this one removes the progress dialog before setting
         // the current game. mSetCurrentGameCallback then asks to remove the same id again.
         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         
         WFFramework.getGameCenter().setCurrentGame(game.getGameId(), mSetCurrentGameCallback);
      }

      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
         removeDialog(DialogId.CreateGamesFragment_CreateGame.ordinal());
         
         // Logs the same two over-limit labels as the user-name path, then always shows the server
         // message.
         if (errorCode == WFAppModelErrorCode.TooManyGames) {
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
         } else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite) {
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_server_deny");
         }
         
         showErrorMessage(getSafeString(R.string.txt_oops), errorMessage);
      }
      
   };
   
   /**
    * Each UI step is posted through mCreateGameView, so it runs on the UI thread whichever thread
    * calls the listener.
    */
   private final FacebookLoginListener mFacebookLoginListener = new FacebookLoginListener() {

      @Override
      public void onInitialConnect() {
         // Shows the Progress dialog. finishLogin, onError, onCancel or the merge-request branch
         // removes it later.
         mCreateGameView.post(new Runnable() {
            @Override
            public void run() {
               CreateGameFragment.this.showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), 
                                                                                                       DialogId.CreateGamesFragment_Progress.ordinal(), 
                                                                                                       getSafeString(R.string.txt_loading)));
            }
         });
      }

      @Override
      public void onSuccess() {
         mCreateGameView.post(new Runnable() {
            @Override
            public void run() {
               // Records two counts for a finished login: one without a sub-label and one labelled
               // existing_account.
               Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "create_game_screen","login_finished", null, "1", null);
               Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "create_game_screen","login_finished", "existing_account", "1", null);

               // Attaches the Facebook user to the current account using the access token from the
               // login that just finished.
               WFFramework.getUserCenter().attachFacebookUser(Toybox.getFacebookManager().getAccessToken(), new WFCallback<WFUser>() {
                  @Override
                  public void onError(final WFAppModelErrorCode resultCode, final String resultMessage) {
                     mCreateGameView.post(new Runnable() {
                        @Override
                        public void run() {
                           // The merge offer appears only when the account is already attached and
                           // the account-merge feature is active. Any other error is shown to the
                           // user and treated as a failed login, so the contact list does not
                           // open.
                           if ((resultCode == WFAppModelErrorCode.FacebookAlreadyAttached) && Toybox.getFeatureManager().isActive("account-merge")) {
                              removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
                              
                              // Choosing yes or no in this dialog is handled by
                              // onPositiveButtonClicked or onNegativeButtonClicked under the
                              // MergeRequest id.
                              WFNewAlertDialogFragment.Builder builderMergeRequest = new WFNewAlertDialogFragment.Builder(getContext(), DialogId.CreateGamesFragment_MergeRequest.ordinal());
                              builderMergeRequest.setTitle(getSafeString(R.string.txt_multiple_accounts_detected));
                              builderMergeRequest.setMessage(getSafeString(R.string.txt_would_you_like_to_merge_your_accounts));
                              builderMergeRequest.setNegativeButton(getSafeString(R.string.txt_no));
                              builderMergeRequest.setPositiveButton(getSafeString(R.string.txt_yes));
                              WFNewAlertDialogFragment dialogFragment = builderMergeRequest.create();
                              showDialog(dialogFragment);
                           } else {
                              showErrorMessage(CreateGameFragment.this.getSafeString(R.string.txt_oops), resultMessage);
                              finishLogin(true);
                           }
                        }
                     });
                     
                     // Every attach error is counted as a failed incentivized login, including the
                     // branch that goes on to offer a merge.
                     performIncentivizedFacebookZTracking(false);
                  }

                  @Override
                  public void onComplete(WFUser res) {
                     // A successful attach refreshes the view and opens the Facebook contact list
                     // through finishLogin(false).
                     finishLogin(false);
                     performIncentivizedFacebookZTracking(true);
                  }
               });
            }
         });
      }

      @Override
      public void onError() {
         mCreateGameView.post(new Runnable() {
            @Override
            public void run() {
               CreateGameFragment.this.removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
            }
         });
         
         // finishLogin(true) only asks for the Progress dialog to be removed; it does not open the
         // contact list.
         finishLogin(true);
         performIncentivizedFacebookZTracking(false);
      }

      @Override
      public void onCancel() {
         mCreateGameView.post(new Runnable() {
            @Override
            public void run() {
               CreateGameFragment.this.removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
            }
         });
         
         // Cancelling does not call finishLogin. It removes the progress dialog and records a
         // failure for tracking.
         performIncentivizedFacebookZTracking(false);
      }

      // When the login succeeded and a listener exists, refreshes the view and opens the Facebook
      // contact list. The Progress dialog removal runs in every case.
      private void finishLogin(final boolean failed) {
         mCreateGameView.post(new Runnable() {
            @Override
            public void run() {
               if (!failed) {
                  if (CreateGameFragment.this.getFragmentListener() != null) {
                     mCreateGameView.refreshUI();
                     CreateGameFragment.this.getFragmentListener().showFacebookContactList(CreateGameFragment.this);
                  }
               }
               
               CreateGameFragment.this.removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
            }
         });
      }
      
      // Counts only when startFacebookContactsActivity has set a pending kingdom. The kingdom is
      // then cleared to null, so later callbacks for the same attempt do not count again. For
      // example, an attach error followed by onCancel produces one failure count.
      private void performIncentivizedFacebookZTracking(boolean success) {
         String incentivizedZTrackKingdom = WFFramework.getIncentivizedFacebookManager().getPendingFacebookLoginZTrackingKingdom();
         if (!TextUtils.isEmpty(incentivizedZTrackKingdom)) {
            Toybox.getAnalyticsManager().ztCount("flows", incentivizedZTrackKingdom, "fb_login", success ? "success" : "failure", null, null, null);
            WFFramework.getIncentivizedFacebookManager().setPendingFacebookLoginZTrackingKingdom(null);
         }
      }
      
   };

   /**
    * This group of fields holds results that arrive while the fragment may be paused.
    * onSearchUserResult and onFacebookResult fill them, and onResume consumes them.
    */
   private boolean mSearchUserResult = false;
   private int mSearchUserResultCode = -1;
   private long mSearchUserUserId = -1;

   private boolean mFacebookResult = false;
   private int mFacebookResultCode = -1;
   private int mFacebookRequestCode = -1;
   private Intent mFacebookData = null;

   /**
    * Starts with the defaults. setConfiguration replaces it, and so does getConfiguration when the
    * fragment arguments contain a configuration.
    */
   private CreateGamesConfiguration mConfiguration = new CreateGamesConfiguration();
   
   /**
    * Sets the configuration settings for this fragment.
    */
   public void setConfiguration(CreateGameFragment.CreateGamesConfiguration config) {
      // The configuration has to be set before creation because it is stored in the fragment
      // arguments. A recreated fragment reads it back through getConfiguration.
      if (isCreated()) {
         throw new IllegalStateException("You must set the configuration before the Fragment is created.");
      }

      mConfiguration = config;

      Bundle b = new Bundle();
      b.putParcelable(ARGUMENT_CONFIGURATION, mConfiguration);
      setArguments(b);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.create_game_fragment, container, false);
      mCreateGameView = (CreateGameView) v.findViewById(R.id.create_game_view);
      
      // A suggested friend is looked up only when the application allows suggestions and the
      // Facebook session is valid. An empty list leaves mSuggestedFriend null, which hides that
      // option.
      if (WFApplication.getApplication().shouldDisplaySuggestedFriends() && Toybox.getFacebookManager().isSessionValid()) {
         List<WFSuggestedFriend> suggestedFriends = getSuggestedFriends();
         mSuggestedFriend = suggestedFriends.isEmpty() ? null : suggestedFriends.get(0);
      } else {
         mSuggestedFriend = null;
      }
      
      // The data source and delegate are set first, so the view already has both when
      // applyConfiguration and refreshUI run.
      mCreateGameView.setDataSource(this);
      mCreateGameView.setDelegate(this);
      mCreateGameView.applyConfiguration();
      mCreateGameView.refreshUI();
      
      return v;
   }
   
   /**
    * Protected so that subclasses can change the source. This version asks the suggested-friends
    * manager for one friend, passing false as the second argument.
    */
   protected List<WFSuggestedFriend> getSuggestedFriends() {
      return WFFramework.getSuggestedFriendsManager().getSuggestedFriends(1, false);
   }
   
   /**
    * Shown under the MergeFailure id. Its OK button reaches onPositiveButtonClicked, which logs
    * out of Facebook without showing any error.
    */
   private void showMergeFailureDialog() {
      WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
            DialogId.CreateGamesFragment_MergeFailure.ordinal());
      builder.setTitle(getSafeString(R.string.txt_merge_timed_out));
      builder.setMessage(getSafeString(R.string.txt_merge_error_contact_cs));
      builder.setPositiveButton(R.string.btn_ok);
      WFNewAlertDialogFragment dialogFragment = builder.create();
      showDialog(dialogFragment);
   }
   
   @Override
   public void onResume() {
      super.onResume();

      // A pending search result takes priority. If both results are pending, this resume handles
      // only the search, and the Facebook flag stays set until a later onResume.
      if (mSearchUserResult) {
         handleSearchUserResult();
      } else if (mFacebookResult) {
         handleFacebookResult();
      }
   }

   @Override
   protected CreateGamesFragmentListener getFragmentListener() {
      // The cast requires the attached listener to implement CreateGamesFragmentListener; any
      // other listener type throws ClassCastException here.
      return (CreateGamesFragmentListener) super.getFragmentListener();
   }

   private void logoutOfFacebookOnMergeError(String errorTitle, String errorMessage) {
      // The progress id and the error text are stored before logging out, because the logout
      // callback reads them in finishLogout to remove the dialog and report the error.
      mFacebookLogoutDialogId = DialogId.CreateGamesFragment_Progress;
      mFacebookLogoutDialogErrorTitle = errorTitle;
      mFacebookLogoutDialogErrorMessage = errorMessage;
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), mFacebookLogoutDialogId.ordinal(), getSafeString(R.string.txt_loading)));
      WFFramework.getUserCenter().logoutFacebookUser(mMergeFacebookLogoutCallback);
   }
   
   @Override
   public void onRandomOpponentClick(CreateGameView view) {
      // Every path records a general new-game start followed by its own path-specific start event.
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_RANDOM_START);

      // The progress dialog is shown before the request is sent. mCreateGameRandomOpponentCallback
      // or mSetCurrentGameCallback removes it later.
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                                                 DialogId.CreateGamesFragment_CreateGame.ordinal(),
                                                                 getSafeString(R.string.txt_creating_game)));
      Toybox.getAnalyticsManager().logEvent("game_action: create_game: random");
      WFFramework.getGameCenter().createGameAgainstRandomOpponent(mCreateGameRandomOpponentCallback);
      Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_RANDOM);
   }

   @Override
   public void onFacebookFriendsClick(CreateGameView view) {
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_FB_START);

      // No progress dialog is shown here. Depending on network and session state,
      // startFacebookContactsActivity either starts a login, opens the friend list or warns that
      // there is no network.
      startFacebookContactsActivity();
      Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_FACEBOOK);
   }

   @Override
   public void onUserNameClick(CreateGameView view) {
      // Without a listener this does nothing at all, not even the metrics or the sound. The chosen
      // user comes back later through onSearchUserResult.
      if (getFragmentListener() != null) {
         WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
         WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_USERNAME_START);

         getFragmentListener().showUserSearch(this);
         Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_USERNAME);
      }
   }

   @Override
   public void onContactListClick(CreateGameView view) {
      // Follows the same rule as the user-name path: metrics, navigation and sound all depend on a
      // listener being attached.
      if (getFragmentListener() != null) {
         WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
         WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_CONTACT_START);
         getFragmentListener().showContactList(this);
         Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_CONTACT);
      }
   }

   @Override
   public void onPassAndPlayClick(CreateGameView view) {
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_START);
      WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_NEW_GAME_PNP_START);

      // Pass-and-play creation plays no sound, unlike the random-opponent path.
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                                                 DialogId.CreateGamesFragment_CreateGame.ordinal(),
                                                                 getSafeString(R.string.txt_creating_game)));
      Toybox.getAnalyticsManager().logEvent("game_action: create_game: pnp");
      WFFramework.getGameCenter().createPassAndPlayGame(mCreateGamePassAndPlayCallback);
   }

   /**
    * With no active network, only an okay dialog naming the application appears. With a network
    * but no valid session, the user is sent to log in through the listener with
    * mFacebookLoginListener; eligible users are also tagged for incentivized tracking under
    * fb_incent_gamecreate. With a valid session, the friend list opens directly.
    */
   private void startFacebookContactsActivity() {
      if (CurrentDevice.hasActiveNetwork(getContext())) {
         if (!Toybox.getFacebookManager().isSessionValid()) {
            if (WFFramework.getIncentivizedFacebookManager().isUserEligibleForIncentivizedFacebookConnectReward()) {
               WFFramework.getIncentivizedFacebookManager().setPendingFacebookLoginZTrackingKingdom("fb_incent_gamecreate");
               Toybox.getAnalyticsManager().ztCount("flows", "fb_incent_gamecreate", "click", null, null, null, null);
            } else {
               Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "create_game_screen","login_started", null, "1", null);
            }

            if (getFragmentListener() != null) {
               getFragmentListener().showFacebook(this, mFacebookLoginListener);
            }
         }else {
            if (getFragmentListener() != null) {
               getFragmentListener().showFacebookContactList(this);
            }
         }
      } else {
         showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                                                                DialogId.CreateGamesFragment_NoNetwork.ordinal(),
                                                                getSafeString(R.string.txt_network_required_title),
                                                                getSafeString(R.string.txt_network_required_message, WFApplication.getApplicationFullName(getContext()))));
      }
   }

   @Override
   public boolean isContactListEnabled() {
      // This getter and the four after it read the current mConfiguration. getConfiguration
      // reloads that field from the arguments each time it is called.
      return mConfiguration.contactListEnabled;
   }

   @Override
   public boolean isFacebookFriendsEnabled() {
      return mConfiguration.facebookFriendsEnabled;
   }

   @Override
   public boolean isPassAndPlayEnabled() {
      return mConfiguration.passAndPlayEnabled;
   }

   @Override
   public boolean isRandomOpponentEnabled() {
      return mConfiguration.randomOpponentEnabled;
   }

   @Override
   public boolean isUserNameEnabled() {
      return mConfiguration.userNameEnabled;
   }
   
   /**
    * Every error dialog from this screen uses the same Error id.
    */
   private void showErrorMessage(String title, String text) {
      showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
                                                             DialogId.CreateGamesFragment_Error.ordinal(),
                                                             title,
                                                             text));
   }

   /**
    * Only stores the result; handleSearchUserResult acts on it at the next onResume.
    */
   public void onSearchUserResult(int resultCode, long userId) {
      mSearchUserResult = true;
      mSearchUserResultCode = resultCode;
      mSearchUserUserId = userId;
   }

   /**
    * The flag is cleared first, so each stored result is handled only once. A result code other
    * than RESULT_OK is dropped without any message. With RESULT_OK, a negative user id such as -1
    * shows not-found, while 0 or more creates a game against that user.
    */
   private void handleSearchUserResult() {
      mSearchUserResult = false;

      if (mSearchUserResultCode == Activity.RESULT_OK) {
         if (mSearchUserUserId < 0) {
            showErrorMessage(getSafeString(R.string.txt_create_game_user_not_found), 
               getSafeString(R.string.txt_create_game_user_not_found_desc));
         } else {
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
                                                                       DialogId.CreateGamesFragment_CreateGame.ordinal(),
                                                                       getSafeString(R.string.txt_creating_game)));
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: user name");
            WFFramework.getGameCenter().createGameAgainstUser(mSearchUserUserId,
                                                              mCreateGameUserNameCallback,
                                                              WFGame.WFGameCreationType.UserName);
         }
      }
   }

   /**
    * Protected so that subclasses can close the screen in a different way. Without a listener
    * nothing happens.
    */
   protected void finishFragment() {
      if (getFragmentListener() != null) {
         getFragmentListener().onClose(this);
      }
   }

   /**
    * Stores the request code, result code and data exactly as received. handleFacebookResult
    * passes them on after the fragment resumes.
    */
   public void onFacebookResult(int requestCode, int resultCode, Intent data) {
      mFacebookResult = true;
      mFacebookResultCode = resultCode;
      mFacebookRequestCode = requestCode;
      mFacebookData = data;
   }

   /**
    * Public, so callers can handle the result immediately; that also clears the pending flag
    * before onResume could handle it a second time.
    */
   public void handleFacebookResult() {
      mFacebookResult = false;
      Toybox.getFacebookManager().authorizeCallback(mFacebookRequestCode, mFacebookResultCode, mFacebookData);
   }
   
   @Override
   public boolean isSuggestedFriendEnabled() {
      // True only when onCreateView found a suggested friend.
      return mSuggestedFriend != null;
   }
   
   @Override
   public WFSuggestedFriend getSuggestedFriend() {
      return mSuggestedFriend;
   }
   
   @Override
   public void onSuggestedFriendClick(CreateGameView view) {
      // Asks the user to confirm first. The game is created only from onPositiveButtonClicked
      // under the SuggestedFriend id.
      WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
            DialogId.CreateGamesFragment_SuggestedFriend.ordinal());
      builder.setTitle(getSafeString(R.string.txt_suggested_friend_title));
      builder.setMessage(GameListUtils.getSuggestedFriendDialogMessage(getContext(), mSuggestedFriend));
      builder.setNegativeButton(getSafeString(R.string.txt_suggested_friend_no));
      builder.setPositiveButton(getSafeString(R.string.txt_suggested_friend_yes));
      WFNewAlertDialogFragment dialogFragment = builder.create();
      showDialog(dialogFragment);
   }
   
   @Override
   public void onPositiveButtonClicked(int dialogId, String text) {
      // Dispatches on the dialog id. Ids this screen does not handle, such as MergeSuccess and the
      // error and no-network dialogs, go to the superclass.
      if (dialogId == DialogId.CreateGamesFragment_SuggestedFriend.ordinal()) {
         showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
            DialogId.CreateGamesFragment_CreateGame.ordinal(), getSafeString(R.string.txt_creating_game)));
         // Creates the game against the suggested friend's Facebook id and passes true as the last
         // argument.
         WFFramework.getGameCenter().createGameAgainstFacebookFriend(mSuggestedFriend.getUser().getFacebookId(),
            mCreateGameSuggestedFriendCallback, true);
      } else if (dialogId == DialogId.CreateGamesFragment_MergeConfirm.ordinal()) {
         showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
               DialogId.CreateGamesFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
         // After the user confirms the merge, mergeAccount is called with only the Facebook token.
         // On success, blockForMerge follows under a Merging progress dialog; an error logs out
         // and shows the server message.
         WFFramework.getUserCenter().mergeAccount(null, null, Toybox.getFacebookManager().getAccessToken(), 
               new WFCallback<Boolean>() {
            
            @Override
            public void onError(WFAppModelErrorCode errorType, String detailedErrorString) {
               removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
               logoutOfFacebookOnMergeError(getSafeString(R.string.error_code_unexpected_server_failure), detailedErrorString);
            }
            
            @Override
            public void onComplete(Boolean res) {
               CreateGameFragment.this.removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
               CreateGameFragment.this.showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(
                     CreateGameFragment.this.getContext(),
                     DialogId.CreateGamesFragment_Merging.ordinal(),
                     CreateGameFragment.this.getSafeString(R.string.txt_merging_accounts)));
               WFFramework.getUserCenter().blockForMerge(
                     new WFCallback<WFUser>() {
                        
                        @Override
                        public void onError(WFAppModelErrorCode errorType, String detailedErrorString) {
                           removeDialog(DialogId.CreateGamesFragment_Merging.ordinal());
                           // A timeout shows the merge failure dialog, whose OK button then logs
                           // out. Any other error logs out straight away and shows the server
                           // message.
                           if (errorType == WFAppModelErrorCode.MergingAccountsTimedOut) {
                              showMergeFailureDialog();
                           } else {
                              logoutOfFacebookOnMergeError(getSafeString(R.string.error_code_unexpected_server_failure), detailedErrorString);
                           }
                        }
                        
                        @Override
                        public void onComplete(WFUser res) {
                           removeDialog(DialogId.CreateGamesFragment_Merging.ordinal());
                           // The success dialog uses the MergeSuccess id, which this class does
                           // not handle, so its button press goes to the superclass.
                           WFNewAlertDialogFragment.Builder builderMergeSuccess = new WFNewAlertDialogFragment.Builder(getContext(),
                                 DialogId.CreateGamesFragment_MergeSuccess.ordinal());
                           builderMergeSuccess.setTitle(getSafeString(R.string.txt_merge_success_title));
                           builderMergeSuccess.setMessage(getSafeString(R.string.txt_merge_success_msg));
                           builderMergeSuccess.setPositiveButton(R.string.btn_ok);
                           WFNewAlertDialogFragment dialogFragment = builderMergeSuccess.create();
                           showDialog(dialogFragment);
                        }
                     });
            }
         });
      } else if (dialogId == DialogId.CreateGamesFragment_MergeRequest.ordinal()) {
         showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
               DialogId.CreateGamesFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
         // The merge preview returns the accounts involved. An error logs out and shows the
         // message under the txt_oops title.
         WFFramework.getUserCenter().previewAccountMerge(null, null, Toybox.getFacebookManager().getAccessToken(), new WFCallback<List<WFUser>>() {
            @Override
            public void onError(WFAppModelErrorCode errorType, String detailedErrorString) {
               removeDialog(DialogId.CreateGamesFragment_Progress.ordinal());
               logoutOfFacebookOnMergeError(getSafeString(R.string.txt_oops), detailedErrorString);
            }
            
            @Override
            public void onComplete(List<WFUser> res) {
               removeDialog(DialogId.CreateGamesFragment_Progress.ordinal()); 
               // Fewer than two accounts shows the merge failure dialog. Otherwise the first two
               // fill the format in the order email, name, email, name, and any extra entries are
               // ignored.
               if (res.size() < 2) {
                  showMergeFailureDialog();
               } else {
                  mMergeConfirmMessage = String.format(
                        getSafeString(R.string.txt_merge_confirmation_text),
                        res.get(0).getEmailAddress(),
                        res.get(0).getName(),
                        res.get(1).getEmailAddress(),
                        res.get(1).getName());
                  WFNewAlertDialogFragment.Builder builderMergeConfirm = new WFNewAlertDialogFragment.Builder(getContext(),
                        DialogId.CreateGamesFragment_MergeConfirm.ordinal());
                  builderMergeConfirm.setTitle(getSafeString(R.string.txt_confirm_merge));
                  builderMergeConfirm.setMessage(mMergeConfirmMessage);
                  builderMergeConfirm.setNegativeButton(getSafeString(R.string.txt_no));
                  builderMergeConfirm.setPositiveButton(getSafeString(R.string.txt_yes));
                  WFNewAlertDialogFragment dialogFragment = builderMergeConfirm.create();
                  showDialog(dialogFragment);
               }
            }
         });
      } else if (dialogId == DialogId.CreateGamesFragment_MergeFailure.ordinal()) {
         // Acknowledging a merge failure logs out of Facebook without showing any error text.
         logoutOfFacebookOnMergeError(null, null);
      } else {
         super.onPositiveButtonClicked(dialogId, text);
      }
   }

   @Override
   public void onNegativeButtonClicked(int dialogId, String text) {
      // Declining the merge at either step, request or confirmation, logs out of Facebook without
      // showing an error.
      if (dialogId == DialogId.CreateGamesFragment_MergeConfirm.ordinal()) {
         logoutOfFacebookOnMergeError(null, null);
      } else if (dialogId == DialogId.CreateGamesFragment_MergeRequest.ordinal()) {
         logoutOfFacebookOnMergeError(null, null);
      } else {
         super.onNegativeButtonClicked(dialogId, text);
      }
   }

   @Override
   public CreateGamesConfiguration getConfiguration() {
      // Reads the arguments on every call and overwrites mConfiguration with the parceled copy
      // when one exists. After recreation, the value saved by setConfiguration therefore replaces
      // the defaults.
      Bundle arguments = getArguments();
      if (arguments != null && arguments.containsKey(ARGUMENT_CONFIGURATION)) {
         mConfiguration = (CreateGamesConfiguration) arguments.getParcelable(ARGUMENT_CONFIGURATION);
      }

      return mConfiguration;
   }
   
}
