/*
 * Exposes game, chat, move, stored-data, sound, screen, inventory, config and analytics operations
 * as flat static methods that always act on the framework's current game. Most methods first call
 * getGameId, then read from or write to the game center, local storage or one of the data homes.
 * Operations that finish later take a string callback, which the delegate turns into a typed
 * callback object before the framework call is made. The delegate must therefore be set with
 * setWFBindingsDelegate before any such call, or before any show, hide or return call, because it
 * is used without a null check. Many getters and setters catch exceptions, log them and report
 * null, false or -1 instead.
 */
package com.meldelix.wfframework.jni;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.CIPROManager;
import com.meldelix.toybox.analytics.GameModeManager;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameCenterSubmitMoveCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFChatMessage;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFTransientData;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so the only shared state is the delegate, the ad handler and the
 * framework singletons these methods reach through.
 */
public class WFBindings {
    private static final String TAG = WFBindings.class.getSimpleName();

    /**
     * Null until setWFBindingsDelegate runs; any method below that calls through it throws a
     * NullPointerException while it is still null.
     */
    private static WFBindingsDelegate sWFBindingsDelegate = null;

    /**
     * Replaces any earlier delegate with no synchronization, so the last caller wins for every
     * later call.
     */
    public static void setWFBindingsDelegate(final WFBindingsDelegate pWFBindingsDelegate) {
        sWFBindingsDelegate = pWFBindingsDelegate;
    }

    /**
     * Each onCreate method maps the caller's callback string to a typed framework callback, and
     * each show, hide or return method's boolean is handed straight back to the caller of the
     * matching binding.
     */
    public static interface WFBindingsDelegate {

        public WFCallback<WFChatMessage> onCreateSendChatCallback(final String pCallback);

        public WFCallback<WFGame> onCreateRematchGameCallback(final String pCallback);

        public WFGameCenterSubmitMoveCallback onCreateSendMoveCallback(final String pCallback);

        public WFGameCenterSubmitMoveCallback onCreateDrawMoveCallback(final String pCallback);

        public WFGameCenterSubmitMoveCallback onCreateGameOverMoveCallback(final String pCallback);

        public WFGameCenterSubmitMoveCallback onCreateResignMoveCallback(final String pCallback);

        public WFGameCenterSubmitMoveCallback onCreateDeclineInviteMoveCallback(final String pCallback);

        public WFCallback<WFGameManager> onCreateSetCurrentGameCallback(final String pCallback);

        public boolean onShowChat(final boolean pAnimated);

        public boolean onHideChat(final boolean pAnimated);

        public boolean onShowStore(final boolean pAnimated);

        public boolean onHideStore(final boolean pAnimated);

        public boolean onShowAd(final boolean pAnimated);

        public boolean onHideAd(final boolean pAnimated);

        public boolean returnToGameList();

        public WFCallback<Boolean> onCreateInventoryCenterUseInventoryItemCallback(String pCallback);
    }

// Begin:  WFG wrapped bindings

    public static long getUserId() {
        // Returns -1 when there is no current game, and otherwise the signed-in user's id, without
        // checking the game's player list.
        long vGameId = getGameId();
        if (vGameId == -1) {
            return -1;
        } else {
            return WFFramework.getUserCenter().getCurrentUser().getUserId();
        }
    }

    public static long getGameCreatorUserId() {
        long vReturnId = -1;
        // If getGame finds nothing for the current id, including the -1 "no game" id, the result
        // stays -1.
        WFGame vGame = WFFramework.getGameCenter().getGame(getGameId());
        if (vGame != null) {
            vReturnId = vGame.getCreatedByUserId();
        }
        return vReturnId;
    }

    public static long getPlayerUserId(final int pPlayerIndex) {
        // Only indices 0 and 1 are mapped, to player 1 and player 2; any other index returns 0
        // rather than -1, e.g. pPlayerIndex 2 gives 0.
        long vPlayerUserId = 0;

        if(pPlayerIndex == 0) {
            vPlayerUserId = WFFramework.getGameCenter().getCurrentGameManager().getPlayer1().getUserId();
        } else if(pPlayerIndex == 1) {
            vPlayerUserId = WFFramework.getGameCenter().getCurrentGameManager().getPlayer2().getUserId();
        }

        return vPlayerUserId;
    }

