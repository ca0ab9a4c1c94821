/*
 * Runs the login screen. A UserLoginView shows the choices, and this fragment acts as its data
 * source and delegate: taps start a GWF login with the entered email, a Facebook login, an account
 * registration, or a GWF sync that merges a Facebook account. Every login result goes through
 * mLoginCallback and every registration through mRegisterCallback. These log analytics, choose the
 * next dialog from the error code, and on success hand control to the host listener through
 * launchApp. Dialog buttons come back by dialog-id ordinal into onPositiveButtonClicked and
 * onNegativeButtonClicked. Results from the Facebook and GWF sync screens are only stored when
 * they arrive and are acted on at the next onResume.
 */
package com.meldelix.wfframework.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.toybox.utils.Base64;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.ValidationUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;
import com.meldelix.wfframework.ui.login.UserLoginView.LoginDisplayState;

import java.io.IOException;
import java.util.Map;

public class UserLoginFragment extends WFBaseFragment 
    implements UserLoginView.UserLoginViewDataSource,
               UserLoginView.UserLoginViewDelegate {
  private static final String LOG_TAG = UserLoginFragment.class.getName();

  /**
   * Key under which setConfiguration parcels the configuration into the fragment arguments and
   * getConfiguration reads it back.
   */
  private static final String ARGUMENT_CONFIGURATION = "configuration";
  /**
   * Set to true only in the Facebook onSuccess path. It decides which analytics counts,
   * install-tracker mapping and game mode mLoginCallback uses on success.
   */
  private boolean mIsFacebookLogin = false;
  /**
   * Stops onGwfConnect from starting a second login while one is pending. mLoginCallback clears it
   * in both outcomes, and onGwfConnect clears it when validation fails.
   */
  private boolean mIsLoggingIn;
  /**
   * True when the last GWF login went out without a password. showIncorrectPassword reads it to
   * choose between the password-required wording and the incorrect-password wording.
   */
  private boolean mUsingDefaultPassword = true;
  /**
   * Set once the user asks for help logging in. It changes only which success event mLoginCallback
   * logs.
   */
  private boolean mTroubleLoggingIn = false;
  /**
   * True only while a login started by handleGwfSyncResult is pending. mLoginCallback.onError
   * reads it to route errors to the sync-failure handling, then clears it.
   */
  private boolean mAttemptingGWFSync = false;
  protected UserLoginView mUserLoginView;
  /**
   * Copy of the view's current state, kept in step by updateUI. onBackPressed and
   * checkForLoggedInUser read it instead of asking the view.
   */
  private LoginDisplayState mDisplayState = LoginDisplayState.HideAll;
  /**
   * Chooses the label that getZTrackString attaches to login-finished counts. Each flow sets it
   * before its login or registration call.
   */
  private ZTrackLoginState mZTrackLoginState = ZTrackLoginState.NewAccount;
  /**
   * Read from the fragment arguments in onCreateView. checkForLoggedInUser shows the deauthorized
   * dialog once and then clears it.
   */
  private boolean mWasDeauthorized = false;

  /**
   * One-way latch for launchApp. It is only ever assigned true, so the host's launchApp runs at
   * most once per fragment instance.
   */
  private boolean mLaunchingApp = false;

  /**
   * Shared result handler for every loginUser and loginFacebookUser call in this fragment, whether
   * from the email form, the password dialog, Facebook, or a GWF sync.
   */
  private final WFCallback<WFUser> mLoginCallback = new WFCallback<WFUser>() {
    public void onComplete(final WFUser user) {
      // A null user counts as failure. Dialog-based Facebook auth is forced for the next attempt,
      // and the result goes through onError with the unexpected-failure text so the usual cleanup,
      // including removing the progress dialog, still runs.
      if (user == null) {
        Toybox.getFacebookManager().setForceDialogBasedAuth(true);
        onError(WFAppModelErrorCode.UnexpectedFailure, getSafeString(R.string.error_code_unexpected_failure));
      } else {
        // Associates analytics with the real user id, replacing the sessionRandomNegative() value
        // associated in onCreate.
        Toybox.getAnalyticsManager().ztAssociateWithUid(String
                .valueOf(user.getUserId()), "device_start",
                Toybox.getConfigManager().getSoftwareVersion(),
                Build.VERSION.RELEASE, Build.MODEL,
                CurrentDevice.getDeviceId(getContext()), false);

        // Clearing the latch here lets onGwfConnect start a new login if this screen stays
        // visible.
        mIsLoggingIn = false;

        if (mTroubleLoggingIn) {
          Toybox.getAnalyticsManager().logEvent("first_open: trouble_loggin_in_then_success");
        } else {
          Toybox.getAnalyticsManager().logEvent("first_open: login:success");
        }

        // Let the backend know what type of login happened.
        if (mIsFacebookLogin) {
          // Three counts are logged for a Facebook login, and only the middle one carries the
          // ZTrack label from getZTrackString.
          Toybox.getAnalyticsManager()
                  .ztCount("flows",
                          "login_screen", "fb_connect", "login_finished",
                          null, "1", null);
          Toybox.getAnalyticsManager()
                  .ztCount("flows", "fb_connect", "login_screen",
                          "login_finished", getZTrackString(), "1", null);
          Toybox.getAnalyticsManager()
                  .ztCount("flows", "fb_connect", "login_screen",
                          "login_finished", null, "1", null);
          InstallTracker installTracker = InstallTracker.getInstance(getContext());
          // Maps install tracking for this game id with network code "1" and the Facebook id. The
          // GWF branch below uses "22" and the server id instead.
          installTracker.networkMap(WFApplication.getApplication().getZTrackGameId() + "", "1", user.getFacebookId() + "");
          // self finish.
          GameModeManager.getInstance().finishMode("LoginFb");
        } else {
          Toybox.getAnalyticsManager()
                  .ztCount("flows", "login_screen", "gwf_login",
                          "login_finished", getZTrackString(), "1", null, true);

          InstallTracker installTracker = InstallTracker.getInstance(getContext());
          installTracker.networkMap(WFApplication.getApplication().getZTrackGameId() + "", "22", user.getServerId() + "");
          // self finish.
          GameModeManager.getInstance().finishMode("LoginGwf");
        }
        WFFramework.getPerformanceMetricManager().onEvent(getContext(),
            WFPerformanceEventMetricConstants.EVENT_USER_LOGIN_START);

        // launchApp checks mLaunchingApp, so a repeated success cannot launch the app twice. This
        // path does not remove the progress dialog itself.
        launchApp();
      }
    }

    public void onError(final WFAppModelErrorCode errorCode, final String
      errorMessage) {
      mIsLoggingIn = false;
      // Errors from a merge login started by handleGwfSyncResult are handled separately from
      // ordinary logins. The flag is cleared first so that the next attempt is treated as ordinary
      // unless a new sync sets it again.
      if (mAttemptingGWFSync) {
        mAttemptingGWFSync = false;
        // During a sync, UserNotFound means the GWF email has no account. The label returns to new
        // account and a sync-failed dialog is shown.
        if (errorCode == WFAppModelErrorCode.UserNotFound) {
          mZTrackLoginState = ZTrackLoginState.NewAccount;
          showGwfSyncFailed();
        } else if (errorCode == WFAppModelErrorCode.FacebookAlreadyAttached) {
          // The Facebook account is already tied to another user. The server message is shown
          // under the sync-failed title, and the screen returns to Options.
          mZTrackLoginState = ZTrackLoginState.NewAccount;
          showErrorMessage(getSafeString(R.string.txt_gwf_sync_failed_title), errorMessage);

          // Log out of FB if we're in a crazy state.
          if (Toybox.getFacebookManager().isSessionValid()) {
            // Options is restored only when the logout succeeds. If the logout fails, the display
            // is left as it is.
            WFFramework.getUserCenter().logoutFacebookUser(new
                    WFCallback<Void>() {
                      @Override
                      public void onError(WFAppModelErrorCode errorCode,
                                          String errorMessage) {
                        // Not much we can do.
                      }

                      @Override
                      public void onComplete(Void result) {
                        updateUI(LoginDisplayState.Options);
                      }
                    });
          } else {
            updateUI(LoginDisplayState.Options);
          }
        } else {
          // Any other sync error shows the server message as a toast and leaves the display state
          // unchanged.
          Toast.makeText(getContext(), errorMessage, Toast
            .LENGTH_LONG).show();
        }
      } else if (errorCode == WFAppModelErrorCode.UserNotFound) {
        // Outside a sync, an unknown email leads to choosing a username. That dialog's positive
        // button registers the account through mRegisterCallback.
        mZTrackLoginState = ZTrackLoginState.NewAccount;
        showNewUsernameEntry();
      } else if (errorCode == WFAppModelErrorCode.IncorrectPassword) {
        Toybox.getAnalyticsManager().logEvent("first_open: login:failure");
        // The dialog is built before the flag is cleared. The first failure after a passwordless
        // login therefore shows the password-required title with the email, and a repeat failure
        // shows the incorrect-password title and message.
        showIncorrectPassword();
        mUsingDefaultPassword = false;
      } else if (errorCode == WFAppModelErrorCode.UnactivatedAccount) {
        Toybox.getAnalyticsManager().logEvent("first_open: unactivated_account");
        showUnactivatedAccount();
      } else if (errorCode == WFAppModelErrorCode.PasswordNotSet) {
        // The OK button of this dialog returns through onPositiveButtonClicked, which opens
        // account support through showPasswordChange.
        WFNewAlertDialogFragment.Builder
            builder = new WFNewAlertDialogFragment.Builder(getContext(),
            WFFrameworkConstants.DialogId
                .UserLoginFragment_PasswordNotSet.ordinal());
        builder.setTitle(getSafeString(R.string.txt_password_not_set));
        builder.setMessage(getSafeString(R.string
            .txt_password_not_set_message));
        builder.setPositiveButton(getSafeString(R.string.btn_ok));
        WFNewAlertDialogFragment dialogFragment = builder.create();
        showDialog(dialogFragment);

      } else {
        Toybox.getAnalyticsManager().logEvent("first_open: login:failure");
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
      }

      // Every error path ends here, so the progress dialog is removed even when another dialog or
      // toast has just been shown.
      removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
    }
  };

  /**
   * Handles registerUser results from the username-taken, username-too-long and choose-username
   * dialogs. The progress dialog is removed first in both outcomes.
   */
  private final WFCallback<WFUser> mRegisterCallback = new WFCallback<WFUser>() {
    public void onComplete(final WFUser user) {
      removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());

      launchApp();
    }

    public void onError(final WFAppModelErrorCode errorCode, final String errorMessage) {
      removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());

      // The two known username errors reopen a text-input dialog whose positive button registers
      // again with the new input. Any other error shows the generic network-error toast instead of
      // the server message.
      if (errorCode == WFAppModelErrorCode.UsernameAlreadyExists) {
        Toybox.getAnalyticsManager().logEvent("first_open: username_in_use");
        showUsernameAlreadyExists();
      } else if (errorCode == WFAppModelErrorCode.UsernameTooLong) {
        Toybox.getAnalyticsManager().logEvent("first_open: username_is_too_long");
        showUsernameTooLong();
      } else {
        Toast.makeText(getContext(), R.string.txt_network_error_message,
            Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Given to the host in showFacebook. Each callback that touches the UI posts its work through
   * the view, so it runs on the UI thread.
   */
  private final FacebookLoginListener mFacebookLoginListener = new FacebookLoginListener() {
    public void onError() {
      // Failed with error
      handleFacebookLoginError();
      // Logs are sent only when the log manager holds at least one entry.
      if (Toybox.getLogManager().logCount() > 0) {
        WFFramework.getUtilityCenter().sendLogs();
      }
    }

    public void onInitialConnect() {
      mUserLoginView.post(new Runnable() {
        public void run() {
          // Uses the same Progress dialog id that onCancel, handleFacebookLoginError and
          // mLoginCallback.onError remove.
          final WFNewAlertDialogFragment progressDialog = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading));
          showDialog(progressDialog);
        }
      });
    }

    public void onSuccess() {
      // Logged in to Facebook; fetch the current FB user from the server.
      mUserLoginView.post(new Runnable() {
        public void run() {
          // Set before the server lookup so that a later mLoginCallback success logs Facebook
          // analytics rather than GWF ones.
          mIsFacebookLogin = true;

          WFFramework.getRemoteService().setFacebookAttached(true);
          // Asks the server whether this Facebook id already has an account before logging in with
          // the access token.
          WFFramework.getUserCenter().getFacebookUser(Toybox.getFacebookManager()
                  .getCurrentFacebookUser().getId(), new WFCallback<WFUser>() {
            @Override
            public void onError(final WFAppModelErrorCode errorCode, final String
                errorMessage) {
              if (errorCode == WFAppModelErrorCode.FacebookUserNotFound) {
                // This FB user doesn't exist on the server; offer to sync
                // with a GWF account.
                showGWFSync();
              } else {
                // Every error other than FacebookUserNotFound ends the Facebook attempt: a toast
                // is shown, the session is logged out if valid, and the screen returns to Options.
                handleFacebookLoginError();
              }
            }

            @Override
            public void onComplete(WFUser user) {
              // The FB user already exists on the server.
              mZTrackLoginState = ZTrackLoginState.ExistingAccount;

              WFFramework.getPerformanceMetricManager().onEvent(getContext(),
                  WFPerformanceEventMetricConstants.EVENT_USER_LOGIN_START);
              // The Facebook session is active and ready, login
              // the user.
              WFFramework.getUserCenter().loginFacebookUser(Toybox
                      .getFacebookManager().getAccessToken(),
                      mLoginCallback);
            }
          });
        }
      });
    }

    // Cancelling removes only the progress dialog. The display state and mIsFacebookLogin keep
    // their values.
    public void onCancel() {
      mUserLoginView.post(new Runnable() {
        public void run() {
          // Remove the progress dialog shown during the Facebook flow.
          removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
        }
      });

    }
  };

  /**
   * Callbacks the host uses to navigate. getFragmentListener casts the base listener to this type,
   * so a host that does not implement it causes a ClassCastException when the listener is read.
   */
  public static interface UserLoginFragmentListener extends
      WFBaseFragmentListener {

    void showWebsite(UserLoginFragment fragment);

    void showUserAccountSupport(UserLoginFragment fragment);

    void showSupport(UserLoginFragment fragment);

    /**
     * Reached only through launchApp, which calls it at most once per fragment instance.
     */
    void launchApp(UserLoginFragment fragment);

    /**
     * The host starts Facebook auth and reports through the given listener. Activity results must
     * be passed back via onFacebookResult.
     */
    void showFacebook(UserLoginFragment fragment, FacebookLoginListener
        facebookLoginListener);

    /**
     * The host is expected to return the sync outcome through onGwfSyncResult.
     */
    void showGwfSync(UserLoginFragment fragment);

    void onClose(UserLoginFragment fragment);
  }

  /**
   * Pending GWF sync outcome. onGwfSyncResult stores it, and on the next onResume
   * handleGwfSyncResult consumes it once.
   */
  private boolean mGwfSyncResult = false;
  private int mGwfSyncResultCode = Activity.RESULT_OK;
  private String mGwfSyncEmail = null;
  private String mGwfSyncPassword = null;

  /**
   * Pending Facebook activity result. onFacebookResult stores it, and on onResume
   * handleFacebookResult replays it. When both kinds of result are pending, this one is handled
   * first.
   */
  private boolean mFacebookResult = false;
  private int mFacebookResultCode = Activity.RESULT_OK;
  private int mFacebookRequestCode = -1;
  private Intent mFacebookData = null;

  /**
   * Default configuration, used when no configuration has been set through the arguments.
   */
  private UserLoginConfiguration mConfiguration = new UserLoginConfiguration();

  /**
   * Must run before the fragment is created, otherwise it throws IllegalStateException. The whole
   * arguments bundle is replaced, so any arguments set earlier are dropped.
   */
  public void setConfiguration(UserLoginConfiguration configuration) {
    if (isCreated()) {
      throw new IllegalStateException("You must set the configuration " +
          "before the Fragment is created.");
    }
    mConfiguration = configuration;
    Bundle arguments = new Bundle();
    arguments.putParcelable(ARGUMENT_CONFIGURATION, mConfiguration);
    setArguments(arguments);
  }

  public UserLoginConfiguration getConfiguration() {
    Bundle arguments = getArguments();
    // The parceled copy in the arguments takes precedence over the field. After the fragment is
    // recreated, the restored configuration replaces the default; with no arguments, the default
    // is returned.
    if (arguments != null && arguments.containsKey(ARGUMENT_CONFIGURATION)) {
      mConfiguration = (UserLoginConfiguration) arguments.getParcelable
          (ARGUMENT_CONFIGURATION);
    }
    return mConfiguration;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // No user id exists yet, so analytics is associated with the sessionRandomNegative() value. A
    // successful login later associates the real user id.
    Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(Toybox.getAnalyticsManager().sessionRandomNegative()),
            "device_login",
            Toybox.getConfigManager().getSoftwareVersion(),
            Build.VERSION.RELEASE, Build.MODEL,
            CurrentDevice.getDeviceId(getContext()), false);

    // fetchConfig checks shouldFetchConfig again and also requires a server config URL before it
    // shows a progress dialog.
    if (WFAppConfig.shouldFetchConfig()) {fetchConfig();}

  }

  public int getLayout() {
    return R.layout.user_login_fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(this.getLayout(), container, false);

    // Gather any arguments passed to the fragment.
    if (getArguments() != null) {
      // A missing key yields false, so a deauthorized notice appears only when the host passed the
      // flag.
      mWasDeauthorized = getArguments().getBoolean(UserLoginActivity.IntentKey.UserDeauthorized.name(), false);
    }

    // Create the user login view
    mUserLoginView = (UserLoginView) v.findViewById(R.id.user_login_view);
    // The data source and delegate must be set before populateData, which calls back into this
    // fragment.
    mUserLoginView.setDataSource(this);
    mUserLoginView.setDelegate(this);
    mUserLoginView.populateData();

    // Starts in Options. onResume may switch to HideAll while an upgrade runs.
    updateUI(LoginDisplayState.Options);

    // View.post queues the profiler stop on the UI thread, so it runs after the current creation
    // work has finished.
    mUserLoginView.post(new Runnable() {
      @Override
      public void run() {
        Toybox.getProfiler().stopProfileAndPrint("application_loaded");
      }
    });

    Activity activity = getActivity();
    // The splash is shown, and the application is marked as having shown it, only when the
    // fragment is attached to an activity.
    if(activity != null) {
      performSplashScreen();
      ((WFApplication)activity.getApplication()).setShownSplash(true);
    }
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Priority on each resume: a stored Facebook result, then a stored sync result, then an
    // upgrade, and only then the check for a saved user. Only one of these runs per resume.
    if (!isUpgradeInProgress()) {
      if (mFacebookResult) {
        handleFacebookResult();
      } else if (mGwfSyncResult) {
        handleGwfSyncResult();
      } else {
        if (isUpgradeRequired()) {
          updateUI(UserLoginView.LoginDisplayState.HideAll);

          // Hides all options, then shows the upgrading dialog and starts doUpgrade 100 ms later
          // on the view's queue.
          mUserLoginView.postDelayed(new Runnable() {
            @Override
            public void run() {
              showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Upgrading.ordinal(), getSafeString(R.string.txt_upgrading)));
              // The default doUpgrade calls finishUpgrade at once, which removes the dialog. An
              // override must call finishUpgrade itself to dismiss it.
              doUpgrade();
            }
          }, 100l);
        } else {
          checkForLoggedInUser();
        }
      }
    }
  }

  private void performSplashScreen() {
    mUserLoginView.showSplash();
  }

  private void showNoNetworkDialog() {
    // The button roles do not match their labels. The negative button reads retry and re-runs
    // checkForLoggedInUser; the positive button reads close and finishes the fragment.
    final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_NoNetwork.ordinal());
    builder.setTitle(getSafeString(R.string.txt_network_required_title));
    String message = getSafeString(R.string.txt_network_required_message);
    // The message text is a format string filled with the application's full name.
    builder.setMessage(String.format(message, WFApplication.getApplicationFullName(getContext())));
    builder.setNegativeButton(getSafeString(R.string.btn_retry));
    builder.setPositiveButton(getSafeString(R.string.btn_close));
    WFNewAlertDialogFragment dialogFragment = builder.create();
    showDialog(dialogFragment);
  }

  @Override
  public boolean onBackPressed() {
    boolean result = false;

    // Back from the GWF form returns to Options and consumes the event. Every other state,
    // including ZAuthLogin, defers to the base class.
    if (mDisplayState == UserLoginView.LoginDisplayState.GwfLogin) {
      updateUI(UserLoginView.LoginDisplayState.Options);
      result = true;
    } else {
      result = super.onBackPressed();
    }

    return result;
  }

  @Override
  protected UserLoginFragmentListener getFragmentListener() {
    return (UserLoginFragmentListener) super.getFragmentListener();
  }

  /**
   * Overridable hooks. Here no upgrade is ever in progress, and an upgrade finishes immediately.
   */
  protected boolean isUpgradeRequired() {
    return WFApplication.isUpgradeRequired(getContext());
  }

  protected boolean isUpgradeInProgress() {
    return false;
  }

  protected void doUpgrade() {
    finishUpgrade();
  }

  protected void finishUpgrade() {
    removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Upgrading.ordinal());
  }

  /**
   * Order of checks: a saved user launches straight away; no active network shows the retry
   * dialog; otherwise the options appear, followed by any deauthorized notice.
   */
  protected void checkForLoggedInUser() {
    if (WFFramework.getUserCenter().hasCurrentUser()) {
      launchApp();
    } else if (!CurrentDevice.hasActiveNetwork(getContext())) {
      mUserLoginView.postDelayed(new Runnable() {
        @Override
        public void run() {
          showNoNetworkDialog();
        }
      }, 100l);
    } else {
      // Switches only from HideAll, so a form the user already opened, such as GwfLogin, stays
      // visible.
      if (mDisplayState == UserLoginView.LoginDisplayState.HideAll) {
        updateUI(UserLoginView.LoginDisplayState.Options);
      }

      if (mWasDeauthorized) {
        mUserLoginView.postDelayed(new Runnable() {
          @Override
          public void run() {
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Deauthorized.ordinal(), getSafeString(R.string.txt_user_deauthorized_title), getSafeString(R.string.txt_user_deauthorized_message)));
          }
        }, 100l);
        mWasDeauthorized = false;
      }
    }
  }

  /**
   * Checks only the email. An invalid address shows a toast and returns false, and onGwfConnect
   * then aborts.
   */
  protected boolean validateAccountCreationInformation() {
    boolean result = true;
    final String email = mUserLoginView.getGWFEmailAddress();

    if (!ValidationUtils.isValidEmailAddress(email)) {
      Toast.makeText(getContext(), R.string.txt_bad_email,
          Toast.LENGTH_LONG).show();
      result = false;
    }

    return result;
  }

  /**
   * UserLoginViewDelegate
   */

  @Override
  public void onGwfCancel(UserLoginView userLoginView) {
    updateUI(UserLoginView.LoginDisplayState.Options);
  }

  @Override
  public void onGwfConnect(UserLoginView userLoginView) {
    // Ignores repeated taps while a login is pending.
    if (mIsLoggingIn) {
      return;
    }

    mIsLoggingIn = true;

    if (!validateAccountCreationInformation()) {
      mIsLoggingIn = false;
      return;
    }

    final WFNewAlertDialogFragment progressDialog = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading));
    showDialog(progressDialog);

    final String emailAddress = mUserLoginView.getGWFEmailAddress();
    String password = null;
    // getGWFStoredUserAuth returns null in this class, so password stays null unless a subclass
    // supplies a stored value.
    final String storedGWFUserAuth = getGWFStoredUserAuth();
    if (storedGWFUserAuth != null) {
      String decodedUserAuth = null;
      try {
        decodedUserAuth = new String(Base64.decode(storedGWFUserAuth));
      } catch (IOException e) {
        // We caught an IO error decoding this value.
      }

      if (decodedUserAuth == null) {
        password = null;
      } else {
        decodedUserAuth = decodedUserAuth.replace(emailAddress, "");
        if (decodedUserAuth.startsWith(":")) {
          password = decodedUserAuth.replaceFirst(":", "");
        } else {
          password = null;
        }
      }
    }
    if (password == null) {
      // With no password, the single-argument loginUser is used. If that fails with
      // IncorrectPassword, the password-required dialog appears.
      mUsingDefaultPassword = true;
      WFFramework.getUserCenter().loginUser(emailAddress, mLoginCallback);
    } else {
      mUsingDefaultPassword = false;
      WFFramework.getUserCenter().loginUser(emailAddress, password, mLoginCallback);
    }
  }

  /**
   * ZAuth connect does nothing in this class.
   */
  @Override
  public void onZAuthConnect(UserLoginView userLoginView) {
  }

  @Override
  public void onZAuthCancel(UserLoginView userLoginView) {
    updateUI(UserLoginView.LoginDisplayState.Options);
  }

  @Override
  public void onSupport(UserLoginView userLoginView) {
    Toybox.getAnalyticsManager().logEvent("first_open: help");
    showSupport();
  }
  @Override
  public void onTroubleLoggingIn(UserLoginView userLoginView) {
    Toybox.getAnalyticsManager().logEvent("first_open: trouble_loggin_in");
    // The trouble_button count is logged before the flag is set, and the flag is then read on the
    // next login success.
    Toybox.getAnalyticsManager().ztCount("flows", "login_screen", "trouble_button", null, null, "1", null);
    mTroubleLoggingIn = true;
    showTroubleLoggingIn();
  }

  @Override
  public void onLogoButton(UserLoginView userLoginView) {
    Toybox.getAnalyticsManager().logEvent("game_action: tapped_logo");
    showWebsite();
  }

  @Override
  public void onFacebookSelect(UserLoginView userLoginView) {
    // Both start counts are logged before the listener check, so they are recorded even when no
    // host listener is attached.
    Toybox.getAnalyticsManager().ztCount("flows", "fb_connect", "login_screen",
            "login_started", null, "1", null, true);
    Toybox.getAnalyticsManager().ztCount("flows", "login_screen", "fb_connect",
            "login_started", null, "1", null, true);

    if (getFragmentListener() != null) {
      getFragmentListener().showFacebook(this, mFacebookLoginListener);
    }
  }

  @Override
  public void onGWFSelect(UserLoginView userLoginView) {
    // Labels the later login-finished count as an existing account. Registration paths reset it to
    // new account.
    mZTrackLoginState = ZTrackLoginState.ExistingAccount;
    Toybox.getAnalyticsManager().ztCount("flows", "login_screen", "gwf_login",
            "login_started", null, "1", null, true);

    updateUI(UserLoginView.LoginDisplayState.GwfLogin);
  }

  @Override
  public void onZAuthSelect(UserLoginView userLoginView) {
    mZTrackLoginState = ZTrackLoginState.ExistingAccount;
    // ZAuth selection logs the same gwf_login start count as GWF selection, but opens the
    // ZAuthLogin state.
    Toybox.getAnalyticsManager().ztCount("flows", "login_screen", "gwf_login",
            "login_started", null, "1", null, true);

    updateUI(UserLoginView.LoginDisplayState.ZAuthLogin);
  }

  private void fetchConfig() {
    String serverConfigUrl = WFApplication.getServerConfigUrl(getContext());
    // Both the completion and the error callback only remove the progress dialog, so the fetched
    // map is not used here.
    if (serverConfigUrl != null && WFAppConfig.shouldFetchConfig()) {
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));

      WFFramework.getUtilityCenter().fetchConfig(new WFCallback<Map<String, Object>>() {
        private void finish() {
          removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
        }

        public void onComplete(final Map<String, Object> result) {
          finish();
        }

        public void onError(final WFAppModelErrorCode errorCode, final String errorMessage) {
          finish();
        }
      });
    }
  }

  /**
   * Shared cleanup for a failed Facebook attempt. Every branch ends by removing the progress
   * dialog and showing Options, on the UI thread.
   */
  private void handleFacebookLoginError() {
    mUserLoginView.post(new Runnable() {
      public void run() {
        Toast.makeText(getContext(), getSafeString(R.string.txt_network_error_message), Toast.LENGTH_SHORT).show();
      }
    });

    if (Toybox.getFacebookManager().isSessionValid()) {
      // Logs out of Facebook first when a session is valid. Both outcomes of the logout lead to
      // the same cleanup.
      WFFramework.getUserCenter().logoutFacebookUser(new WFCallback<Void>() {
        public void onComplete(final Void result) {
          mUserLoginView.post(new Runnable() {
            public void run() {
              removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
              updateUI(UserLoginView.LoginDisplayState.Options);
            }
          });
        }

        public void onError(final WFAppModelErrorCode errorCode, final String errorMessage) {
          mUserLoginView.post(new Runnable() {
            public void run() {
              removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
              updateUI(UserLoginView.LoginDisplayState.Options);
            }
          });
        }
      });
    } else {
      mUserLoginView.post(new Runnable() {
        public void run() {
          removeDialog(WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal());
          updateUI(UserLoginView.LoginDisplayState.Options);
        }
      });
    }
  }

  /**
   * All state changes should go through here so that mDisplayState stays equal to what the view
   * shows.
   */
  private void updateUI(final UserLoginView.LoginDisplayState displayState) {
    mUserLoginView.updateUI(displayState);
    mDisplayState = displayState;
  }

  /**
   * Maps the login state to the label attached to login-finished counts. The default branch, which
   * returns null, is not reached with the three current constants.
   */
  private String getZTrackString() {
    String ztrackString = null;
    switch (mZTrackLoginState) {
      case ExistingAccount:
        ztrackString = "existing_account";
        break;
      case NewAccount:
        ztrackString = "new_account";
        break;
      case MergingAccount:
        ztrackString = "merged_account";
        break;
      default:
        break;
    }

    return ztrackString;
  }

  private void launchApp() {
    // Guard against launching the app more than once.
    if (!mLaunchingApp) {
      // The game-list profile starts only on the first launch, because the latch blocks later
      // calls.
      Toybox.getProfiler().startProfile("game_list_loaded");
      mLaunchingApp = true;
      if (getFragmentListener() != null) {
        getFragmentListener().launchApp(this);
      }
    }
  }

  /**
   * Password change and trouble logging in both open account support through the same listener
   * call.
   */
  private void showPasswordChange() {
    if (getFragmentListener() != null) {
      getFragmentListener().showUserAccountSupport(this);
    }
  }

  private void showSupport() {
    if (getFragmentListener() != null) {
      getFragmentListener().showSupport(this);
    }
  }

  private void showTroubleLoggingIn() {
    if (getFragmentListener() != null) {
      getFragmentListener().showUserAccountSupport(this);
    }
  }

  private void showWebsite() {
    if (getFragmentListener() != null) {
      getFragmentListener().showWebsite(this);
    }
  }

  /**
   * Text-input dialog. Its positive button re-registers in onPositiveButtonClicked using the typed
   * text.
   */
  private void showUsernameAlreadyExists() {
    final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_UsernameTaken.ordinal());
    builder.setTitle(getSafeString(R.string.txt_username_taken_title));
    builder.setMessage(getSafeString(R.string.txt_username_taken_message));
    builder.setTextInputEnabled(true);
    builder.setNegativeButton(getSafeString(R.string.btn_cancel));
    builder.setPositiveButton(getSafeString(R.string.btn_ok));
    WFNewAlertDialogFragment dialogFragment = builder.create();
    showDialog(dialogFragment);
  }

  private void showNewUsernameEntry() {
    final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_ChooseUsername.ordinal());
    builder.setTitle(getSafeString(R.string.txt_choose_username_title));
    builder.setMessage(getSafeString(R.string.txt_choose_username_message));
    builder.setNegativeButton(getSafeString(R.string.btn_cancel));
    builder.setPositiveButton(R.string.txt_yes);
    builder.setCancelable(true);
    builder.setTextInputEnabled(true);
    // The username input length is capped by the username_length_max integer resource.
    builder.setEditTextMaxLength(getContext().getResources().getInteger(R.integer.username_length_max));
    WFNewAlertDialogFragment invitationDialogFragment = builder.create();
    showDialog(invitationDialogFragment);
  }

  private void showGwfSyncFailed() {
    showErrorMessage(getSafeString(R.string.txt_gwf_sync_failed_title), getSafeString(R.string.txt_gwf_sync_failed_message));
  }

  private void showIncorrectPassword() {
    final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Password.ordinal());
    // The password-required title and the incorrect-password message are both formatted with the
    // email currently in the view. The first-time wording has no message.
    final String title = mUsingDefaultPassword ? getSafeString(R.string.txt_password_required_title, mUserLoginView.getGWFEmailAddress()) : getSafeString(R.string.txt_incorrect_password_title);
    builder.setTitle(title);
    builder.setMessage(mUsingDefaultPassword ? null : getSafeString(R.string.txt_incorrect_password_message, mUserLoginView.getGWFEmailAddress()));
    builder.setTextInputEnabled(true);
    // Input type combines the text class with the password variation, which masks the typed
    // characters.
    builder.setEditTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    builder.setNegativeButton(getSafeString(R.string.btn_cancel));
    builder.setPositiveButton(getSafeString(R.string.btn_ok));
    WFNewAlertDialogFragment dialogFragment = builder.create();
    showDialog(dialogFragment);
  }

  private void showUnactivatedAccount() {
    showErrorMessage(getSafeString(R.string.txt_unactivated_account), getSafeString(R.string.error_code_unactivated_account));
  }

  private void showUsernameTooLong() {
    // Same layout as the username-taken dialog. Only the dialog id and the texts differ.
    final WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_UsernameTooLong.ordinal());
    builder.setTitle(getSafeString(R.string.txt_username_too_long_title));
    builder.setMessage(getSafeString(R.string.txt_username_too_long_message));
    builder.setTextInputEnabled(true);
    builder.setNegativeButton(getSafeString(R.string.btn_cancel));
    builder.setPositiveButton(getSafeString(R.string.btn_ok));
    WFNewAlertDialogFragment dialogFragment = builder.create();
    showDialog(dialogFragment);
  }

  /**
   * Dispatches on the dialog-id ordinal, which must match the id used when the dialog was created.
   * Unmatched ids go to the base class.
   */
  public void onPositiveButtonClicked(final int dialogId, final String input) {
    if(dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_UsernameTooLong.ordinal()) {
      mZTrackLoginState = ZTrackLoginState.NewAccount;

      // The three username dialogs all register with the email from the view and the typed text,
      // and they mark the account as new.
      final String emailAddress = mUserLoginView.getGWFEmailAddress();
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
      WFFramework.getUserCenter().registerUser(emailAddress, input,
          mRegisterCallback);
    } else if(dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_Password.ordinal()) {
      final String emailAddress = mUserLoginView.getGWFEmailAddress();
      // Blank or whitespace-only input is treated as a failed login without contacting the server.
      // The password dialog is shown again in its incorrect-password wording.
      if (input == null || input.trim().length() == 0) {
        Toybox.getAnalyticsManager().logEvent("first_open: login:failure");

        mUsingDefaultPassword = false;

        mUserLoginView.post(new Runnable() {
          @Override
          public void run() {
            showIncorrectPassword();
          }
        });
      } else {
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
        // This login does not set mIsLoggingIn, unlike onGwfConnect.
        WFFramework.getUserCenter().loginUser(emailAddress, input, mLoginCallback);
      }
    } else if (dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_ChooseUsername.ordinal()) {
      mZTrackLoginState = ZTrackLoginState.NewAccount;

      final String emailAddress = mUserLoginView.getGWFEmailAddress();
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
      WFFramework.getUserCenter().registerUser(emailAddress, input, mRegisterCallback);
    } else if(dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_UsernameTaken.ordinal()) {
      mZTrackLoginState = ZTrackLoginState.NewAccount;
      final String emailAddress = mUserLoginView.getGWFEmailAddress();
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
      WFFramework.getUserCenter().registerUser(emailAddress, input,
          mRegisterCallback);
    } else if (dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_PasswordNotSet.ordinal()) {
      showPasswordChange();
    } else if (dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_FacebookAuthMethod.ordinal()) {
      // Positive forces dialog-based Facebook auth and negative turns it off. Both then start the
      // Facebook flow again.
      Toybox.getFacebookManager().setForceDialogBasedAuth(true);
      getFragmentListener().showFacebook(this, mFacebookLoginListener);
    } else if(dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_NoNetwork.ordinal()) {
      // Positive on the no-network dialog is the close button, so it ends the fragment through the
      // host.
      finishFragment();
    } else {
      super.onPositiveButtonClicked(dialogId, input);
    }
  }

  public void onNegativeButtonClicked(final int dialogId, final String input) {
    if (dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_FacebookAuthMethod.ordinal()) {
      Toybox.getFacebookManager().setForceDialogBasedAuth(false);
      getFragmentListener().showFacebook(this, mFacebookLoginListener);
    } else if(dialogId == WFFrameworkConstants.DialogId.UserLoginFragment_NoNetwork.ordinal()) {
      // Negative on the no-network dialog is retry, which runs the same checks as onResume and can
      // show the dialog again.
      checkForLoggedInUser();
    } else {
      super.onNegativeButtonClicked(dialogId, input);
    }
  }

  private void showGWFSync() {
    if (getFragmentListener() != null) {
      getFragmentListener().showGwfSync(this);
    }
  }

  private void showErrorMessage(String title, String text) {
    // Uses the Error dialog id, which onPositiveButtonClicked does not match, so its button goes
    // to the base class.
    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
        WFFrameworkConstants.DialogId.UserLoginFragment_Error.ordinal(), title, text));
  }

  /**
   * Only stores the outcome. The sync is handled at the next onResume so that dialogs are shown
   * while the fragment is resumed.
   */
  public void onGwfSyncResult(int resultCode, String email, String password) {
    mGwfSyncResult = true;
    mGwfSyncResultCode = resultCode;
    mGwfSyncEmail = email;
    mGwfSyncPassword = password;
  }

  /**
   * The flag is cleared first so that each stored result is handled only once.
   */
  private void handleGwfSyncResult() {
    mGwfSyncResult = false;

    if (mGwfSyncResultCode == Activity.RESULT_CANCELED) {
      // Log in with FB if the session is still valid
      if (Toybox.getFacebookManager().isSessionValid()) {
        showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
        WFFramework.getUserCenter().loginFacebookUser(Toybox
                .getFacebookManager().getAccessToken(),
                mLoginCallback);
      } else {
        Toybox.getFacebookManager().clearSession(getContext().getApplicationContext());
        updateUI(LoginDisplayState.Options);
      }
    } else if (mGwfSyncResultCode == Activity.RESULT_OK) {
      // Login to GWF as part of an account merge.
      mZTrackLoginState = ZTrackLoginState.MergingAccount;
      showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), WFFrameworkConstants.DialogId.UserLoginFragment_Progress.ordinal(), getSafeString(R.string.txt_loading)));
      mAttemptingGWFSync = true;

      // A null or empty password uses the single-argument login, as onGwfConnect does without a
      // stored password.
      if(mGwfSyncPassword == null || mGwfSyncPassword.length() == 0) {
        WFFramework.getUserCenter().loginUser(mGwfSyncEmail, mLoginCallback);
      } else {
        WFFramework.getUserCenter().loginUser(mGwfSyncEmail, mGwfSyncPassword, mLoginCallback);
      }
    } else {
      // Any result code other than OK or CANCELED clears the Facebook session and returns to the
      // options.
      Toybox.getFacebookManager().clearSession(getContext().getApplicationContext());
      updateUI(LoginDisplayState.Options);
    }
  }

  /**
   * Only stores the activity result, for onResume to replay.
   */
  public void onFacebookResult(int requestCode, int resultCode, Intent data) {
    mFacebookResult = true;
    mFacebookResultCode = resultCode;
    mFacebookRequestCode = requestCode;
    mFacebookData = data;
  }

  public void handleFacebookResult() {
    mFacebookResult = false;
    // Passes the stored request code, result code and intent to the Facebook manager, which then
    // reports through mFacebookLoginListener.
    Toybox.getFacebookManager().authorizeCallback(mFacebookRequestCode, mFacebookResultCode, mFacebookData);
  }

  protected void finishFragment() {
    if (getFragmentListener() != null) {
      getFragmentListener().onClose(this);
    }
  }

  /**
   * These stored-credential accessors return null here and can be overridden. Only
   * getGWFStoredUserAuth is read in this class, by onGwfConnect.
   */
  public String getStoredGWFEmailAddress() {
    return null;
  }

  protected String getGWFStoredUserAuth() {
    return null;
  }

  public String getStoredZAuthEmailAddress() {
    return null;
  }

  public String getStoredZAuthPassword() {
    return null;
  }

  /**
   * Login kind reported in login-finished counts. getZTrackString maps each constant to its label.
   */
  private enum ZTrackLoginState {
    NewAccount,
    ExistingAccount,
    MergingAccount
  }

  /**
   * Launch settings for the login screen, parceled into the fragment arguments.
   */
  public static class UserLoginConfiguration implements Parcelable {
    public LaunchConfiguration launchConfiguration = LaunchConfiguration
        .GameList;

    public static enum LaunchConfiguration {
      GameList, Ftue
    }

    public UserLoginConfiguration() {

    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      Bundle bundle = new Bundle();
      // Only the enum ordinal is written, wrapped in a Bundle. The parceling constructor reads it
      // back.
      bundle.putInt("launchConfiguration", launchConfiguration.ordinal());

      dest.writeBundle(bundle);
    }

    private UserLoginConfiguration(final Parcel parcel) {
      final Bundle bundle = parcel.readBundle();

      // Example: Ftue is written as 1 and read back as values()[1], which is Ftue. Reordering the
      // constants changes which value an already-written parcel maps to.
      this.launchConfiguration = UserLoginConfiguration.LaunchConfiguration
          .values()[bundle.getInt("launchConfiguration")];
    }

    /**
     * Required Parcelable factory. It rebuilds an instance through the private constructor that
     * reads the Bundle.
     */
    public static final Creator<UserLoginConfiguration> CREATOR = new Creator
        <UserLoginConfiguration>() {
      public UserLoginConfiguration createFromParcel(final Parcel in) {
        return new UserLoginConfiguration(in);
      }

      public UserLoginConfiguration[] newArray(final int size) {
        return new UserLoginConfiguration[size];
      }
    };
  }
}
