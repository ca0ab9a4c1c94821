package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

import java.util.Date;
import java.util.List;

/**
 * This class serves as the primary interface to the user system.
 */
public interface WFUserCenter {

    /**
     * Initializes the UserCenter. This always must be called prior to making any calls into the UserCenter!
     * @param pContext Context to operate in.
     */
    void init(Context pContext);

    /**
     * Logs the current user out.
     * @param pCallback Callback to execute after the current user logs out.
     */
    void logout(WFCallback<Void> pCallback);

    /**
     * Call when the user has signed the EULA.
     * @param pDate user's EULA Date
     */
    void setCurrentUserSignedEulaDate(Date pDate);

    /**
     * Returns the user preferences.
     * @return The user preferences.
     */
    WFUserPreferences getUserPreferences();

    /**
     * Gets the current user from the framework. This may not be up to date with the server.
     * @return The current user, null if the current user logged out or does not exist.
     */
    WFUser getCurrentUser();
    
    /**
     * Returns whether there is a current user.
     * @return True if there is a current user, otherwise false.
     */
    boolean hasCurrentUser();

    /**
     * Gets the current user's information from the server.
     * @param pCallback Callback to execute after the server returns and the user gets set.
     */
    void getCurrentUserInfo(WFCallback<WFUser> pCallback);

    /**
     * Returns whether user data is enabled.
     * @return true if user data is enabled
     */
    boolean isUserDataEnabled();
    
    /**
     * Send extra data such as coins and levels should we send it
     * @return true if we should
     */
    boolean isExtraDataAcquisitionEnabled();

    /**
     * Sends a tweet with the given message using the user's linked Twitter account.
     * @param pTweetMessage The message to tweet.
     * @param pCallback The callback to execute with the result of the tweet.
     */
    void postTweet(String pTweetMessage, WFCallback<Void> pCallback);

    /**
     * Checks if the current user is logged into Twitter or not.
     * @param pCallback The callback to determine if the user is logged into Twitter or not.
     */
    void isUserLoggedIntoTwitter(WFCallback<Boolean> pCallback);

    /**
     * Previews the accounts that would be merged for the given credentials and merge token.
     * @param pUsernameOrEmail The username or email of the account.
     * @param pPassword The password of the account.
     * @param pMergeToken The merge token.
     * @param pCallback Callback receiving the users involved in the merge.
     */
    void previewAccountMerge(String pUsernameOrEmail, String pPassword, String pMergeToken,
                             WFCallback<List<WFUser>> pCallback);

    /**
     * Merges the account with the given credentials using the merge token.
     * @param pUsernameOrEmail The username or email of the account.
     * @param pPassword The password of the account.
     * @param pMergeToken The merge token.
     * @param pCallback Callback receiving whether the merge succeeded.
     */
    void mergeAccount(String pUsernameOrEmail, String pPassword, String pMergeToken,
                      WFCallback<Boolean> pCallback);

    /**
     * Logs into the framework with the given username and password.
     * @param pHashedPassword the client must have already sha1 the password.
     */
    void loginUser(String pUsername, String pHashedPassword, WFCallback<WFUser> pCallback);

    /**
     * Logs in as the given username WITHOUT a password.
     */
    void offlineLogin(String pUsername, WFCallback<WFUser> pCallback);

    /**
     * Registers a user with the given username and password.
     * @param pHashedPassword the client must have already sha1 the password.
     */
    void registerUser(String pUsername, String pHashedPassword, WFCallback<WFUser> pCallback);

    /**
     * Logs in with the given username or email.
     */
    void loginUser(String pUsernameOrEmail, WFCallback<WFUser> pCallback);

    /**
     * Sets additional user information for the current user.
     * @param pPlatform The phone type.
     * @param pIdentifier Device identifier.
     * @param pCallback Callback to execute after the server returns with user info.
     */
    void setCurrentUserInfo(String pName, String pEmail, String pPlatform, String pIdentifier,
                            WFCallback<WFUser> pCallback);

    /**
     * Returns a {@link com.meldelix.wfframework.datamodel.WFUser} object with the given user id. This may return null if the object
     * does not exist.
     * @param pUserId The user id of the user.
     * @return The cached {@link com.meldelix.wfframework.datamodel.WFUser} object for the given user, null if the user cannot be found.
     */
    WFUser getUser(long pUserId);

    void getUser(String pName, WFCallback<WFUser> pCallback);