    public static long getChatUserId(final int pChatIndex) {
        // The message list is fetched again from local storage on every call; an index at or past
        // its end returns -1, e.g. index 3 with three messages.
        List<WFChatMessage> vChat = WFFramework.getLocalStorage().findChatMessagesByGameId(getGameId());
        if(vChat.size() <= pChatIndex) {
            return -1;
        }

        return vChat.get(pChatIndex).getUserId();
    }

    public static long getMoveUserId(final int pMoveIndex) {
        // A missing move at this index is reported as -1 instead of throwing.
        WFMove vMove = WFFramework.getGameCenter().getCurrentGameManager().getMove(pMoveIndex);
        if ( vMove == null ) {
            return -1;
        }
        return vMove.getUserId();
    }

    public static String getUserDisplayName() {
        // Returns null when no user is signed in.
        WFUser vUser = WFFramework.getUserCenter().getCurrentUser();
        if (vUser == null) {
            return null;
        }
        return vUser.getDisplayName();
    }

    public static String getUserDisplayName(final long pUserId) {
        // Looks the user up by id, so other players' names are available too; unknown ids give
        // null.
        WFUser vUser = WFFramework.getUserCenter().getUser(pUserId);
        if (vUser == null) {
            return null;
        }
        return vUser.getDisplayName();
    }

    public static String getUserData(final long pUserId) {
        WFUser vUser = WFFramework.getUserCenter().getUser(pUserId);
        if (vUser == null) {
            return null;
        }
        return null;
    }

    public static String getUserDataObject(final long pUserId, final String pKey) {
        WFUser vUser = WFFramework.getUserCenter().getUser(pUserId);
        if (vUser == null) {
            return null;
        }
        return null;
    }

    /**
     * Other methods treat -1 from this call as "no current game".
     */
    public static long getGameId() {
        return WFFramework.getGameCenter().getCurrentGameId();
    }

