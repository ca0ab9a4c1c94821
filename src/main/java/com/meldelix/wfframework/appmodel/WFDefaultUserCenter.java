/*
 * Implements the app-model user center on top of WFFramework's local storage and remote service.
 * It looks up, creates and caches users, and drives registration, email login, Facebook login,
 * attach and refresh, logout, profile edits, account merging and a few social calls. Most
 * operations wrap a WFDefaultRemoteServiceCallback: onPostExecute writes results to local storage,
 * and onComplete notifies the caller's WFCallback. Several flows rely on onPostExecute having run
 * before onComplete for the same request. State is shared through the current user in local
 * storage, the remote service's authenticated user and Facebook-attached flag, and a Facebook
 * friend count cached here. Most calls throw IllegalStateException without a current user, while
 * register and login throw if one already exists.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookFriend;
import com.meldelix.toybox.facebook.FacebookUser;
import com.meldelix.toybox.facebook.listeners.SimpleFacebookListener;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.EqualsUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.meco.MecoWrapper;
import com.meldelix.wfframework.metrics.WFPerformanceEventMetricConstants;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every local read and write goes through WFFramework.getLocalStorage() and every server call
 * through WFFramework.getRemoteService(). The only per-instance state is the two feature flags
 * fixed at construction and the cached Facebook friend count.
 */
public class WFDefaultUserCenter extends WFBaseAppModelCenter implements WFUserCenter {
    private static final String LOG_TAG = WFDefaultUserCenter.class.getSimpleName();

    /**
     * Fixed at construction. The login flows read the flag back through
     * WFFramework.getUserCenter().isUserDataEnabled() to decide whether to load current user data
     * right after a login succeeds.
     */
    private final boolean mIsUserDataEnabled;

    /**
     * Fixed at construction and only exposed through isExtraDataAcquisitionEnabled; no method here
     * changes its behaviour based on it.
     */
    private final boolean mIsExtraDataAcquisitionEnabled;

    /**
     * Uses -1 as the sentinel for "not computed yet", so a real count of 0 is still cached.
     * getFacebookUserCount fills it, and markCachedFacebookFriendCountAsStale resets it, which
     * logoutFacebookUser does after a Facebook logout.
     */
    private int mCachedFacebookFriendCount = -1;

    /**
     * Chosen by the public entry points loginFacebookUser, attachFacebookUser and
     * refreshFacebookUser. It selects the branch taken after the server lookup, and it decides
     * whether a failure also logs out of Facebook.
     */
    private enum FacebookLoginType {
        Refresh,
        Attach,
        Login
    }

    /**
     * Default constructor.
     *
     * @param isUserDataEnabled Whether user data (i.e. xp, level, coins, etc) is
     *                          supported.
     * @param isExtraDataAcquisitionEnabled Whether extra data acquisition is enabled.
     */
    public WFDefaultUserCenter(boolean isUserDataEnabled, boolean isExtraDataAcquisitionEnabled) {
        // Both flags are final, so a center's support for user data and extra data acquisition
        // cannot change after construction.
        mIsUserDataEnabled = isUserDataEnabled;
        mIsExtraDataAcquisitionEnabled = isExtraDataAcquisitionEnabled;
    }

    /**
     * Constructor with user data and extra data acquisition disabled.
     */
    public WFDefaultUserCenter() {
        this(false, false);
    }

    /**
     * Constructor with extra data acquisition disabled.
     */
    public WFDefaultUserCenter(boolean isUserDataEnabled) {
        this(isUserDataEnabled, false);
    }

    /**
     * Returns the default user password for the current device.
     *
     * @param context The current application context.
     * @return The default password.
     */
    private static String getDefaultUserPassword(Context context) {
        // The device id doubles as the password for accounts this class registers, for Facebook
        // users first stored locally, and for an email change made without a password. Logging in
        // by email alone on another device would therefore send that device's id as the password.
        return CurrentDevice.getDeviceId(context);
    }

    /**
     * Stores server properties in the config and feature managers.
     *
     * @param currentUser The current user.
     */
    private static void storeServerProperties(WFUser currentUser) {
        // A null user, or a user with no server-property map, leaves the config and feature
        // managers untouched. Each property is copied independently, so a missing key skips only
        // its own setting.
        if (currentUser != null) {
            if (currentUser.getServerProperties() != null) {
                // The casts below expect Long, Date and String values. A value of any other type
                // makes the cast throw ClassCastException, aborting the rest of the copy.
                Map<String, Object> serverProps = currentUser.getServerProperties();

                // Get the individual properties.
                Long backgroundTime = (Long)serverProps.get("BackgroundPollTimer");
                Long shortTime = (Long)serverProps.get("ShortPollTimer");
                Long longTime = (Long)serverProps.get("LongPollTimer");
                Date currentEula = (Date)serverProps.get("CurrentEulaDate");
                String features = (String)serverProps.get("features");
                Long mergeNotificationTimer = (Long)serverProps.get("MergeLockedNotificationTimer");

                // If we have data for shortPollTimer, update the config manager.
                if (shortTime != null) {
                    Toybox.getConfigManager().setLong("ShortPollTimer", shortTime);
                }

                // If we have data for longPollTimer, update the config manager.
                if (longTime != null) {
                    Toybox.getConfigManager().setLong("LongPollTimer", longTime);
                }

                // If we have data for backgroundPollTimer, update the config manager.
                if (backgroundTime != null) {
                    Toybox.getConfigManager().setLong("BackgroundPollTimer", backgroundTime);
                }

                if (currentEula != null) {
                    // The EULA date is stored as epoch milliseconds, because the config manager is
                    // written with setLong here.
                    Toybox.getConfigManager().setLong("CurrentEulaDate", currentEula.getTime());
                }

                if (mergeNotificationTimer != null) {
                    Toybox.getConfigManager().setLong("MergeLockedNotificationTimer", mergeNotificationTimer);
                }

                // A null features value keeps the previously committed features. Only a present
                // value, even an empty one, replaces them.
                if (features != null) {
                    // Handled apart because "".split(",") yields a one-element array holding an
                    // empty string, which would commit a single blank feature instead of none.
                    if (features.length() == 0) {
                        // If a features value of 0 length is set, commit an empty list.
                        Toybox.getFeatureManager().commitFeatures(new ArrayList<String>());
                    } else {
                        // For example, "chat,merge" commits ["chat", "merge"]. Entries are not
                        // trimmed, so "chat, merge" commits " merge" with its leading space.
                        String[] featureArray = features.split(",");
                        Toybox.getFeatureManager().commitFeatures(Arrays.asList(featureArray));
                    }
                }
            }
        }
    }

    @Override
    public void init(Context context) {
        // Only defers to the base class; this class keeps no context of its own and reads it back
        // through getContext().
        super.init(context);
    }

    @Override
    public boolean isUserDataEnabled() {
        return mIsUserDataEnabled;
    }