    /**
     * This gets the user information from the given Facebook id and passes it into the callback.
     * @param pFacebookId The Facebook id of the user to get info for.
     * @param pCallback The callback to execute with the {@link com.meldelix.wfframework.datamodel.WFUser} object.
     */
    void getFacebookUser(long pFacebookId, WFCallback<WFUser> pCallback);

    /**
     * This gets the {@link com.meldelix.wfframework.datamodel.WFUser} object from the given Facebook id. This only searches the cache!
     * @param pFacebookId The Facebook id of the user to get info for.
     * @return The {@link com.meldelix.wfframework.datamodel.WFUser} object, or null if the user is not found in the cache.
     */
    WFUser getFacebookUser(long pFacebookId);

    /**
     * Gets a list of users from facebook IDs. Will call the callback with results.
     * @param pFacebookIds The list of Facebook IDs.
     * @param pCallback The callback to pass the list of resulting users.
     */
    void getFacebookUsers(List<Long> pFacebookIds, WFCallback<List<WFUser>> pCallback);

    /**
     * Attach a Facebook account to the current account.
     * @param pClientData The Facebook client data token.
     * @param pCallback Callback to execute after the server attaches the user.
     */
    void attachFacebookUser(String pClientData, WFCallback<WFUser> pCallback);

    /**
     * Logs in with the given Facebook client data.
     * @param pClientData The Facebook client data token.
     * @param pCallback Callback receiving the logged in user.
     */
    void loginFacebookUser(String pClientData, WFCallback<WFUser> pCallback);

    /**
     * Refreshes the Facebook user with the given client data.
     * @param pClientData The Facebook client data token.
     * @param pCallback Callback receiving the refreshed user.
     */
    void refreshFacebookUser(String pClientData, WFCallback<WFUser> pCallback);

    /**
     * Logs out only the linked Facebook session; the callback fires once logout completes.
     */
    void logoutFacebookUser(WFCallback<Void> pCallback);

    /**
     * Creates a Opponent, if one does not exist for the {@link com.meldelix.wfframework.datamodel.WFUser}. If the opponent exists, update it.
     * @param pOpponent The opponent to create or update
     */
    void createOrUpdateOpponentUser(WFUser pOpponent);

    /**
     * Gets the number of cached Facebook users we have.
     * @return The number of cached Facebook users we have.
     */
    int getFacebookUserCount();

    /**
     * Gets the number of cached Facebook users that are new.
     * @return The number of cached Facebook users that are new.
     */
    int getFacebookNewUserCount();

    /**
     * Sets the Facebook new flag for a list of user IDs.
     * @param pUserIds The list of user IDs to set the flag for.
     * @param pIsNew Whether the flag should be set to true (new) or false (existing).
     */
    void setUsersFacebookNew(List<Long> pUserIds, boolean pIsNew);

    /**
     * Waits for a pending account merge.
     * @param pCallback Callback receiving the user.
     */
    void blockForMerge(WFCallback<WFUser> pCallback);

    /**
     * Gets the opponent name with the given capitalization from the user.
     * @param pUser The user to get the opponent name with capitalization from.
     * @return The opponent name for the user.
     */
    String getUserOpponentName(WFUser pUser);

    /**
     * Finds users by the given emails and phone numbers.
     *
     * @param pEmails Emails to look up.
     * @param pPhoneNumbers Phone numbers to look up.
     * @param pCallback Callback receiving the users found.
     */
    void findUsers(List<String> pEmails, List<String> pPhoneNumbers, WFCallback<List<WFUser>> pCallback);

    /**
     * True when a Facebook friend count is cached, whether fresh or stale.
     */
    boolean hasCachedFacebookFriendCount();

    /**
     * Marks the cached count stale so the next read is expected to refresh it.
     */
    void markCachedFacebookFriendCountAsStale();

    /**
     * Sets the current user's XP value locally.
     */
    void setCurrentUserXp(long pXp);
    /**
     * Sets the current user's coin balance locally.
     */
    void setCurrentUserCoins(long pCoins);
    /**
     * Sends an XP change of the given type; the callback receives the updated user data.
     */
    void setXpToCurrentUser(int pXp, int pType, long pReturnXpPPC, WFCallback<WFUserData> pCallback);
    /**
     * Fetches the survey for the given id; the callback receives it as a string.
     */
    void getNPSSurvey(int pSurveyId, final WFCallback<String> pCallback);
}