    // HACK BEGIN: Database-related convenience Hacks
    // HACK BEGIN: GAME-DATA
    public static String getGameData() {
        // If no game is found, the resulting exception is caught and logged, and null is returned.
        String vReturnVal = null;

        long vGameId = getGameId();
        WFGame vGame = WFFramework.getGameCenter().getGame(vGameId);

        try {
            vReturnVal = vGame.getGameData();
        } catch (Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vReturnVal;
    }

    /**
     * Updates the in-memory game first, then persists its data through the game data home; true
     * only when both steps finish without an exception.
     */
    public static boolean setGameData(final String pGameData) {
        boolean vSuccessFlag = false;

        long vGameId = getGameId();
        WFGame vGame = WFFramework.getGameCenter().getGame(vGameId);

        try {
            vGame.setGameData(pGameData);
            WFFramework.getGameDataHome().updateGameData(vGameId, vGame.getGameData());
            vSuccessFlag = true;
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vSuccessFlag;
    }

    /**
     * Empty or null game data returns null without parsing, and a key that is absent from the JSON
     * also gives null.
     */
    public static String getGameDataObject(final String pKey) {
        String vReturnVal = null;

        long vGameId = getGameId();
        WFGame vGame = WFFramework.getGameCenter().getGame(vGameId);

        try {
            String vGameData = vGame.getGameData();
            if (!TextUtils.isEmpty(vGameData)) {
                JSONObject vGameDataJSONObject = new JSONObject(vGameData);
                // opt avoids an exception for absent keys, and toString turns any value into text,
                // e.g. {"score":12} with key "score" returns "12", while a nested object comes
                // back as its JSON text.
                Object vValue = vGameDataJSONObject.opt(pKey);
                if (vValue != null) {
                    vReturnVal = vValue.toString();
                }
            }
        } catch (Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vReturnVal;
    }

    public static boolean setGameDataObject(final String pKey, final String pValue) {
        boolean vSuccessFlag = false;

        long vGameId = getGameId();
        // Without a current game, nothing is read or written and false is returned.
        if(vGameId != -1) {
            WFGame vGame = WFFramework.getGameCenter().getGame(vGameId);
            try {
                // Game data that is empty or not valid JSON makes this parse throw, so the
                // exception is logged and false returned with nothing changed.
                JSONObject vGameDataJSONObject = new JSONObject(vGame.getGameData());
                // pValue is stored as a JSON string, so setting "score" to "12" writes "12" in
                // quotes, which getGameDataObject reads back as the text 12.
                String vGameData = vGameDataJSONObject.put(pKey, pValue).toString();
                vGame.setGameData(vGameData);
                WFFramework.getGameDataHome().updateGameData(vGameId, vGameData);
                vSuccessFlag = true;
            } catch (Exception pException) {
                Log.e(TAG, "Exception", pException);
            }
        }
        return vSuccessFlag;
    }

    public static boolean removeGameDataObject(final String pKey) {
        boolean vSuccessFlag = false;

        long vGameId = getGameId();
        if(vGameId != -1) {
            WFGame vGame = WFFramework.getGameCenter().getGame(vGameId);
            try {
                // The whole object is parsed and rewritten even though only one key changes.
                JSONObject vGameDataJSONObject = new JSONObject(vGame.getGameData());
                // Removing a key that is not present is not an error; the same data is written
                // back and true is returned.
                vGameDataJSONObject.remove(pKey);
                String vGameData = vGameDataJSONObject.toString();
                vGame.setGameData(vGameData);
                WFFramework.getGameDataHome().updateGameData(vGameId, vGame.getGameData());
                vSuccessFlag = true;
            } catch (Exception pException) {
                Log.e(TAG, "Exception", pException);
            }
        }

        return vSuccessFlag;
    }
    // HACK END: GAME-DATA

    // HACK BEGIN: TRANSIENT-DATA
    public static String getTransientData() {
        String vReturnVal = null;

        try {
            // Every stored row is merged into one JSON object, and a repeated key keeps the value
            // of the later row.
            ArrayList<WFTransientData> vAllTransientDatas = WFFramework.getTransientDataHome().getAll();
            if((vAllTransientDatas != null) && (vAllTransientDatas.size() != 0)) {
                JSONObject vTransientData = new JSONObject();
                for(WFTransientData vTransientData2 : vAllTransientDatas) {
                    vTransientData.put(vTransientData2.getKey(), vTransientData2.getValue());
                }
                // Null is returned when there are no rows, never an empty "{}".
                vReturnVal = vTransientData.toString();
            }
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vReturnVal;
    }

    public static boolean setTransientData(final String pData) {
        // Starts as true so that an empty object, which has no keys to save, counts as success.
        boolean vReturnVal = true;

        try {
           JSONObject vDataJSONObject = new JSONObject(pData);
            Iterator<?> vKeys = vDataJSONObject.keys();
            while(vKeys.hasNext()) {
                String vKey = (String)vKeys.next();
                // Values are flattened to text before saving, e.g. {"a":1,"b":{"c":2}} stores "1"
                // for a and "{"c":2}" for b.
                String vValue = vDataJSONObject.get(vKey).toString();
                if(setTransientDataObject(vKey, vValue) == false) {
                    // Throwing here ends the loop at the first key that fails to save; keys saved
                    // before it stay saved, and the method reports false.
                    throw new IllegalArgumentException("Could not save TransientData: key='" + vKey + "' value='" + vValue + "'.");
                }
            }
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
            vReturnVal = false;
        }

        return vReturnVal;
    }

    public static String getTransientDataObject(final String pKey) {
        String vTransientData = null;

        try {
            // An absent key yields null, and so does any exception from the data home, which is
            // only logged.
            WFTransientData vTransientDataObject = WFFramework.getTransientDataHome().get(pKey);
            if(vTransientDataObject != null) {
                vTransientData = vTransientDataObject.getValue();
            }
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vTransientData;
    }

    public static boolean setTransientDataObject(final String pKey, final String pValue) {
        boolean vSuccessFlag = false;

        try {
            // The data home decides between inserting a new key and updating an existing one, and
            // its result is passed back unchanged.
            vSuccessFlag = WFFramework.getTransientDataHome().insertOrUpdate(pKey, pValue);
        } catch (Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vSuccessFlag;
    }

    public static boolean removeTransientDataObject(final String pKey) {
        boolean vSuccessFlag = false;

        try {
            // The data home's result is passed back as-is, and false is also returned if it
            // throws.
            vSuccessFlag = WFFramework.getTransientDataHome().remove(pKey);
        } catch (Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vSuccessFlag;
    }
    // HACK END: TRANSIENT-DATA
    // HACK END: Database-related convenience Hacks

    public static int getChatCount() {
        // Counts the current game's messages from local storage, the same list the index-based
        // chat getters read.
        List<WFChatMessage> vChat = WFFramework.getLocalStorage().findChatMessagesByGameId(getGameId());
        return vChat.size();
    }

    public static long getChatTimestamp(final int pChatIndex) {
        List<WFChatMessage> vChat = WFFramework.getLocalStorage().findChatMessagesByGameId(getGameId());
        if(vChat.size() <= pChatIndex) {
            return -1;
        } else {
            WFChatMessage vChatMessage = vChat.get(pChatIndex);
            // Date.getTime gives milliseconds since the epoch; an index past the end returns -1
            // instead.
            return vChatMessage.getCreatedAt().getTime();  // HACK: Convert milliseconds to seconds?
        }
    }

    public static String getChatText(final int pChatIndex) {
        List<WFChatMessage> vChat = WFFramework.getLocalStorage().findChatMessagesByGameId(getGameId());
        if(vChat.size() <= pChatIndex) {
            // An index past the end of the message list gives null rather than an exception.
            return null;
        } else {
            WFChatMessage vChatMessage = vChat.get(pChatIndex);
            return vChatMessage.getMessage();
        }
    }

    public static void sendChatText(final String pText, final String pCallback) {
        // The delegate builds the callback from the string first, so the result of the send
        // reaches the caller through it.
        final WFCallback<WFChatMessage> vCallback = sWFBindingsDelegate.onCreateSendChatCallback(pCallback);
        WFFramework.getChatCenter().sendChatMessage(pText, getGameId(), vCallback);
    }

    public static int getYourTurnGameCount(final boolean pExcludeCurrentGame) {
        // When the current game is not excluded, -1 is passed as the id to exclude.
        long vGameIdToExclude = pExcludeCurrentGame ? getGameId() : -1;
        return WFFramework.getGameCenter().getYourTurnGameCount(vGameIdToExclude);
    }

    public static void markGameAsOutOfSync(final String pReason) {
        // Only the display state and reason are given; the other slots are passed as -1 or null.
        WFFramework.getLocalStorage().updateGameDisplayState(getGameId(), -1, WFGame.WFGameDisplayState.OutOfSync, null, -1, null, pReason);
    }

    public static long getSeed() {
        // The seed comes from the current game manager, so every client of the same game can
        // derive the same random values from it.
        return WFFramework.getGameCenter().getCurrentGameManager().getRandomSeed();
    }

    public static boolean isGamePassAndPlay() {
        return WFFramework.getGameCenter().getCurrentGameManager().isPassAndPlay();
    }

    public static boolean isGameOver() {
        return WFFramework.getGameCenter().getCurrentGameManager().isGameOver();
    }

    public static boolean isGameWon(final long pUserId) {
        WFGameOverReason vGameOverReason = WFFramework.getGameCenter().getCurrentGameManager().getGameOverReason();
        // With YouWon, only the signed-in user counts as a winner; with TheyWon, every other id
        // does, e.g. current user 42 and TheyWon gives false for 42 and true for 7.
        if (vGameOverReason == WFGameOverReason.YouWon) {
            return pUserId == WFFramework.getUserCenter().getCurrentUser().getUserId();
        } else if (vGameOverReason == WFGameOverReason.TheyWon) {
            return pUserId != WFFramework.getUserCenter().getCurrentUser().getUserId();
        } else {
            // Any other reason, including Draw or a null reason, returns true for every id.
            return true;
        }
    }

    public static boolean isGameDraw() {
        WFGameOverReason vGameOverReason = WFFramework.getGameCenter().getCurrentGameManager().getGameOverReason();
        // With no game-over reason yet, the game is not reported as a draw.
        if(vGameOverReason != null) {
            return vGameOverReason == WFGameOverReason.Draw;
        }
        return false;
    }

    public static boolean isInviteDeclined(final long pUserId) {
        return WFFramework.getGameCenter().getCurrentGameManager().isInviteDeclined(pUserId);
    }

    public static void rematchGame(final String pCallback) {

        // The delegate turns the string into a callback that receives the new rematch game.
        WFCallback<WFGame> vCallback = sWFBindingsDelegate.onCreateRematchGameCallback(pCallback);
        WFFramework.getGameCenter().createRematchGame(getGameId(), vCallback);
    }

    public static int getMoveCount() {
        // TODO: Optimize this! (And other getMoveXXX() methods!)
        return WFFramework.getGameCenter().getCurrentGameManager().getNumberOfMoves();
    }

    public static String getMoveData(final int pMoveIndex) {
        // The move's text is returned as its data, and a missing move gives null.
        WFMove vMove = WFFramework.getGameCenter().getCurrentGameManager().getMove(pMoveIndex);
        if (vMove == null) {
            return null;
        } else {
            return vMove.getText();
        }
    }

    /**
     * Returns the move's metaMove value, or -1 when there is no move at that index.
     */
    public static int getMoveType(final int pMoveIndex) {
        WFMove vMove = WFFramework.getGameCenter().getCurrentGameManager().getMove(pMoveIndex);
        if (vMove == null) {
            return -1;
        } else {
            return vMove.metaMove();
        }
    }

    public static boolean canSendGameOverMove() {
        boolean vCanSendGameOverMove = false;
        // With no last move, false is returned.
        WFMove vLastMove = WFFramework.getLocalStorage().getLastMove(getGameId());
        if(vLastMove != null) {
            boolean vLastMoveIsResignMove = vLastMove.isResignMove();
            boolean vLastMoveIsByMe = vLastMove.getUserId() == getUserId();
            boolean vLastMoveIsGameOverMove = vLastMove.isGameOverMove();
            // True only when the last move was made by the current user and is neither a resign
            // nor a game-over move; getUserId is -1 without a current game, so a real move then
            // never matches.
            vCanSendGameOverMove = !vLastMoveIsResignMove && vLastMoveIsByMe && !vLastMoveIsGameOverMove;
        }
        return vCanSendGameOverMove;
    }

    public static void sendMove(final String pData, final String pCallback) {
        // The new move's index follows the last stored move, e.g. a last index of 4 gives 5, and 0
        // is used for the first move.
        int moveIndex = 0;
        WFMove vLastMove = WFFramework.getLocalStorage().getLastMove(getGameId());
        if (vLastMove != null){
            moveIndex = vLastMove.getMoveIndex() + 1;
        }
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateSendMoveCallback(pCallback);
        // The data travels as the move text, and every numeric slot is 0; a non-null game-over
        // reason means the move ended the game.
        WFGameOverReason vGameOverReason = WFFramework.getGameCenter().submitMove(getGameId(), getUserId(), moveIndex, 0, 0, 0, 0, 0, pData, 0, null, vCallback);
        if(vGameOverReason == null) {
            // An ad is queued only when the move did not end the game; it is shown later on the
            // handler's thread, not during this call.
            showAdHandler.sendEmptyMessage(0);
        }
    }

    public static void sendDrawMove(final String pCallback) {
        // The overloads differ only in whether extra data travels with the move; the delegate
        // supplies a draw-specific callback.
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateDrawMoveCallback(pCallback);
        WFFramework.getGameCenter().submitDrawMove(getGameId(), vCallback);
    }

    public static void sendDrawMove(final String pData, final String pCallback) {
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateDrawMoveCallback(pCallback);
        WFFramework.getGameCenter().submitDrawMove(getGameId(), pData, vCallback);
    }

    public static void sendGameOverMove(final long pUserId, final String pCallback) {
        // pUserId is passed to the game center together with the current game's id; this overload
        // sends no extra data.
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateGameOverMoveCallback(pCallback);
        WFFramework.getGameCenter().submitGameOverMove(getGameId(), pUserId, vCallback);
    }

    public static void sendGameOverMove(final long pUserId, final String pData, final String pCallback) {
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateGameOverMoveCallback(pCallback);
        WFFramework.getGameCenter().submitGameOverMove(getGameId(), pUserId, pData, vCallback);
    }

    public static void sendResignMove(final String pCallback) {
        // Resigns the current game with a resign-specific callback from the delegate.
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateResignMoveCallback(pCallback);
        WFFramework.getGameCenter().submitResignMove(getGameId(), vCallback);
    }

    public static void sendResignMove(final String pData, final String pCallback) {
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateResignMoveCallback(pCallback);
        WFFramework.getGameCenter().submitResignMove(getGameId(), pData, vCallback);
    }

    public static void sendDeclineInviteMove(final String pCallback) {
        // Declines the current game's invite with its own delegate-built callback.
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateDeclineInviteMoveCallback(pCallback);
        WFFramework.getGameCenter().submitDeclineInviteMove(getGameId(), vCallback);
    }

    public static void sendDeclineInviteMove(final String pData, final String pCallback) {
        WFGameCenterSubmitMoveCallback vCallback = sWFBindingsDelegate.onCreateDeclineInviteMoveCallback(pCallback);
        WFFramework.getGameCenter().submitDeclineInviteMove(getGameId(), pData, vCallback);
    }

// End:  WFG wrapped bindings

// Begin:  DEPS-specific bindings

// Begin:  RANDOM

    public static float getRandomFloat() {
        // Comes from Math.random, not from the game's seed, so its values are not shared between
        // clients.
        return (float)Math.random();
    }

    public static int getRandomInt() {
        // Math.random is below 1, so the product is below Integer.MAX_VALUE, and truncation keeps
        // it at 0 or above.
        return (int)(Math.random() * Integer.MAX_VALUE);
    }

// End:  RANDOM

// Begin:  SOUND

    public static int playSound(final int pSoundId) {
        // Returns the id it was given, not any result from the sound manager.
        Toybox.getSoundManager().playSound(pSoundId);
        return pSoundId;
    }

    public static void playMusic(final String musicStr) {
        // Starts music by the given string, while startMusic starts a registered track by numeric
        // id.
        Toybox.getSoundManager().startMusic(musicStr);
    }

    public static int startMusic(final int pMusicId) {
        // As with playSound, the given id is echoed back.
        Toybox.getSoundManager().startRegisteredMusic(pMusicId);
        return pMusicId;
    }

    public static boolean isMusicPlaying() {
        return Toybox.getSoundManager().isMusicPlaying();
    }

    public static void stopMusic() {
        Toybox.getSoundManager().stopMusic();
    }

// End:  SOUND

// Begin:  RETURN-TO-GAME-LIST

    public static boolean returnToGameList() {
        // The delegate decides whether leaving the game succeeded.
        return sWFBindingsDelegate.returnToGameList();
    }

// End:  RETURN-TO-GAME-LIST

// Begin:  GO-TO-NEXT-YOUR-TURN-GAME

    public static void goToNextYourTurnGame(final boolean pExcludeCurrentGame, final String pCallback) {
        // When the current game is not excluded, -1 is passed, as in getYourTurnGameCount.
        long vGameIdToExclude = pExcludeCurrentGame ? getGameId() : -1;
        WFGame vNextYourTurnGame = WFFramework.getGameCenter().getNextYourTurnGame(vGameIdToExclude);
        // The callback is built before the switch, so setCurrentGame can report its result through
        // it.
        WFCallback<WFGameManager> vCallback = sWFBindingsDelegate.onCreateSetCurrentGameCallback(pCallback);
        WFFramework.getGameCenter().setCurrentGame(vNextYourTurnGame.getGameId(), vCallback);
    }

// End:  GO-TO-NEXT-YOUR-TURN-GAME

// Begin:  SHOW-CHAT

    public static boolean showChat(final boolean pAnimated) {
        // Every show and hide binding below only forwards to the delegate and returns its answer.
        return sWFBindingsDelegate.onShowChat(pAnimated);
    }

// End:  SHOW-CHAT

// Begin:  HIDE-CHAT

    public static boolean hideChat(final boolean pAnimated) {
        return sWFBindingsDelegate.onHideChat(pAnimated);
    }

// End:  HIDE-CHAT

// Begin:  SHOW-STORE

    public static boolean showStore(final boolean pAnimated) {
        return sWFBindingsDelegate.onShowStore(pAnimated);
    }

// End:  SHOW-STORE

// Begin:  HIDE-STORE

    public static boolean hideStore(final boolean pAnimated) {
        return sWFBindingsDelegate.onHideStore(pAnimated);
    }

// End:  HIDE-STORE

// Begin: SHOW-AD
    public static boolean showAd(final boolean pAnimated) { return sWFBindingsDelegate.onShowAd(pAnimated); }
// End: SHOW-AD

// Begin: HIDE-AD
    public static boolean hideAd(final boolean pAnimated) { return sWFBindingsDelegate.onHideAd(pAnimated); }
// End: HIDE-AD

// Begin: Product-Purchased
    public static String getProductsPurchased() {
        String vReturnVal = null;

        try {
            // Each item's key maps to its count, e.g. one item "hint" with count 3 gives
            // {"hint":3}; a repeated key keeps the later count.
            List<WFInventoryItem> vInventoryItems = WFFramework.getInventoryCenter().getInventoryItems();
            if((vInventoryItems != null) && (vInventoryItems.size() != 0)) {
                JSONObject vProductsPurchased = new JSONObject();
                for (int i = 0; i < vInventoryItems.size(); ++i) {
                    vProductsPurchased.put(vInventoryItems.get(i).getKey(), vInventoryItems.get(i).getCount());
                }
                // Null is returned when there are no items, and also when an exception is caught
                // and logged.
                vReturnVal = vProductsPurchased.toString();
            }
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
        }

        return vReturnVal;
    }

    public static boolean isProductPurchased(final String pProductId) {
        // The inventory center decides whether the product is available.
        return WFFramework.getInventoryCenter().isInventoryItemAvailable(pProductId);
    }

    public static int getProductPurchaseCount(final String pProductId) {
        // Returns the inventory center's stored count for the product.
        return WFFramework.getInventoryCenter().getInventoryItemCount(pProductId);
    }
// End: Product-Purchased

// Begin: Product-Use
    public static void useProduct(final String pProductId, final String pCallback) {
        // The use is tied to the current game id, and its outcome arrives through the
        // delegate-built Boolean callback.
        final WFCallback<Boolean> vCallback = sWFBindingsDelegate.onCreateInventoryCenterUseInventoryItemCallback(pCallback);
        WFFramework.getInventoryCenter().useInventoryItem(pProductId, getGameId(), vCallback);
    }
// End: Product-Use

// Begin: App-Config
    public static String getConfig() {
        String vReturnVal = null;
        try {
            // Only the key set of this map is used; each value is fetched again by key and stored
            // as text.
            Map<String, WFAppConfig.ConfigValue<?>> values = WFAppConfig.getValues();
            if((values != null) && (values.size() != 0)) {
                JSONObject vConfig = new JSONObject();
                for (String key : values.keySet()) {
                    vConfig.put(key, WFAppConfig.getValue(key).toString());
                }
                // An empty or null config gives null, not "{}".
                vReturnVal = vConfig.toString();
            }
        } catch(Exception pException) {
            Log.e(TAG, "Exception", pException);
        }
        return vReturnVal;
    }

    public static String getConfigValue(final String pKey) {
        Object value = null;
        String vReturnVal = null;
        try {
            // Any exception, including calling toString on a null value, is swallowed without
            // logging, and null is returned.
            value = WFAppConfig.getValue(pKey);
            vReturnVal = value.toString();
        } catch (Exception pException) { }

        return vReturnVal;
    }
// End: App-Config
// End:  DEPS-specific bindings
    // Begin WFG-CIPRO bindings

    // Start Mode tracking
    public static boolean startGameMode(final String pGameMode) {
        boolean vReturnValue = false;
        try {
            // A failure inside the mode manager is swallowed and reported as false.
            vReturnValue = GameModeManager.getInstance().startMode(pGameMode);
        } catch(Exception ignore) { }
        return vReturnValue;
    }

    public static boolean finishGameMode(final String pGameMode) {
        boolean vReturnValue = false;
        try {
            // As with startGameMode, an exception is swallowed and gives false.
            vReturnValue = GameModeManager.getInstance().finishMode(pGameMode);
        } catch(Exception ignore) { }
        return vReturnValue;
    }

    // Send CPU count detail
    public static void cpuCountDetail(final String pModule, final int pCPUTimeMilliseconds) {
        // The CPU time is reported together with the modes that are running at this moment, so it
        // is counted against them.
        CIPROManager.getInstance().cpuCountDetail(pModule, GameModeManager.getInstance().getRunningModes(), pCPUTimeMilliseconds);
    }

    //Get variant for experiment
    public static int getVariantForExperiment(final String pExperiment) {
        // Returns the config's variant number for the named experiment.
        return WFAppConfig.getVariantForExperiment(pExperiment);
    }

    //Track count event
    public static void trackCount(final String pCounter, final String pKingdom, final String pPhylum, final String pClass, final String pFamily, final String pGenus, final String pValue, final String pMilestone, final boolean pIncludeTimeStamp, final int pSampleRate) {
        // A positive sample rate sends a sampled count, and zero or a negative rate sends a plain
        // count.
        if (pSampleRate > 0) {
            Toybox.getAnalyticsManager().ztSampledCount(pCounter, pKingdom, pPhylum, pClass, pFamily, pValue, pMilestone, pSampleRate);
        } else {
            Toybox.getAnalyticsManager().ztCount(pCounter, pKingdom, pPhylum, pClass, pFamily, pGenus, pValue, pMilestone, true);
        }
    }

    //Track associations
    public static void trackAssociate(long pUserId, final String pKey, final String pKingdom, final String pPhylum, final String pClass, final String pValue, final boolean pIncludeTimeStamp) {
        // The numeric user id is sent as its decimal string.
        Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(pUserId), pKey, pKingdom, pPhylum, pClass, pValue, pIncludeTimeStamp);
    }

    // End WFG-CIPRO bindings
    // Start Test Commands
    private static Handler showAdHandler = new Handler(){                                                                                            @Override
        public void handleMessage(Message msg) {
            // Because the handler is created with no Looper argument, it is tied to the thread
            // that first loads this class, and sendMove's message runs here on that thread;
            // failures, including a null delegate, are logged.
            try{
                showAd(true);
            }catch(Exception e){
                Log.e("TEST","Could not show Ad ", e);
            }
        }
    };

    public static void runAllTests() {
        //Load the native library and run native tests
        System.loadLibrary("game");
        nativeRunAllTests();
    }

    private static native void nativeRunAllTests();

    public static long getCurrentUserId() {
        // Uses the same rule as getUserId: -1 without a current game, otherwise the signed-in
        // user's id.
        long gamId = getGameId();
        if (gamId != -1)
            return WFFramework.getUserCenter().getCurrentUser().getUserId();
        else
            return -1;
    }
    // End Test Commands
}
