/*
 * Game-center layer for this app. It registers its observer, builds a GameshowGameManager from a
 * game and its moves in local storage, and turns a game's state into a one-line status text.
 * buildGameStatusMessage relies on constructGameManager to learn whose turn it is in an unfinished
 * game, and user-data refreshes are routed to GameshowGetUserDataCallback. New games carry the
 * device language as JSON data.
 */
package com.meldelix.gswf.appmodel;

import android.content.Context;

import com.meldelix.gswf.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFDefaultGameCenter;
import com.meldelix.wfframework.appmodel.WFGameCenter;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.ThreadMode;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowGameCenter extends WFDefaultGameCenter implements WFGameCenter {
    //
    // Public methods
    //
    public GameshowGameCenter() {
        // Each game center instance gets its own observer, so move submissions reach
        // GameshowGameCenterObserver.
        addObserver(new GameshowGameCenterObserver());
    }

    @Override
    public GameshowGameManager getCurrentGameManager() {
        return (GameshowGameManager) super.getCurrentGameManager();
    }

    @Override
    protected void handleCustomGameState(WFGameManager pGameManager) {
        // Only checks the manager type: any other manager throws, and a matching one needs no
        // extra state handling.
        if (!(pGameManager instanceof GameshowGameManager)) {
            throw new IllegalArgumentException("Example Game Manager expected");
        }
    }

    @Override
    protected GameshowGameManager constructGameManager(long pGameId) {
        GameshowGameManager gameManager = null;

        WFGame game = WFFramework.getLocalStorage().getGame(pGameId);

        // Returns null when the game is not in local storage, so callers such as
        // buildGameStatusMessage must handle that case.
        if (game != null) {
            List<WFMove> myMoves = WFFramework.getLocalStorage().findMovesByGameId(pGameId);

            // Sorting by game id and then move index puts the moves in play order before they are
            // split and replayed.
            Collections.sort(myMoves, WFMove.GAME_ID_THEN_MOVE_INDEX_ASCENDING_COMPARATOR);

            List<WFMove> nonLocalMoves = getNonLocalMoves(myMoves);
            List<WFMove> localMoves = getLocalMoves(myMoves);
            gameManager = new GameshowGameManager(getContext(), game, nonLocalMoves, localMoves);
        }

        return gameManager;
    }

    @Override
    protected String buildGameStatusMessage(WFGame pGame) {
        String retVal = null;

        // Out-of-sync games get no message; the method returns null for them.
        if (pGame.getDisplayState() != WFGame.WFGameDisplayState.OutOfSync) {
            String opponentName = pGame.getOpponentName();
            // For any other opponent id, the stored user's short display name replaces the name on
            // the game, if that user is found.
            if (pGame.getOpponentId() != 4) {
                WFUser opponent = WFFramework.getLocalStorage().getUser(pGame.getOpponentId());
                if (opponent != null) {
                    opponentName = opponent.getShortDisplayName();
                }
            }

            StringBuilder builder = new StringBuilder();

            if (pGame.isGameOver()) {
                // Declines are checked before results, so a finished, declined game shows a
                // decline text whatever its display state.
                if (pGame.isDeclinedByOpponent()) {
                    builder.append(String.format(getContext().getString(R.string.txt_declined_you_1), opponentName));
                } else if (pGame.isDeclinedByYou()) {
                    builder.append(String.format(getContext().getString(R.string.txt_you_declined_1), opponentName));
                } else {
                    if (pGame.getDisplayState() == WFGame.WFGameDisplayState.YouWon) {
                        builder.append(String.format(getContext().getString(R.string.txt_you_beat_1), opponentName));
                    } else if (pGame.getDisplayState() == WFGame.WFGameDisplayState.TheyWon) {
                        builder.append(String.format(getContext().getString(R.string.txt_beat_you_1), opponentName));
                    } else if (pGame.getDisplayState() == WFGame.WFGameDisplayState.Draw) {
                        builder.append(String.format(getContext().getString(R.string.txt_you_tied_1), opponentName));
                    } else {
                        // A finished game whose state is not a win, loss or draw yields null.
                        return retVal;
                    }
                }
            } else {
                // Builds a fresh manager from storage on every call, replaying its moves just to
                // find whose turn it is.
                GameshowGameManager gm = constructGameManager(pGame.getGameId());
                if (gm == null) {
                    return retVal;
                } else if (gm.isYourTurn()) {
                    builder.append(String.format(getContext().getString(R.string.txt_your_move_1), opponentName));
                } else {
                    builder.append(String.format(getContext().getString(R.string.txt_their_move_1), opponentName));
                }
            }

            retVal = builder.toString();
        }

        return retVal;
    }

    @Override
    protected void getCurrentUserData(ThreadMode threadMode) {
        // Get our callback
        WFCallback<WFUserData> callback = new GameshowGetUserDataCallback();

        // Initiate the request
        getCurrentUserData(callback, threadMode);
    }

    @Override
    public String buildNewGameData(long opponentUserId)
    {
        String gameData = "";

        try {
            // get user's language
            String language = getContext().getResources().getConfiguration().locale.getLanguage();

            if (language.length() == 0)
                language = "en";

            // For a French locale this yields {"game_lang":"fr"}; if JSON parsing fails, the empty
            // string is returned.
            JSONObject json_gameData = new JSONObject("{ \"game_lang\": \"" + language + "\" }");
            gameData = json_gameData.toString();
        } catch (JSONException e) {

        }

        return gameData;
    }

    /**
     * The returned context supplies the string and locale resources used by the status and
     * new-game methods above.
     */
    @Override
    public Context getContext() {
        return super.getContext();
    }
}