    @Override
    public boolean isExtraDataAcquisitionEnabled() {
        return mIsExtraDataAcquisitionEnabled;
    }

    /**
     * Create or update an opponent user.
     */
    @Override
    public void createOrUpdateOpponentUser(WFUser opponentUser) {
        // A null opponent is ignored silently, so callers can pass users from a partial server
        // response without checking.
        if (opponentUser == null) {
            return;
        }
        WFUser existingUser = null;

        // See if a user already exists locally with this ID.
        existingUser = WFFramework.getLocalStorage().getCachedUser(opponentUser.getUserId());
        // There are three cases: a cached copy exists, a stored but uncached row exists, or the
        // user is unknown and gets created. In the first two, a non-zero Facebook id means only
        // the Facebook fields are refreshed and the name is left as it was.
        if (existingUser != null) {
            // There is an existing user with this ID.
            if (opponentUser.getFacebookId() != 0) {
                // The Facebook id, invite feed and share feed are written together, so a user who
                // has Facebook info gets all three replaced at once.
                WFFramework.getLocalStorage().updateUserFacebookInfo(opponentUser.getUserId(), opponentUser.getFacebookId(), opponentUser.getFacebookInviteFeed(), opponentUser.getFacebookShareFeed());
            } else {
                // Against the cached copy, the name is written only when it actually differs.
                // EqualsUtils.areEqual is used so that null names can be compared.
                if (!EqualsUtils.areEqual(existingUser.getName(), opponentUser.getName())) {
                    WFFramework.getLocalStorage().updateUserName(opponentUser.getUserId(), opponentUser.getName());
                }
            }
        } else {
            // No cached user. Update the stored user, or create them.
            if (WFFramework.getLocalStorage().getUser(opponentUser.getUserId()) != null) {
                // With no cached copy to compare against, the name is written unconditionally
                // whenever the opponent has no Facebook id.
                if (opponentUser.getFacebookId() != 0) {
                    WFFramework.getLocalStorage().updateUserFacebookInfo(opponentUser.getUserId(), opponentUser.getFacebookId(), opponentUser.getFacebookInviteFeed(), opponentUser.getFacebookShareFeed());
                } else {
                    WFFramework.getLocalStorage().updateUserName(opponentUser.getUserId(), opponentUser.getName());
                }
            } else {
                // Opponents are created with false as the second argument, while the register and
                // login paths create the signed-in user with true.
                WFFramework.getLocalStorage().createUser(opponentUser, false);
            }
        }
    }

    @Override
    public boolean hasCurrentUser() {
        // Delegates to the base class. The other methods call this override, so a subclass that
        // changes it changes every current-user check here.
        return super.hasCurrentUser();
    }

    @Override
    public WFUser getCurrentUser() {
        // Reads straight from local storage on each call, so it reflects logouts made by other
        // threads, such as the thread started in logout.
        return WFFramework.getLocalStorage().getCurrentUser();
    }

    @Override
    public WFUser getUser(long userId) {
        return WFFramework.getLocalStorage().getUser(userId);
    }

