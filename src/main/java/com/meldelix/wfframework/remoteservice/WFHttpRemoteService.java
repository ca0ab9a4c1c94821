/*
 * Implements the remote game service by turning each request into a command object and running it
 * through runCommand. Most requests share two pieces of state: the authenticated user and the
 * Facebook-attached flag, which are copied onto the command before it runs. The game type is not
 * kept in a field; it is read back from the Toybox config manager, where init stored it. Callers
 * should therefore call init first, and call setAuthenticatedUser before user-scoped requests.
 * runCommand runs the command synchronously, on a plain background thread, or through a
 * RemoteServiceTask that reports back to the UI, and returns a request id only in that last mode.
 */
package com.meldelix.wfframework.remoteservice;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceTask;
import com.meldelix.wfframework.c2dm.C2dmRegistrationManager;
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
import com.meldelix.wfframework.payments.WFSmsVerificationRequest;
import com.meldelix.wfframework.remoteservice.tasks.WFBuyCoinProductCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFBuyCoinProductPackageCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFCheckTwitterAuthenticationCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFCreateGameRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFFetchSendKeyCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFFindUsersByFacebookIdsRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFFindUsersRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGenericGameServiceURLCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetAvatarsRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetCoinPacksCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetCoinProductPackagesCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetCoinProductsCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetConfigRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetGameDetailsRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetGameInventoryCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetGameRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetLeaderboardRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetUserDataRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetUserInfoRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetUserRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFGetWatchersRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFInitiateAttPurchaseCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFLoginFacebookRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFLoginUserRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFMergeAccountRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFMergeBlockDummyRequest;
import com.meldelix.wfframework.remoteservice.tasks.WFNPSGetSurveyRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFNudgeGameRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFPostTweetRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFPreviewMergeAccountRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFRegisterUserRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSendChatMessageRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSendLogsRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSendMoveRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSetCurrentUserAvatarRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSetUserInfoRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSetXpToCurrentUserRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFStartWatchingGameRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFStopWatchingGamesRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFSyncRemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFUseCoinProductCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFVerifyAmazonAppstorePurchaseCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFVerifyGooglePlayStorePurchaseCommand;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Every request method follows the same recipe: build the matching command with the call's
 * arguments and callback, copy some of the shared settings onto it, then hand it to runCommand
 * with the caller's thread mode. The setters have effect only if they run before runCommand,
 * because runCommand may hand the command to another thread at once.
 */
public class WFHttpRemoteService implements WFRemoteService {
  /**
   * User attached to most commands. It is null until setAuthenticatedUser is called and null again
   * after clearAuthenticatedUser. A command receives whatever reference this field holds when its
   * request method runs, so reassigning the field later does not change commands already built.
   */
  protected WFUser mAuthenticatedUser;
  /**
   * Facebook-attached setting copied onto most commands. It starts false and changes only through
   * setFacebookAttached and clearFacebookAttached; attachFacebookUser forces true on its own
   * command without touching this field.
   */
  protected boolean mFbAttached = false;

  @Override
  public void init(Context c, String gameType, String gwfServerUrl) {
    Toybox.getConfigManager().setString("ServerUrl", gwfServerUrl);
    Toybox.getConfigManager().setString("GameType", gameType);
  }


  /**
   * Reads the value written by init each time it is called, with null as the default. If init has
   * not run, null is what gets set as the command's game type.
   */
  protected String getGameType() {
    return Toybox.getConfigManager().getString("GameType", null);
  }

  /**
   * Only affects commands built after this call; a command already handed to runCommand keeps the
   * user it was given.
   */
  @Override
  public void setAuthenticatedUser(WFUser user) {
    mAuthenticatedUser = user;
  }

  @Override
  public void clearAuthenticatedUser() {
    mAuthenticatedUser = null;
  }

  @Override
  public void setFacebookAttached(boolean isAttached) {
    mFbAttached = isAttached;
  }

