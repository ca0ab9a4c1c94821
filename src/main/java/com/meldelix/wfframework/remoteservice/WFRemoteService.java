/*
 * Declares the client for the game server: registration and login, profile and social lookups,
 * games and moves, chat, inventory, coin commerce, purchase verification, syncing and log upload.
 * Each request method takes a Context and a WFRemoteServiceCallback typed to its result. Most also
 * take a ThreadMode and return an int, and every callback method receives an int requestId. init,
 * the authenticated-user calls and the Facebook-attached flag calls only set or read state on the
 * service. serviceSync has neither a ThreadMode nor a return value.
 */
package com.meldelix.wfframework.remoteservice;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFRemoteServicePollType;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface WFRemoteService {
    /**
     * Setup call taking a publisher id and a developer key; unlike the request methods it has no
     * callback and returns nothing.
     */
    void init(Context context, String publisherId, String devKey);

    int registerUser( Context context, String facebookId, String accessToken, String username, String locale, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int loginFacebookUser( Context context, String accessToken, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int login( Context context, String username, String password, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int isUserLoggedIntoTwitter( Context context, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    int getUser( Context context, String userId, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int fetchSurveyUrl( Context context, int userId, WFRemoteServiceCallback<String> callback, ThreadMode threadMode);

    int fetchSendkey(Context context, String sendkeyType, String recipient, String subject, String instructions, WFRemoteServiceCallback<String> callback, ThreadMode threadMode);

    int postTweet( Context context, String tweetMessage, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    int getConfig( Context context, WFRemoteServiceCallback<Map<String, Object>> callback, ThreadMode threadMode);

    /**
     * The signed-in user is held as state on the service, not passed per request; the login and
     * registration methods deliver a WFUser through their callbacks, which a caller can store here
     * and later drop with clearAuthenticatedUser.
     */
    void setAuthenticatedUser(WFUser user);

    void clearAuthenticatedUser();

    int getUserInfo( Context context, long userId, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int attachFacebookUser( Context context, String accessToken, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int setUserInfo( Context context, long userId, String emailAddress, String username, String locale, String facebookId, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    /**
     * Users can be searched by username list, Facebook id list, or both, and matches come back as
     * one list.
     */
    int findUsers( Context context, List<String> usernameList, List<String> fbIdList, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode threadMode);

    int getLeaderboardEntries( Context context, List<Long> leaderboardEntryIds, List<Long> friendIds, WFRemoteServiceCallback<List<WFLeaderboardEntry>> callback, ThreadMode threadMode);

    /**
     * The result maps each user id to a string for that user's avatar.
     */
    int getAvatarsForUsers( Context context, List<Long> userIds, WFRemoteServiceCallback<Map<Long, String> > callback, ThreadMode threadMode);

    int sendChatMessage( Context context, String text, int gameId, long toUserId, long fromUserId, WFRemoteServiceCallback<WFChatMessage> callback, ThreadMode threadMode);

    /**
     * A move carries the whole game state as a string with its checksum, plus move index, points,
     * remaining turns and time, game status, both player ids and a free-form map of string pairs;
     * the server's accepted move comes back as a WFMove.
     */
    int sendMove( Context context, int gameId, int myPlayerId, int toPlayerId, int gameStatus, int remainingTurns, String gameState, long checksum, int moveIndex, int points, int remainingTime, Map<String, String> info, WFRemoteServiceCallback<WFMove> callback, ThreadMode threadMode);

    /**
     * Both the previous and the new XP are sent, together with the game they relate to.
     */
    int setXpToCurrentUser( Context context, int previousXp, int newXp, long gameId, WFRemoteServiceCallback<WFUserData> callback, ThreadMode threadMode);

    int getFacebookUsers( Context context, List<Long> userIds, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode threadMode);

    int stopWatchingGames( Context context, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    int startWatchingGame( Context context, long gameId, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    int getGame( Context context, int gameId, WFRemoteServiceCallback<WFGame> callback, ThreadMode threadMode);

    /**
     * Unlike the random-opponent call, this one names the opponent and also takes a
     * WFGame.WFGameCreationType.
     */
    int createGameAgainstUser( Context context, long userId, String gameSpecificData, WFGame.WFGameCreationType gameCreationType, WFRemoteServiceCallback<WFGame> callback, ThreadMode threadMode);

    int createGameAgainstRandomOpponent( Context context, String gameSpecificData, WFRemoteServiceCallback<WFGame> callback, ThreadMode threadMode);

    int nudgeGame( Context context, long gameId, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    /**
     * Account merge takes up to three calls: the preview returns the users that would be affected,
     * mergeAccount performs the merge with the same arguments, and blockMerge takes the Facebook
     * id as a long rather than a String.
     */
    int previewAccountMerge( Context context, String facebookId, String accessToken, String email, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode threadMode);

    int mergeAccount( Context context, String facebookId, String accessToken, String email, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    int blockMerge( Context context, long facebookId, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode);

    int getGameInventory( Context context, long gameId, WFRemoteServiceCallback<List<WFGameInventoryItem>> callback, ThreadMode threadMode);

    int useInventoryItem( Context context, String item, long gameId, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    int getCoinProducts( Context context, WFRemoteServiceCallback<List<WFCoinProduct>> callback, ThreadMode threadMode);

    int getCoinProductPackages( Context context, WFRemoteServiceCallback<List<WFCoinProductPackage>> callback, ThreadMode threadMode);

    /**
     * Buying works by product or package id, and each returns its own result type.
     */
    int buyCoinProduct( Context context, String productId, WFRemoteServiceCallback<WFBuyCoinProductResult> callback, ThreadMode threadMode);

    int buyCoinProductPackage( Context context, String productPackageId, WFRemoteServiceCallback<WFBuyCoinProductPackageResult> callback, ThreadMode threadMode);

    int getCoinPacks( Context context, WFRemoteServiceCallback<List<WFCoinPack>> callback, ThreadMode threadMode);

    int getCurrentUserData( Context context, WFRemoteServiceCallback<WFUserData> callback, ThreadMode threadMode);

    int setCurrentUserAvatar( Context context, String imageBase64, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    /**
     * Polls for changes since lastSyncTime for the given ids and poll type; the outcome arrives
     * only through the callback.
     */
    void serviceSync(Context context, Date lastSyncTime, long gid, long gameId, WFRemoteServicePollType pollType, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback);

    /**
     * Returns the same sync result type as serviceSync, but for a single game and with a
     * ThreadMode.
     */
    int getGameDetails(Context context, int gameId, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback, ThreadMode threadMode );

    /**
     * A flag kept on the service that can be set, read and cleared; it takes no Context and makes
     * no request.
     */
    void setFacebookAttached(boolean isFacebookAttached);

    boolean getFacebookAttached();

    void clearFacebookAttached();

    /**
     * The result maps each game id to a Long for that game's watchers.
     */
    int getGameWatchers( Context context, List<Long> gameIds, WFRemoteServiceCallback<Map<Long, Long>> callback, ThreadMode threadMode);

    int sendLogs( Context context, List<String> logs, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

    /**
     * The Att flow has two steps: one call starts the purchase and a second sends the SMS code;
     * each reports a Boolean.
     */
    int initiateAttStorePurchase( Context context, String productId, String productName, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    int initiateAttVerification( Context context, String smsCode, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    /**
     * Google Play verification takes a product id and purchase token, while Amazon Appstore
     * verification takes the user id, sku, receipt id and token.
     */
    int verifyGooglePlayStorePurchase( Context context, String productId, String purchaseToken, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    int verifyAmazonAppstorePurchase( Context context, String userId, String sku, String receiptId, String token, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode);

    /**
     * Calls a URL given by the caller instead of a fixed endpoint and returns no data.
     */
    int genericGameServiceURL(Context context, String url, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode);

}