    @Override
    public void getFacebookUser(long facebookId, WFCallback<WFUser> callback) {
        // This call will retrieve user information from the server.
        WFRemoteServiceCallback<List<WFUser>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser>, WFUser>(getContext(), callback) {
            // The looked-up user is not stored locally here, unlike in getFacebookUsers, so
            // onPostExecute does nothing.
            @Override
            public void onPostExecute(int requestId, List<WFUser> fbUsers) {}

            @Override
            public void onComplete(int requestId, List<WFUser> fbUsers) {
                // A Facebook id with no server account comes back as an empty list and is turned
                // into FacebookUserNotFound. loginFacebookUser branches on exactly that code to
                // decide between creating and attaching an account.
                if (fbUsers.size() == 0) {
                    if (mCallback != null) {
                        mCallback.onError(WFAppModelErrorCode.FacebookUserNotFound, WFDefaultUserCenter.this.getContext().getString(R.string.error_code_user_not_found));
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onComplete(fbUsers.get(0));
                    }
                }
            }
        };

        // The remote call takes a list, so the single id is wrapped in a one-element list and only
        // the first returned user is used.
        List<Long> fbIds = new ArrayList<Long>(1);
        fbIds.add(Long.valueOf(facebookId));
        WFFramework.getRemoteService().getFacebookUsers(getContext(), fbIds, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public WFUser getFacebookUser(long facebookId) {
        // Local lookup only, with no server call. Unlike the callback overload, it may return null
        // when the user has never been stored.
        return WFFramework.getLocalStorage().getFacebookUser(facebookId);
    }

    @Override
    public int getFacebookUserCount() {
        int facebookFriendCount = 0;
        // Once computed, the value is returned until markCachedFacebookFriendCountAsStale resets
        // it, even if friends are stored or removed later.
        if (mCachedFacebookFriendCount != -1) {
            return mCachedFacebookFriendCount;
        } else {
            // With no signed-in Facebook user or no app-friend list, the loop is skipped and 0 is
            // cached. Because 0 is not -1, it will not be recomputed until marked stale.
            FacebookUser currentFbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
            List<FacebookFriend> fbFriends = (currentFbUser != null) ? currentFbUser.getAppFriends() : null;
            if (fbFriends != null) {
                Iterator<FacebookFriend> it = fbFriends.iterator();
                while (it.hasNext()) {
                    // Counts only app friends that already have a local WFUser. For example, 5 app
                    // friends of whom 3 were stored by getFacebookUsers gives 3. The lookup goes
                    // through WFFramework.getUserCenter() rather than this instance.
                    WFUser wfUser = WFFramework.getUserCenter().getFacebookUser(it.next().getFacebookId());
                    if (wfUser != null) {
                        facebookFriendCount++;
                    }
                }
            }
            // Not synchronized, so two threads computing at once may each do the loop, but both
            // store the same count.
            mCachedFacebookFriendCount = facebookFriendCount;
            return mCachedFacebookFriendCount;
        }
    }

    @Override
    public int getFacebookNewUserCount() {
        // Read from local storage on each call and not cached, unlike getFacebookUserCount.
        return WFFramework.getLocalStorage().getFacebookNewUserCount();
    }

    @Override
    public void getFacebookUsers(List<Long> facebookIds, WFCallback<List<WFUser>> callback) {
        // This call will retrieve user information from the server, and locally cache the returned users.
        WFRemoteServiceCallback<List<WFUser>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser>, List<WFUser>>(getContext(), callback) {
            // Runs before onComplete, so the friends are already stored when the caller is
            // notified. loginFacebookUser relies on that to finish a login only after the friends
            // are stored.
            @Override
            public void onPostExecute(int requestId, List<WFUser> users) {
                // The Facebook user is read once before the loop. If no one is signed in to
                // Facebook, users are still stored, just without a Facebook display name.
                FacebookUser fbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
                String fbName;

                // Creating or updating each user comes first so that the row exists when the
                // Facebook name is written to it.
                for (WFUser user : users) {
                    // Create this user locally.
                    WFDefaultUserCenter.this.createOrUpdateOpponentUser(user);

                    // Update the user's Facebook info.
                    if (fbUser != null) {
                        // Users whose Facebook id is not among the current user's Facebook friends
                        // keep whatever name the server gave them.
                        FacebookFriend fbFriend = fbUser.getFacebookFriendById(user.getFacebookId());
                        if (fbFriend != null) {
                            fbName = fbFriend.getDisplayName();
                            WFFramework.getLocalStorage().updateUserFacebookName(user.getUserId(), fbName);
                        }
                    }
                }
            }

            @Override
            public void onComplete(int requestId, List<WFUser> fbUsers) {
                // Passes on the server's list as returned, not the locally stored copies.
                mCallback.onComplete(fbUsers);
            }
        };

        WFFramework.getRemoteService().getFacebookUsers(getContext(), facebookIds, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void registerUser(String emailAddress, String name, WFCallback<WFUser> callback) {
        // Registration is only allowed when signed out; the caller must log out first or the call
        // throws before any request is made.
        if (hasCurrentUser()) {
            throw new IllegalStateException("Cannot register a user while we have a current user already logged in.");
        }

        // onPostExecute makes the new account the current user, and onComplete starts MecoWrapper
        // and only then reports success.
        WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, WFUser user) {
                // The order matters: the user is stored as current before the EULA date is
                // written, because that write targets the current user.
                WFFramework.getLocalStorage().createUser(user, true);
                storeServerProperties(user);
                // Registering counts as signing the EULA now, whereas an email login clears the
                // date by passing null.
                WFFramework.getLocalStorage().updateCurrentUserLastSignedEulaDate(new Date());
                // Authenticates later remote calls as this user. It runs only after the local row
                // exists, so local and remote state agree.
                WFFramework.getRemoteService().setAuthenticatedUser(user);
            }

            @Override
            public void onComplete(int requestId, WFUser user) {
                // Uses the application context rather than the stored one, so MecoWrapper does not
                // hold on to a shorter-lived context.
                MecoWrapper.getSharedInstance().startup(WFDefaultUserCenter.this.getContext().getApplicationContext(), user, WFApplication.getMecoStartupConfig(mContext));
                mCallback.onComplete(user);
            }

            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                // Check for a certain type of error, and map it to an app-specific
                // error.
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.EmailAlreadyExists, WFAppModelErrorCode.UserEmailAlreadyExists, R.string.error_code_email_already_exists)) {
                } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UsernameAlreadyExists, WFAppModelErrorCode.UsernameAlreadyExists, R.string.error_code_username_already_exists)) {
                } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UsernameTooLong, WFAppModelErrorCode.UsernameTooLong, R.string.error_code_username_too_long)) {
                } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.IncorrectPassword, WFAppModelErrorCode.IncorrectPassword, R.string.error_code_password_incorrect)) {
                } else {
                    // Allow the base class to handle the error.
                    super.onError(requestId, errorCode, errorMessage);
                }
            }
        };

        // The account gets the device id as its password and null for the argument after it; the
        // caller supplies only email and name.
        WFFramework.getRemoteService().registerUser(getContext(), emailAddress, name, getDefaultUserPassword(getContext()), null, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void loginUser(String emailAddress, WFCallback<WFUser> callback) {
        // An email-only login sends the device id as the password, so it matches accounts created
        // by registerUser on this device.
        loginUser(emailAddress, getDefaultUserPassword(getContext()), callback);
    }

    @Override
    public void offlineLogin(String emailAddress, WFCallback<WFUser> callback) {
        // Same precondition as registerUser: any current user makes this throw immediately.
        if (hasCurrentUser()) {
            throw new IllegalStateException("Cannot login a user while we have a current user already logged in.");
        }

        // Uses an AsyncTask so that the local storage write runs off the calling thread and the
        // callback arrives on the UI thread through onPostExecute.
        new AsyncTask<Void, Void, WFUser>() {
            @Override
            protected WFUser doInBackground(Void... params) {
                // No server is contacted. The user always has id 1, the name "Offline Tester" and
                // the given email, and every other field is left at its null, empty, zero or -1
                // value.
                WFUser user = new WFUser(1L, emailAddress, "Offline Tester", "", new Date(), null, null, 0L, null, null, null, null, null, null, null, -1, null);
                // Stored as current and set as the authenticated user exactly like a real login,
                // so later hasCurrentUser checks treat it as signed in.
                WFFramework.getLocalStorage().createUser(user, true);
                WFFramework.getRemoteService().setAuthenticatedUser(user);
                return user;
            }

            @Override
            protected void onPostExecute(WFUser result) {
                // Called without a null check, so the callback must not be null.
                callback.onComplete(result);
            }
        }.execute();
    }

    @Override
    public void loginUser(String emailAddress, String password, WFCallback<WFUser> callback) {
        // The already-signed-in case is split by email. The same address, compared
        // case-insensitively, succeeds without a request; any other address throws.
        if (hasCurrentUser()) {
            final WFUser user = getCurrentUser();
            if (user == null || !user.getEmailAddress().toLowerCase().equals(emailAddress.toLowerCase())) {
                // The message includes both emails and the Facebook session and cached-token
                // states, to help diagnose how a second login was attempted.
                throw new IllegalStateException("Cannot login a user (" + emailAddress + ") while we have a current user already logged in. (" + ((user != null) ? user.getEmailAddress() : null) + ") [fb=" + Toybox.getFacebookManager().isSessionValid() + "/" + Toybox.getFacebookManager().hasCachedAccessToken() + "].");
            } else {
                // This is already the current user. Do nothing but (asynchronously) notify the login success callback.
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        public void run() {
                            callback.onComplete(user);
                        }
                    });
            }
        } else {
            // Stopped in onPostExecute, so the profile covers the server round trip but not the
            // notification of the caller.
            Toybox.getProfiler().startProfile("email_login");

            // This callback stores the logged in user locally, unless it is attached to a different Facebook user.
            WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(getContext(), callback) {
                // Set in onPostExecute and read in onComplete. That works only because
                // onPostExecute runs first for the same request; it carries the Facebook-conflict
                // decision between the two.
                private boolean mFailLogin = false;

                @Override
                public void onPostExecute(int requestId, WFUser user) {
                    Toybox.getProfiler().stopProfileAndPrint("email_login");
                    // The login fails only when all four hold: the framework is Facebook-attached,
                    // there is a signed-in Facebook user, the account has a Facebook id, and the
                    // two ids differ. For example, a signed-in Facebook id 42 against an account
                    // with Facebook id 7 fails, while an account with id 0 logs in.
                    if ((WFFramework.getRemoteService().getFacebookAttached()) && (Toybox.getFacebookManager().getCurrentFacebookUser() != null) && (user.getFacebookId() != 0) && (user.getFacebookId() != Toybox.getFacebookManager().getCurrentFacebookUser().getId())) {
                        // Game is already attached to Facebook, and the user being logged in is attached to a different Facebook user. Fail.
                        mFailLogin = true;
                    } else {
                        // On the failing path nothing is stored or authenticated, so the device
                        // stays signed out.
                        WFFramework.getLocalStorage().createUser(user, true);
                        WFFramework.getRemoteService().setAuthenticatedUser(user);

                        // Loaded with ThreadMode.CurrentThread so that the user data is ready
                        // before onComplete reports success.
                        if (WFFramework.getUserCenter().isUserDataEnabled()) {
                            // Initialize current user data so that it is available.
                            getCurrentUserData(ThreadMode.CurrentThread);
                        }

                        storeServerProperties(user);
                        // Passing null clears the last-signed EULA date, unlike registration,
                        // which stamps the current date.
                        WFFramework.getLocalStorage().updateCurrentUserLastSignedEulaDate(null);
                    }
                }

                @Override
                public void onComplete(int requestId, WFUser user) {
                    // The failure reported here is decided entirely by onPostExecute, because
                    // onComplete never re-checks the Facebook ids.
                    if (mFailLogin) {
                        // Game is already attached to Facebook, and the user being logged in is attached to a different Facebook user. Fail.
                        mCallback.onError(WFAppModelErrorCode.FacebookAlreadyAttached, mContext.getString(R.string.error_code_facebook_already_attached_to_facebook));
                    } else {
                        // MecoWrapper is started only on success, after the user has been stored
                        // and authenticated in onPostExecute.
                        MecoWrapper.getSharedInstance().startup(WFDefaultUserCenter.this.getContext().getApplicationContext(), user, WFApplication.getMecoStartupConfig(mContext));
                        mCallback.onComplete(user);
                    }
                }

                @Override
                public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                    // Check for a certain type of error, and map it to an app-specific error.
                    if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.IncorrectPassword, WFAppModelErrorCode.IncorrectPassword, R.string.error_code_password_incorrect)) {
                    } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UserNotFound, WFAppModelErrorCode.UserNotFound, R.string.error_code_user_not_found)) {
                    } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UsernameAlreadyExists, WFAppModelErrorCode.UsernameAlreadyExists, R.string.error_code_username_already_exists)) {
                    } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UnactivatedAccount, WFAppModelErrorCode.UnactivatedAccount, R.string.error_code_unactivated_account)) {
                    } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.PasswordNotSet, WFAppModelErrorCode.PasswordNotSet, R.string.error_code_password_not_set)) {
                    } else {
                        // Allow the base class to handle the error.
                        super.onError(requestId, errorCode, errorMessage);
                    }
                }
            };

            // The server answer decides everything. Local state changes only in onPostExecute, so
            // a failed request leaves the device signed out.
            WFFramework.getRemoteService().login(getContext(), emailAddress, password, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
        }
    }

    @Override
    public void loginFacebookUser(String fbAccessToken, WFCallback<WFUser> callback) {
        // Login may create a new account when the Facebook id has none, and it is the only type
        // that logs out of Facebook on failure in every configuration.
        loginFacebookUser(fbAccessToken, callback, FacebookLoginType.Login);
    }

    @Override
    public void attachFacebookUser(String fbAccessToken, WFCallback<WFUser> callback) {
        // Attach links the Facebook account to the signed-in email user. It logs out of Facebook
        // on failure only while the "account-merge" feature is inactive.
        loginFacebookUser(fbAccessToken, callback, FacebookLoginType.Attach);
    }

    @Override
    public void refreshFacebookUser(String fbAccessToken, WFCallback<WFUser> callback) {
        // Refresh never logs out of Facebook on failure, and unlike Attach it fails rather than
        // attaching when the Facebook id has no account yet.
        loginFacebookUser(fbAccessToken, callback, FacebookLoginType.Refresh);
    }

    /**
     * Always reports failure on the main looper after returning, never synchronously. errorCode
     * and errorMessage reach the caller unchanged, whatever logoutFacebookUser reports.
     */
    private void handleLoginFacebookUserFailure(final WFCallback<WFUser> callback, final WFAppModelErrorCode errorCode, final String errorMessage, boolean logoutOnError) {
        // With logoutOnError, the error is reported only after logoutFacebookUser finishes. Both
        // its success and error paths lead to the same error callback, so the Facebook session is
        // closed before the caller hears of the failure.
        if (logoutOnError) {
            // The inner onError parameters shadow the outer ones, but finishFailure reads the
            // captured outer values, so the original error is what gets reported.
            logoutFacebookUser(new WFCallback<Void>() {
                    private void finishFailure() {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    callback.onError(errorCode, errorMessage);
                                }
                            });
                    }

                    @Override
                    public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                        finishFailure();
                    }

                    @Override
                    public void onComplete(Void object) {
                        finishFailure();
                    }
                });
        } else {
            // Asynchronously notify the caller.
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    // Posted rather than called directly, so the caller is never notified before
                    // loginFacebookUser returns.
                    public void run() {
                        callback.onError(errorCode, errorMessage);
                    }
                });
        }
    }

    /**
     * There are two remote steps. First getFacebookUser asks the server which account owns the
     * Facebook id; then, based on the answer and the login type, the server is asked to log in,
     * create or attach through successServiceCallback. After that, the friends are loaded before
     * the caller is notified.
     */
    private void loginFacebookUser(final String fbAccessToken, final WFCallback<WFUser> callback, final FacebookLoginType facebookLoginType) {
        // Whether to log out of Facebook when the login fails.
        boolean logoutOnErrorTmp = Toybox.getFeatureManager().isActive("account-merge") ? (facebookLoginType == FacebookLoginType.Login) : (facebookLoginType == FacebookLoginType.Login || facebookLoginType == FacebookLoginType.Attach);
        // Copied into a final local so the anonymous callbacks can capture it. For example, with
        // "account-merge" active an Attach failure keeps the Facebook session, but with it
        // inactive the session is logged out.
        final boolean logoutOnError = logoutOnErrorTmp;

        // This callback handles storing the user and server properties locally, and loading the Facebook friends.
        WFDefaultRemoteServiceCallback<WFUser, WFUser> successServiceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(getContext(), callback) {
            // Stores the server user. A user not yet stored locally gets device-id authentication
            // and the signed-in Facebook id; an existing one is updated with
            // updateCurrentUserFromSync.
            @Override
            public void onPostExecute(int requestId, final WFUser user) {
                FacebookUser fbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
                // The check uses the server user id, so a user already stored as an opponent takes
                // the update path rather than being created again.
                if (WFFramework.getLocalStorage().getUser(user.getUserId()) == null) {
                    // Initialize a WFUser for this Facebook user.
                    user.setEncodedAuthentication(user.getEmailAddress(), getDefaultUserPassword(WFDefaultUserCenter.this.getContext()));
                    // Created as the current user with true, just like the email login path,
                    // before the Facebook info is written to that row.
                    WFFramework.getLocalStorage().createUser(user, true);
                    WFFramework.getLocalStorage().updateUserFacebookInfo(user.getUserId(), fbUser.getId(), user.getFacebookInviteFeed(), user.getFacebookShareFeed());
                } else {
                    // The user is already in the local database. Just update the local database with the server user data.
                    WFFramework.getLocalStorage().updateCurrentUserFromSync(user);
                }

                // Store the server properties locally.
                storeServerProperties(user);

                // Store the FB name in the database.
                if (fbUser != null) {
                    WFFramework.getLocalStorage().updateUserFacebookName(user.getUserId(), fbUser.getDisplayName());
                }

                // Re-checked because the user may have logged out while the request was running.
                // Authentication then uses the locally stored current user, not the server object.
                if (WFDefaultUserCenter.this.hasCurrentUser()) {
                    // Uses the stored current user so that the encoded authentication set locally
                    // is the one used for later calls.
                    WFFramework.getRemoteService().setAuthenticatedUser(WFDefaultUserCenter.this.getCurrentUser());

                    if (WFFramework.getUserCenter().isUserDataEnabled()) {
                        WFDefaultUserCenter.this.getCurrentUserData(ThreadMode.CurrentThread);
                    }
                }
            }

            @Override
            public void onComplete(int requestId, final WFUser user) {
                // A Facebook session that became invalid while the server call ran fails the flow
                // with FacebookUserNotFound. It does not log out, and it reports synchronously on
                // this thread.
                if (!Toybox.getFacebookManager().isSessionValid()) {
                    callback.onError(WFAppModelErrorCode.FacebookUserNotFound, WFDefaultUserCenter.this.getContext().getString(R.string.error_code_facebook_attach_failed));
                    return;
                }

                // Update all of the user's friends in the local database.
                WFDefaultUserCenter.this.getFacebookUsers(
                    Toybox.getFacebookManager().getCurrentFacebookUser().getAppFriendIds(),
                    new WFCallback<List<WFUser> >() {
                        // Undoes a login whose user vanished during the friend load. It clears
                        // local and remote authentication, then reports FacebookAttachFailed and
                        // logs out of Facebook if logoutOnError is set.
                        private void cancelFacebookLogin() {
                            // Log out the user.
                            WFFramework.getLocalStorage().logoutCurrentUser();
                            WFFramework.getRemoteService().clearAuthenticatedUser();

                            // Uses the outer caller's callback, not mCallback of the friend-load
                            // callback, so the original login caller receives the failure.
                            handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, WFDefaultUserCenter.this.getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                        }
                        
                        @Override
                        public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                            // Check to make sure we still have a current user. (The user might have
                            // logged out during the async processing necessary to reach here.)
                            if (hasCurrentUser()) {
                                // A friend-load error does not fail the login. It is logged to
                                // analytics and logs are sent, and the flow then finishes as a
                                // success below.
                                Toybox.getAnalyticsManager().logEvent("FB_FRIEND_LOAD_ERROR:  Could not download facebook friends for " + getCurrentUser().getUserId() + ".  Error: (" + errorCode + ") - " + errorMessage + ".");
                                WFFramework.getUtilityCenter().sendLogs();

                                // Refresh is left out, so only a new login or attach associates
                                // the analytics session with the Facebook id. A missing current
                                // user falls back to sessionRandomNegative().
                                if ((facebookLoginType == FacebookLoginType.Attach) || (facebookLoginType == FacebookLoginType.Login)) {
                                    Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf((WFFramework.getUserCenter().getCurrentUser() != null) ? WFFramework.getUserCenter().getCurrentUser().getFacebookId() : Toybox.getAnalyticsManager().sessionRandomNegative()), "fb_connect", Toybox.getConfigManager().getSoftwareVersion(), Build.VERSION.RELEASE, Build.MODEL, CurrentDevice.getDeviceId(WFDefaultUserCenter.this.getContext()), false);
                                }

                                // This is now a "loaded" Facebook login.
                                WFFramework.getRemoteService().setFacebookAttached(true);

                                // Mirrors the success branch. Setting the Facebook-attached flag
                                // before starting MecoWrapper makes a later email login compare
                                // Facebook ids against this account.
                                MecoWrapper.getSharedInstance().startup(WFDefaultUserCenter.this.getContext().getApplicationContext(), getCurrentUser(), WFApplication.getMecoStartupConfig(mContext));
                                mCallback.onComplete(getCurrentUser());
                            } else {
                                cancelFacebookLogin();
                            }
                        }
                        
                        @Override
                        public void onComplete(List<WFUser> friends) {
                            // Success requires that a current user still exists after the async
                            // friend load; otherwise the login is cancelled and the caller gets
                            // FacebookAttachFailed.
                            if (hasCurrentUser()) {
                                if ((facebookLoginType == FacebookLoginType.Attach) || (facebookLoginType == FacebookLoginType.Login)) {
                                    Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf((WFFramework.getUserCenter().getCurrentUser() != null) ? WFFramework.getUserCenter().getCurrentUser().getFacebookId() : Toybox.getAnalyticsManager().sessionRandomNegative()), "fb_connect", Toybox.getConfigManager().getSoftwareVersion(), Build.VERSION.RELEASE, Build.MODEL, CurrentDevice.getDeviceId(WFDefaultUserCenter.this.getContext()), false);
                                }

                                // This is now a "loaded" Facebook login.
                                WFFramework.getRemoteService().setFacebookAttached(true);

                                // Reports the stored current user rather than the server object,
                                // so the caller sees the locally merged data.
                                MecoWrapper.getSharedInstance().startup(WFDefaultUserCenter.this.getContext().getApplicationContext(), getCurrentUser(), WFApplication.getMecoStartupConfig(mContext));
                                mCallback.onComplete(getCurrentUser());
                    } else {
                                cancelFacebookLogin();
                    }
                        }
                    });
            }

            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                // Any server error in the login, create or attach step is reported as
                // FacebookAttachFailed, and the specific remote error code is dropped.
                handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, WFDefaultUserCenter.this.getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
            }
        };

        // Check to make sure this is a valid Facebook user.
        FacebookUser fbUser = Toybox.getFacebookManager().getCurrentFacebookUser();
        // Without a signed-in Facebook user there is no id to look up, so the flow fails at once
        // with FacebookUserNotFound, posted to the main looper and without a Facebook logout.
        if (fbUser == null) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        callback.onError(WFAppModelErrorCode.FacebookUserNotFound, getContext().getString(R.string.error_code_facebook_attach_failed));
                    }
                });
        } else {
            // Either log in, or attach to Facebook, based on the server response.
            getFacebookUser(fbUser.getId(), new WFCallback<WFUser>() {
                    @Override
                    public void onComplete(WFUser fbUser) {
                        // fbUser here is the server account that owns the Facebook id, which
                        // shadows the Facebook SDK user of the same name outside.
                        switch (facebookLoginType) {
                            case Refresh:
                            case Attach:
                                // Refresh and Attach need a signed-in user. If it was logged out
                                // while the lookup ran, the flow fails before any server write.
                                if (getCurrentUser() == null) {
                                    // This happens when attaching completes after logging out.
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                                } else if (fbUser == null) {
                                    // The user is not yet attached to Facebook user. Try to attach.
                                    WFFramework.getRemoteService().loginFacebookUser(getContext(), fbAccessToken, successServiceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                                } else if (fbUser.getServerId() == getCurrentUser().getServerId()) {
                                    // Notify the callback.
                                    final WFUser user = fbUser;
                                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                            public void run() {
                                                // When the Facebook id already belongs to the
                                                // current account, the server login is skipped and
                                                // onComplete runs directly with request id 0.
                                                // onPostExecute is skipped too, so nothing is
                                                // re-stored, but the friends are still reloaded.
                                                successServiceCallback.onComplete(0, user);
                                            }
                                        });
                                } else if (fbUser.getServerId() != getCurrentUser().getServerId()) {
                                    // The game is logged in as an email address user, trying to attach to a Facebook user that is already attached to a different user.
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAlreadyAttached, getContext().getString(R.string.error_code_facebook_already_attached), logoutOnError);
                                } else {
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                                }
                                break;
                            case Login:
                                // A Login needs an existing account here. The case of an id with
                                // no account at all arrives through onError as
                                // FacebookUserNotFound, where Login creates one.
                                if (fbUser == null) {
                                    // No user is attached to this Facebook user.
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookUserNotFound, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                                } else {
                                    // Logs in as the account that owns this Facebook id;
                                    // successServiceCallback then stores it as the current user.
                                    WFFramework.getRemoteService().loginFacebookUser(getContext(), fbAccessToken, successServiceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                                }
                                break;
                            default:
                                // Do nothing.
                                break;
                        }
                    }

                    @Override
                    public void onError(WFAppModelErrorCode errorCode, String errorMessage) {
                        // Only FacebookUserNotFound, meaning the Facebook id has no account yet,
                        // continues the flow. Any other lookup error fails with
                        // FacebookAttachFailed.
                        if (errorCode == WFAppModelErrorCode.FacebookUserNotFound) {
                            // Login sends the access token to the server's Facebook login, which,
                            // as the inline note says, creates the user.
                            if (facebookLoginType == FacebookLoginType.Login) {
                                // User does not yet exist. Try to create the user.
                                WFFramework.getRemoteService().loginFacebookUser(getContext(), fbAccessToken, successServiceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                            } else if (facebookLoginType == FacebookLoginType.Attach) {
                                // Attach fails if the user logged out meanwhile, or if the current
                                // account already has a Facebook id. Only an email account with
                                // Facebook id 0 is attached to the new Facebook id.
                                if (getCurrentUser() == null) {
                                    // This happens when attaching completes after logging out.
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                                } else if (getCurrentUser().getFacebookId() != 0) {
                                    // The current user is already attached to a Facebook user.
                                    handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAlreadyAttached, getContext().getString(R.string.error_code_facebook_already_attached_to_user), logoutOnError);
                                } else {
                                    // Trying to attach this facebook id to an email account.
                                    WFFramework.getRemoteService().attachFacebookUser(getContext(), fbAccessToken, successServiceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                                }
                            } else {
                                handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                            }
                        } else {
                            handleLoginFacebookUserFailure(callback, WFAppModelErrorCode.FacebookAttachFailed, getContext().getString(R.string.error_code_facebook_attach_failed), logoutOnError);
                        }
                    }
                });
        }
    }

    @Override
    public void logoutFacebookUser(final WFCallback<Void> callback) {
        // The attached flag is cleared first and in every case, so even a failed or skipped
        // Facebook logout leaves the framework marked as not attached.
        WFFramework.getRemoteService().clearFacebookAttached();

        // Either branch ends with callback.onComplete(null) on the main looper, so callers cannot
        // tell a failed Facebook logout from a successful one.
        if (Toybox.getFacebookManager().isSessionValid()) {
            // Logout from Facebook, and notify the WFCallback of success. Note: errors are reported as success.
            Toybox.getFacebookManager().logout(getContext().getApplicationContext(),
                new SimpleFacebookListener() {
                    private void onFinish() {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    callback.onComplete(null);
                                    // The friend count is marked stale only after a real Facebook
                                    // logout, and after the callback has run. With no valid
                                    // session, the cached count is kept.
                                    WFDefaultUserCenter.this.markCachedFacebookFriendCountAsStale();
                                }
                            });
                    }

                    @Override
                    public void onSuccess() {
                        onFinish();
                    }

                    @Override
                    public void onError() {
                        onFinish();
                    }
                });
        } else {
            // No valid Facebook session, so just return.
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        // Posted rather than called directly, so completion always arrives after
                        // this method returns.
                        callback.onComplete(null);
                    }
                });
        }
    }

    @Override
    public void logout(final WFCallback<Void> callback) {
        // When signed in, the teardown runs on a new background thread, and the caller is notified
        // later by logoutFacebookUser on the main looper.
        if (hasCurrentUser()) {
            (new Thread() {
                public void run() {
                    // Local logout runs first, so hasCurrentUser turns false before remote
                    // authentication is cleared. In-flight Facebook login callbacks that check
                    // hasCurrentUser then abort.
                    WFFramework.getLocalStorage().logoutCurrentUser();
                    MecoWrapper.getSharedInstance().clearAllData();
                    WFFramework.getRemoteService().clearAuthenticatedUser();
                    // Called from the background thread. Its callback still reaches the caller on
                    // the main looper, because logoutFacebookUser posts every completion there.
                    logoutFacebookUser(callback);
                }
            }).start();
        } else {
            // Asynchronously notify the caller that we succeeded.
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        // A signed-out call still succeeds and does not touch the Facebook session
                        // or the attached flag.
                        callback.onComplete(null);
                    }
                });
        }
    }

    @Override
    public void getUser(String name, WFCallback<WFUser> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            // Throws synchronously before any request, so a signed-out caller gets an exception
            // rather than an error callback.
            throw new IllegalStateException("A current user is required");
        }

        // Looks up a user by name on the server without storing the result locally; only
        // UserNotFound gets its own mapped error.
        WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, WFUser user) {}

            @Override
            public void onComplete(int requestId, WFUser user) {
                mCallback.onComplete(user);
            }

            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                // Check for a certain type of error, and map it to an app-specific error.
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UserNotFound, WFAppModelErrorCode.UserNotFound, R.string.error_code_user_not_found)) {
                } else {
                    // Allow the base class to handle the error.
                    super.onError(requestId, errorCode, errorMessage);
                }
            }
        };

        // The name is sent as given, with no trimming or validation here.
        WFFramework.getRemoteService().getUser(getContext(), name, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void findUsers(List<String> emails, List<String> phoneNumbers, WFCallback<List<WFUser>> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // The server results are handed on without storing them locally, unlike getFacebookUsers.
        WFRemoteServiceCallback<List<WFUser>> serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser>, List<WFUser>>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, List<WFUser> users) {}

            @Override
            public void onComplete(int requestId, List<WFUser> users) {
                mCallback.onComplete(users);
            }
        };

        WFFramework.getRemoteService().findUsers(getContext(), emails, phoneNumbers, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void getCurrentUserInfo(WFCallback<WFUser> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // Only the name, email and phone of the current user are refreshed locally from the
        // response; other fields of the returned user are not stored.
        WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, WFUser user) {
                WFFramework.getLocalStorage().updateCurrentUserNameAndEmailAndPhone(user.getName(), user.getEmailAddress(), user.getPhoneNumber());
            }

            @Override
            public void onComplete(int requestId, WFUser user) {
                mCallback.onComplete(user);
            }
        };

        // The request is issued for the current user's id, which must exist because of the check
        // above.
        WFFramework.getRemoteService().getUserInfo(getContext(), getCurrentUser().getUserId(), serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
        // Recorded right after the request is issued, not when the response arrives, so it marks
        // the end of sending rather than of loading.
        WFFramework.getPerformanceMetricManager().onEvent(getContext(), WFPerformanceEventMetricConstants.EVENT_ACCOUNT_SETTINGS_LOAD_STOP);
    }

    @Override
    public void setCurrentUserInfo(final String emailAddress, final String name, final String password, final String phoneNumber, final WFCallback<WFUser> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // If the email address is changed, the password is required.
        if (!getCurrentUser().getEmailAddress().equals(emailAddress) && password != null && password.length() == 0) {
            if (callback != null) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        public void run() {
                            callback.onError(WFAppModelErrorCode.ValidationError, getContext().getString(R.string.error_code_password_required));
                        }
                    });
            }
        } else {
            // The server returns no user, so onComplete reports null to a WFCallback typed for
            // WFUser.
            WFRemoteServiceCallback<Void> serviceCallback = new WFDefaultRemoteServiceCallback<Void, WFUser>(getContext(), callback) {
                @Override
                public void onPostExecute(int requestId, Void v) {
                    // Read before the local update below, so the comparison on the next line still
                    // sees the old email address.
                    WFUser user = getCurrentUser();

                    // There are three cases: a changed email with a null password re-encodes with
                    // the device id; a non-blank password re-encodes with that password; anything
                    // else keeps the stored authentication, even when the email changed.
                    if (!getCurrentUser().getEmailAddress().equals(emailAddress) && password == null) {
                        // Email address changed without a password: use the default password.
                        user.setEncodedAuthentication(emailAddress, getDefaultUserPassword(WFDefaultUserCenter.this.getContext()));
                    } else if ((password != null) && (password.trim().length() > 0)) {
                        // Password changed:  Set the password sent in.
                        user.setEncodedAuthentication(emailAddress, password);
                    } // else Password not sent:  Keep password unchanged.

                    // Store the values locally.
                    WFFramework.getLocalStorage().updateCurrentUserNameAndEmailAndPhone(name, emailAddress, phoneNumber);
                    // The possibly re-encoded authentication is persisted next to the new name,
                    // email and phone, so the next app start authenticates with the new
                    // credentials.
                    WFFramework.getLocalStorage().updateCurrentUserEncodedAuthentication(user.getEncodedAuthentication());

                    // Re-authenticate the current user.
                    WFFramework.getRemoteService().setAuthenticatedUser(user);
                }

                @Override
                public void onComplete(int requestId, Void v) {
                    mCallback.onComplete(null);
                }

                @Override
                public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                    // Check for a certain type of error, and map it to an app-specific error.
                    if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ValidationFailed, WFAppModelErrorCode.ValidationError, errorMessage)) {
                    } else {
                        // Allow the base class to handle the error.
                        super.onError(requestId, errorCode, errorMessage);
                    }
                }
            };

            // The password is sent as given, null or blank included; only the local re-encoding
            // above interprets it.
            WFFramework.getRemoteService().setUserInfo(getContext(), getCurrentUser().getUserId(), emailAddress, password, name, phoneNumber, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
        }
    }

    @Override
    public void setXpToCurrentUser(int xp, int level, long moveId, WFCallback<WFUserData> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // The server answers with the full user data, which replaces the local copy rather than
        // being merged into it.
        WFRemoteServiceCallback<WFUserData> serviceCallback = new WFDefaultRemoteServiceCallback<WFUserData, WFUserData>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, WFUserData userData) {
                // Xp, level, coins, extended data and recent opponents all come from the server
                // response, not from the values that were sent.
                WFFramework.getLocalStorage().updateCurrentUserData(userData.getXp(), userData.getLevel(), userData.getCoin(), userData.getExtendedData(), userData.getRecentOpponents());
                // The inventory is replaced in full, so items missing from the response disappear
                // locally.
                WFFramework.getLocalStorage().replaceCurrentUserInventory(userData.getInventory());
            }

            @Override
            public void onComplete(int requestId, WFUserData userData) {
                mCallback.onComplete(userData);
            }
        };

        // moveId is passed through unchanged with the xp and level.
        WFFramework.getRemoteService().setXpToCurrentUser(getContext(), xp, level, moveId, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void setUsersFacebookNew(List<Long> facebookIds, boolean isNew) {
        // Local only; no server call is made.
        WFFramework.getLocalStorage().setUsersFacebookNew(facebookIds, isNew);
    }

    @Override
    public void setCurrentUserSignedEulaDate(Date date) {
        // Local only. Passing null clears the date, as the email login path does.
        WFFramework.getLocalStorage().updateCurrentUserLastSignedEulaDate(date);
    }

    @Override
    public WFUserPreferences getUserPreferences() {
        return WFFramework.getLocalStorage().getUserPreferences();
    }

    @Override
    public void previewAccountMerge(String emailAddress, String password, String fbAccessToken, WFCallback<List<WFUser> > callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // Only a preview: the proposed users are reported and nothing is stored. ValidationFailed
        // is mapped to the invalid email-or-password message.
        WFRemoteServiceCallback<List<WFUser> > serviceCallback = new WFDefaultRemoteServiceCallback<List<WFUser> , List<WFUser> >(getContext(), callback) {
                @Override
                public void onPostExecute(int requestId, List<WFUser> mUsers) {}

                @Override
                public void onComplete(int requestId, List<WFUser> users) {
                    if (mCallback != null) {
                        mCallback.onComplete(users);
                    }
                }

                @Override
                public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                    // Check for a certain type of error, and map it to an app-specific error.
                    if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.ValidationFailed, WFAppModelErrorCode.ValidationError, WFDefaultUserCenter.this.getContext().getString(R.string.error_code_invalid_email_or_password))) {
                    } else {
                        // Allow the base class to handle the error.
                        super.onError(requestId, errorCode, errorMessage);
                    }
            }
        };

        // Takes both the email credentials and the Facebook token, so the server can look at both
        // accounts.
        WFFramework.getRemoteService().previewAccountMerge(getContext(), emailAddress, password, fbAccessToken, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void mergeAccount(String emailAddress, String password, String fbAccessToken, WFCallback<Boolean> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // Nothing is stored locally when the merge succeeds; callers can use blockForMerge to wait
        // until the merged account is ready.
        WFRemoteServiceCallback<Void> serviceCallback = new WFDefaultRemoteServiceCallback<Void, Boolean>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, Void mUsers) {}

            @Override
            public void onComplete(int requestId, Void users) {
                // Success is always reported as true; failures arrive only through the error
                // callback.
                mCallback.onComplete(Boolean.valueOf(true));
            }
        };

        WFFramework.getRemoteService().mergeAccount(getContext(), emailAddress, password, fbAccessToken, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void blockForMerge(final WFCallback<WFUser> callback) {
        // The timeout is measured from this call, not from each retry.
        final long startTime = System.currentTimeMillis();
        // The config value is in seconds and converted to milliseconds. The default of 60 gives
        // 60000 ms, and storeServerProperties can override it with MergeLockedNotificationTimer.
        final long mergeNotificationTime = Toybox.getConfigManager().getLong("MergeLockedNotificationTimer", 60L) * 1000L;
        // Created on the calling thread's looper, so blockForMerge must be called from a thread
        // that has a Looper, such as the main thread.
        final Handler handler = new Handler();

        // Each run either times out or asks the server once. AccountMergeInProgress reschedules
        // the same runnable, and any other answer ends the polling.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // Checked before each request. With the default of 60 s and retries every 2 s,
                // that is roughly 30 attempts; a slow response counts against the limit too.
                if ((System.currentTimeMillis() - startTime) > mergeNotificationTime) {
                    callback.onError(WFAppModelErrorCode.MergingAccountsTimedOut, "");
                } else {
                    // Keeps a reference to this runnable so the error callback can reschedule it
                    // on the same handler.
                    final Runnable retryRunner = this;
                    WFRemoteServiceCallback<WFUser> serviceCallback = new WFDefaultRemoteServiceCallback<WFUser, WFUser>(WFDefaultUserCenter.this.getContext(), callback) {
                        @Override
                        public void onPostExecute(int requestId, WFUser user) {}

                        @Override
                        public void onComplete(int requestId, WFUser users) {
                            mCallback.onComplete(users);
                    }

                    @Override
                    public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                        // Only AccountMergeInProgress is retried; every other error goes to the
                        // default handling and stops the loop.
                        if (errorCode == WFRemoteServiceErrorCode.AccountMergeInProgress) {
                            // Try again in 2 seconds.
                            handler.postDelayed(retryRunner, 2000);
                        } else {
                            super.onError(requestId, errorCode, errorMessage);
                        }
                    }
                };

                // Sends the current user's server id on every attempt, so a logout during polling
                // would make getCurrentUser() return null here.
                WFFramework.getRemoteService().blockMerge(WFDefaultUserCenter.this.getContext(), WFDefaultUserCenter.this.getCurrentUser().getServerId(), serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                }
            }
        };

        // The first attempt is posted rather than run inline, so blockForMerge returns before any
        // request is made.
        handler.post(runner);
    }

    @Override
    public void setCurrentUserCoins(long coins) {
        // Local only; -1 and null fill the xp, level, extended-data and opponent slots, and only
        // the coins argument comes from the caller.
        WFFramework.getLocalStorage().updateCurrentUserData(-1, -1, coins, null, null);
    }

    @Override
    public void setCurrentUserXp(long xp) {
        // Local only; -1 and null fill the level, coin and other slots, and only the xp argument
        // comes from the caller.
        WFFramework.getLocalStorage().updateCurrentUserData(xp, -1, -1, null, null);

    }

    @Override
    public void isUserLoggedIntoTwitter(WFCallback<Boolean> callback) {
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // The server result is passed through unchanged, and no local state records it.
        WFRemoteServiceCallback<Boolean> serviceCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(getContext(), callback) {
                @Override
                public void onPostExecute(int requestId, Boolean linked) { }

                @Override
                public void onComplete(int requestId, Boolean linked) {
                    mCallback.onComplete(linked);
                }
            };

        WFFramework.getRemoteService().isUserLoggedIntoTwitter(getContext(), serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void postTweet(String tweet, WFCallback<Void> callback) {
        // Check for a current user.
        if (!hasCurrentUser()) {
            throw new IllegalStateException("A current user is required");
        }

        // UnauthorizedTwitterAccess and TooManyTweets are mapped to app errors with their own
        // messages; other errors fall back to the default handling.
        WFRemoteServiceCallback<Void> serviceCallback = new WFDefaultRemoteServiceCallback<Void, Void>(getContext(), callback) {
            @Override
            public void onPostExecute(int requestId, Void result) {}

            @Override
            public void onComplete(int requestId, Void result) {
                mCallback.onComplete(null);
            }

            @Override
            public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
                // Check for a certain type of error, and map it to an app-specific error.
                if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.UnauthorizedTwitterAccess, WFAppModelErrorCode.UnauthorizedTwitterAccess, R.string.error_code_unauthorized_twitter_access)) {
                } else if (notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.TooManyTweets, WFAppModelErrorCode.TooManyTweets, R.string.error_code_too_many_tweets)) {
                } else {
                    // Allow the base class to handle the error.
                    super.onError(requestId, errorCode, errorMessage);
                }
            }
        };

        WFFramework.getRemoteService().postTweet(getContext(), tweet, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public void getNPSSurvey(int surveyId, WFCallback<String> callbaack) {
        // A null callback skips the request entirely, since the result could not be delivered
        // anywhere.
        if (callbaack != null) {
            WFRemoteServiceCallback<String> serviceCallback = new WFDefaultRemoteServiceCallback<String, String>(getContext(), callbaack) {
                @Override
                public void onPostExecute(int requestId, String surveyUrl) {}

                @Override
                public void onComplete(int requestId, String surveyUrl) {
                    if (mCallback != null) {
                        mCallback.onComplete(surveyUrl);
                    }
                }
            };

            // Only the survey URL comes back; it is passed on and not stored.
            WFFramework.getRemoteService().fetchSurveyUrl(getContext(), surveyId, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
        }
    }

    @Override
    public String getUserOpponentName(WFUser wfUser) {
        // Uses the user's display name directly, so a null user throws NullPointerException.
        return wfUser.getDisplayName();
    }

    @Override
    public boolean hasCachedFacebookFriendCount() {
        // A cached count of 0 still counts as cached; only the -1 sentinel means it is missing.
        return mCachedFacebookFriendCount != -1;
    }

    @Override
    public void markCachedFacebookFriendCountAsStale() {
        // The next getFacebookUserCount call then rebuilds the count from the Facebook friend list
        // and local storage.
        mCachedFacebookFriendCount = -1;
    }

}