  @Override
  public void clearFacebookAttached() {
    mFbAttached = false;
  }

  @Override
  public boolean getFacebookAttached() { return mFbAttached; }

  
  /**
   * Dispatches a fully built command according to mode and returns a request id. The id stays 0 in
   * every mode except BackgroundThreadCallbackToUI. The mode decides which thread does the network
   * work and where the post-execute steps run.
   */
  protected int runCommand(Context ctx, WFRemoteServiceCommand< ? > command, ThreadMode mode) {
    int result = 0;
    // Poke the C2DM registration manager before every command.
    C2dmRegistrationManager c2dmRegistrationManager = new C2dmRegistrationManager();
    // A new manager instance is created on each call, and registration runs on the caller's thread
    // before the mode is looked at, even when the command itself will run in the background.
    c2dmRegistrationManager.registerC2dm(ctx);
    // A null mode makes this switch throw NullPointerException, so the command never runs.
    switch (mode) {
      case CurrentThread:
      // Synchronous path, also taken by any mode value not listed below. The four lifecycle steps
      // run in a fixed order on the caller's thread, so preExecute completes before execute and
      // both post steps run only after execute returns. Example: called from the UI thread with
      // CurrentThread, the UI thread blocks for the whole request and this method then returns 0.
      default: {
        command.preExecute();
        command.execute();
        command.postExecuteOnCurrentThread();
        command.postExecuteOnCallbackThread();
        break;
      }
      case BackgroundThread: {
        // The command itself is the Runnable. This method returns 0 immediately, and everything
        // the command does runs on the new thread, with no id for the caller to keep.
        new Thread(command).start();
        break;
      }
      case BackgroundThreadCallbackToUI: {
        // RemoteServiceTask runs the command on behalf of the UI. The id it assigns is returned to
        // the caller; it is the only result of this method that can differ from 0.
        RemoteServiceTask task = new RemoteServiceTask(ctx, command);
        task.execute();
        result = task.getRequestId();
        break;
      }
    }

    return result;
  }

  @Override
  public int registerUser(Context ctx, String emailAddress, String username, String password, String phoneNumber, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    // Unlike most requests, registration and both login calls set only the Facebook flag. Game
    // type and authenticated user are left unset on these commands.
    WFRemoteServiceCommand< ? > command = new WFRegisterUserRemoteServiceCommand(ctx, emailAddress, username, password, phoneNumber, callback);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int login(Context ctx, String emailAddress, String password, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    WFRemoteServiceCommand< ? > command = new WFLoginUserRemoteServiceCommand(ctx, emailAddress, password, callback);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int loginFacebookUser(Context ctx, String accessToken, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    WFRemoteServiceCommand< ? > command = new WFLoginFacebookRemoteServiceCommand(ctx, accessToken, callback);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  /**
   * Requires an authenticated user: with none set, reading its id throws NullPointerException on
   * the caller's thread before any command is built or dispatched. The current user's own id is
   * what the get-user command is given.
   */
  @Override
  public int attachFacebookUser(Context ctx, String accessToken, WFRemoteServiceCallback<WFUser> callback, ThreadMode threadMode) {
    // Attaching is done through a get-user request for the current user with the Facebook flag forced on.
    WFRemoteServiceCommand< ? > command = new WFGetUserRemoteServiceCommand(ctx, mAuthenticatedUser.getUserId(), callback);
    command.setGameType(getGameType());
    // Forced to true for this command only. mFbAttached is not changed, so later requests stay
    // unflagged unless setFacebookAttached(true) is also called.
    command.setFbAttached(true);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, threadMode);
  }



  @Override
  public int getUser(Context ctx, String handleOrId, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    // handleOrId is passed through unchanged. The same command class serves attachFacebookUser,
    // which passes the current user's id instead.
    WFRemoteServiceCommand<?> command = new WFGetUserRemoteServiceCommand(ctx, handleOrId, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getFacebookUsers(Context ctx, List<Long> facebookIds, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode mode) {
    // From here on, most request methods copy game type, Facebook flag and authenticated user. The
    // order of the three setter calls varies between methods; all of them run before runCommand.
    WFRemoteServiceCommand< ? > command = new WFFindUsersByFacebookIdsRemoteServiceCommand(ctx, facebookIds, callback);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int findUsers(Context ctx, List<String> emails, List<String> phoneNumbers, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode mode) {
    WFRemoteServiceCommand< ? > command = new WFFindUsersRemoteServiceCommand(ctx, emails, phoneNumbers, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int createGameAgainstUser(Context ctx, long opponentId, String gameData, WFGame.WFGameCreationType createType, WFRemoteServiceCallback<WFGame> callback, ThreadMode mode) {
    // The creation type is set after construction rather than passed to the constructor, so the
    // caller's createType decides how the game against opponentId is created.
    WFRemoteServiceCommand< ? > command = new WFCreateGameRemoteServiceCommand(ctx, opponentId, gameData, callback);
    command.setGameType(getGameType());
    command.setCreateType(createType);
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int createGameAgainstRandomOpponent(Context ctx, String gameData, WFRemoteServiceCallback<WFGame> callback, ThreadMode mode) {
    // Passes -1L where createGameAgainstUser passes an opponent id and fixes the creation type to
    // Random, so callers cannot choose another type through this method.
    WFRemoteServiceCommand< ? > command = new WFCreateGameRemoteServiceCommand(ctx, -1L, gameData, callback);
    command.setGameType(getGameType());
    command.setCreateType(WFGame.WFGameCreationType.Random);
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getUserInfo(Context ctx, long gwfId, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    // Looks a user up by a numeric gwfId, while getUser takes a string handle or id; both return a
    // WFUser through the callback.
    WFRemoteServiceCommand< ? > command = new WFGetUserInfoRemoteServiceCommand(ctx, gwfId, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int setUserInfo(Context ctx, long gwfId, String emailAddress, String password, String username, String phoneNumber, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // The profile fields reach the constructor in the order email, password, username, phone
    // number. registerUser uses email, username, password, phone number, so swapping arguments
    // between the two calls mixes up username and password.
    WFRemoteServiceCommand< ? > command = new WFSetUserInfoRemoteServiceCommand(ctx, gwfId, emailAddress, password, username, phoneNumber, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getGame(Context ctx, int gameId, WFRemoteServiceCallback<WFGame> callback, ThreadMode mode) {
    // Game ids are int here and in getGameDetails but long in the watching, inventory, nudge and
    // move methods, so a long id must be narrowed before it can be passed here.
    WFRemoteServiceCommand< ? > command = new WFGetGameRemoteServiceCommand(ctx, gameId, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getGameDetails(Context ctx, int gameId, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback, ThreadMode mode) {
    // Delivers a WFRemoteServiceSyncResult, the same result type as serviceSync, rather than a
    // single WFGame as getGame does.
    WFRemoteServiceCommand< ? > command = new WFGetGameDetailsRemoteServiceCommand(ctx, gameId, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  /**
   * Returns void and discards runCommand's result, which is always 0 on this synchronous path.
   * Results reach the caller only through the callback.
   */
  @Override
  public void serviceSync(Context ctx, Date gamesSince, long lastChatMessageId, long lastMoveId, WFRemoteServicePollType pollType, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback) {
    // The command's constructor takes lastMoveId before lastChatMessageId, the reverse of this
    // method's parameter order, and a -1L precedes the callback. Swapping the two ids here would
    // silently send each value in the other's place.
    WFRemoteServiceCommand< ? > command = new WFSyncRemoteServiceCommand(ctx, gamesSince, lastMoveId, lastChatMessageId, pollType, -1L, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    // This command always runs on the current thread.
    runCommand(ctx, command, ThreadMode.CurrentThread);
  }

  @Override
  public int sendMove(Context ctx, int x1, int x2, int y1, int y2, int promoted, String text, long gameId, int primaryKey, int moveIndex, int boardChecksum, Map<String,String> customParameters, WFRemoteServiceCallback<WFMove> callback, ThreadMode mode) {
    // All move fields, including the checksum, move index and custom parameters map, are forwarded
    // in parameter order without any checks at this level.
    WFRemoteServiceCommand< ? > command = new WFSendMoveRemoteServiceCommand(ctx, x1, x2, y1, y2, promoted, text, gameId, primaryKey, moveIndex, boardChecksum, customParameters, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int sendChatMessage(Context ctx, String message, int code, long userId, long chatSessionId, WFRemoteServiceCallback<WFChatMessage> callback, ThreadMode mode) {
    // Message text, code, userId and chatSessionId go to the command unchanged, and the sent
    // message comes back typed as WFChatMessage.
    WFRemoteServiceCommand< ? > command = new WFSendChatMessageRemoteServiceCommand(ctx, message, code, userId, chatSessionId, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int sendLogs(Context ctx, List<String> logs, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // The log lines are handed over as the caller's list; the callback result type is Void.
    WFRemoteServiceCommand< ? > command = new WFSendLogsRemoteServiceCommand(ctx, logs, callback);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);
    command.setAuthenticatedUser(mAuthenticatedUser);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getAvatarsForUsers(Context ctx, List<Long> userIds, WFRemoteServiceCallback<Map<Long, String>> callback, ThreadMode mode) {
    // From here through stopWatchingGames, the authenticated user is set first. The callback
    // result maps each Long key to an avatar string.
    WFRemoteServiceCommand< ? > command = new WFGetAvatarsRemoteServiceCommand(ctx, userIds, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType(getGameType());
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int setCurrentUserAvatar(Context ctx, String gameAvatarKey, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // Only the avatar key identifies the change; the target is the authenticated user copied onto
    // the command, not a user id argument.
    WFRemoteServiceCommand< ? > command = new WFSetCurrentUserAvatarRemoteServiceCommand(ctx, gameAvatarKey, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getCurrentUserData(Context ctx, WFRemoteServiceCallback<WFUserData> callback, ThreadMode mode) {
    // Takes no user id; which user's data is fetched comes only from the authenticated user set on
    // the command.
    WFRemoteServiceCommand< ? > command = new WFGetUserDataRemoteServiceCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int setXpToCurrentUser(Context ctx, int xp, int level, long moveId, WFRemoteServiceCallback<WFUserData> callback, ThreadMode mode) {
    // XP, level and moveId travel together in one request, and the callback receives WFUserData,
    // the same type getCurrentUserData returns.
    WFRemoteServiceCommand< ? > command = new WFSetXpToCurrentUserRemoteServiceCommand(ctx, xp, level, moveId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getGameWatchers(Context ctx, List<Long> userIds, WFRemoteServiceCallback<Map<Long, Long>> callback, ThreadMode mode) {
    // Takes a list of user ids and delivers a map from Long to Long through the callback.
    WFRemoteServiceCommand< ? > command = new WFGetWatchersRemoteServiceCommand(ctx, userIds, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int startWatchingGame(Context ctx, long gameId, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // Watching is started for one game at a time by its long id.
    WFRemoteServiceCommand< ? > command = new WFStartWatchingGameRemoteServiceCommand(ctx, gameId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int stopWatchingGames(Context ctx, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // Takes no game id, so one call is not tied to any particular startWatchingGame call.
    WFRemoteServiceCommand< ? > command = new WFStopWatchingGamesRemoteServiceCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType( getGameType() );
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int previewAccountMerge(Context ctx, String email, String password, String fbToken, WFRemoteServiceCallback<List<WFUser>> callback, ThreadMode mode) {
    // The merge group (preview, merge, block) and getConfig set no game type, so those commands
    // keep their own default. Only the authenticated user and the Facebook flag are copied.
    WFRemoteServiceCommand< ? > command = new WFPreviewMergeAccountRemoteServiceCommand(ctx, email, password, fbToken, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int mergeAccount(Context ctx, String email, String password, String fbToken, WFRemoteServiceCallback<Void> callback, ThreadMode mode) {
    // Email, password and fbToken go through in the same order as in previewAccountMerge, but the
    // callback result here is Void instead of a user list.
    WFRemoteServiceCommand< ? > command = new WFMergeAccountRemoteServiceCommand(ctx, email, password, fbToken, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int blockMerge(Context ctx, long userId, WFRemoteServiceCallback<WFUser> callback, ThreadMode mode) {
    // userId is the only request input. Like the rest of the merge group, this command carries no
    // game type.
    WFRemoteServiceCommand< ? > command = new WFMergeBlockDummyRequest(ctx, userId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getConfig(Context ctx, WFRemoteServiceCallback<Map<String, Object>> callback, ThreadMode mode) {
    // Takes no request arguments; the callback delivers a map from String keys to Object values.
    WFRemoteServiceCommand< ? > command = new WFGetConfigRemoteServiceCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getCoinPacks(Context ctx, WFRemoteServiceCallback<List<WFCoinPack>> callback, ThreadMode mode) {
    // The coin and purchase methods that follow all copy the authenticated user, the Facebook flag
    // and the game type, in that order.
    WFRemoteServiceCommand< ? > command = new WFGetCoinPacksCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getCoinProducts(Context ctx, WFRemoteServiceCallback<List<WFCoinProduct>> callback, ThreadMode mode) {
    WFRemoteServiceCommand< ? > command = new WFGetCoinProductsCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int getCoinProductPackages(Context ctx, WFRemoteServiceCallback<List<WFCoinProductPackage>> callback, ThreadMode mode) {
    WFRemoteServiceCommand< ? > command = new WFGetCoinProductPackagesCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int buyCoinProduct(Context ctx, String coinProductId, WFRemoteServiceCallback<WFBuyCoinProductResult> callback, ThreadMode mode) {
    // coinProductId is a string; the same id type identifies the item in useInventoryItem.
    WFRemoteServiceCommand< ? > command = new WFBuyCoinProductCommand(ctx, coinProductId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int buyCoinProductPackage(Context ctx, String coinProductPackageId, WFRemoteServiceCallback<WFBuyCoinProductPackageResult> callback, ThreadMode mode) {
    // Works like buyCoinProduct but takes a package id and delivers a
    // WFBuyCoinProductPackageResult.
    WFRemoteServiceCommand< ? > command = new WFBuyCoinProductPackageCommand(ctx, coinProductPackageId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int verifyGooglePlayStorePurchase(Context ctx, String purchaseData, String purchaseSignature, WFRemoteServiceCallback<Boolean> callback, ThreadMode mode) {
    // Purchase data and signature are forwarded untouched. The Boolean callback type is shared
    // with the Amazon, ATT and Twitter-status methods.
    WFRemoteServiceCommand<?> command = new WFVerifyGooglePlayStorePurchaseCommand(ctx, purchaseData, purchaseSignature, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }

  @Override
  public int verifyAmazonAppstorePurchase(Context ctx, String itemSku, String requestId, String purchaseUserId, String purchaseToken, WFRemoteServiceCallback<Boolean> callback, ThreadMode mode) {
    // The four store values are forwarded in the order itemSku, requestId, purchaseUserId,
    // purchaseToken; swapping requestId and purchaseUserId at a call site would not be caught
    // here, since both are strings.
    WFRemoteServiceCommand<?> command = new WFVerifyAmazonAppstorePurchaseCommand(ctx, itemSku, requestId, purchaseUserId, purchaseToken, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, mode);
  }


  @Override
  public int initiateAttStorePurchase(Context ctx, String itemSku, String phoneNumber, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode) {
    // itemSku and phoneNumber are passed to the command as given, with the same shared settings as
    // the other purchase calls.
    WFRemoteServiceCommand<?> command = new WFInitiateAttPurchaseCommand(ctx, itemSku, phoneNumber, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int initiateAttVerification(Context ctx, String code, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode) {
    // Built from WFSmsVerificationRequest, which is imported from the payments package rather than
    // the tasks package, but it is dispatched through runCommand like any other command.
    WFRemoteServiceCommand<?> command = new WFSmsVerificationRequest(ctx, code, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }


  @Override
  public int isUserLoggedIntoTwitter(Context ctx, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode) {
    // The Twitter status check and tweet posting use the same dispatch and shared settings as the
    // game requests.
    WFRemoteServiceCommand<?> command = new WFCheckTwitterAuthenticationCommand(ctx, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());
    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int postTweet(Context ctx, String message, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode) {
    // The message text is forwarded as given; the callback result type is Void.
    WFRemoteServiceCommand<?> command = new WFPostTweetRemoteServiceCommand(ctx, message, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());
    return runCommand(ctx, command, threadMode);
  }


  @Override
  public int useInventoryItem(Context ctx, String coinProductId, long gameId, WFRemoteServiceCallback<Boolean> callback, ThreadMode threadMode) {
    // The coin product id is scoped to one game by gameId, and the Boolean callback type matches
    // the store verification calls.
    WFRemoteServiceCommand<?> command = new WFUseCoinProductCommand(ctx, coinProductId, gameId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int getGameInventory(Context ctx, long gameId, WFRemoteServiceCallback<List<WFGameInventoryItem>> callback, ThreadMode threadMode) {
    WFRemoteServiceCommand<?> command = new WFGetGameInventoryCommand(ctx, gameId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int getLeaderboardEntries(Context ctx, List<Long> gwfIds, List<Long> facebookIds, WFRemoteServiceCallback<List<WFLeaderboardEntry>> callback, ThreadMode threadMode) {
    // gwfIds and facebookIds are separate lists, both forwarded as given.
    WFRemoteServiceCommand<?> command = new WFGetLeaderboardRemoteServiceCommand(ctx, gwfIds, facebookIds, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setFbAttached(mFbAttached);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int genericGameServiceURL(Context ctx, String url, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode) {
    // This method and the three after it set no Facebook flag, so the command keeps its own
    // default even when mFbAttached is true. Only the user and the game type are copied.
    WFRemoteServiceCommand<?> command = new WFGenericGameServiceURLCommand(ctx, url, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }


  @Override
  public int nudgeGame(Context ctx, long gameId, WFRemoteServiceCallback<Void> callback, ThreadMode threadMode) {
    // The nudged game is named only by its long gameId.
    WFRemoteServiceCommand<?> command = new WFNudgeGameRemoteServiceCommand(ctx, gameId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }


  @Override
  public int fetchSendkey(Context ctx, String channel, String category, String subcategory, String toUid, WFRemoteServiceCallback<String> callback, ThreadMode threadMode) {
    // channel, category, subcategory and toUid are forwarded in that order, and the callback
    // delivers a single String.
    WFRemoteServiceCommand<?> command = new WFFetchSendKeyCommand(ctx, channel, category, subcategory, toUid, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }

  @Override
  public int fetchSurveyUrl(Context ctx, int surveyId, WFRemoteServiceCallback<String> callback, ThreadMode threadMode) {
    // surveyId is the only request input, and the callback delivers a single String.
    WFRemoteServiceCommand<?> command = new WFNPSGetSurveyRemoteServiceCommand(ctx, surveyId, callback);
    command.setAuthenticatedUser(mAuthenticatedUser);
    command.setGameType(getGameType());

    return runCommand(ctx, command, threadMode);
  }
}
