/*
 * Rebuilds one game's state by replaying its moves in order. Each move is classified by its X1
 * code, and the replay tracks whose turn it is, whether the game is over, who won, and the
 * resulting display state from the local player's side. initialReplay resets the turn and
 * game-over flags, then feeds the non-local moves to replayMove. The methods are synchronized, so
 * a replay and printState do not interleave on one manager. Any failure while applying a move
 * marks the game out of sync, after which later moves are only stored.
 */
package com.meldelix.gswf.appmodel;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.gswf.game.GameshowDeclineInviteMove;
import com.meldelix.gswf.game.GameshowGameOverMove;
import com.meldelix.gswf.game.GameshowMove;
import com.meldelix.gswf.game.GameshowNormalMove;
import com.meldelix.gswf.game.GameshowResignMove;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.appmodel.WFDefaultGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;

import java.util.List;

public class GameshowGameManager extends WFDefaultGameManager {
    //
    // Private members
    //
    private static final String LOG_TAG = GameshowGameManager.class.getSimpleName();

    /**
     * True while player 1 is to move; it starts true and flips on each move applied before the
     * game is over.
     */
    private boolean mPlayer1sTurn;
    /**
     * Set by a game-over or resign move; which flag is set decides YouWon or TheyWon through
     * areWePlayer1.
     */
    private boolean mPlayer1Wins;
    private boolean mPlayer2Wins;
    /**
     * Once this is set, later normal moves no longer switch turns or change the display state.
     */
    private boolean mGameOver;

    //
    // Public methods
    //
    public GameshowGameManager(final Context pContext, final WFGame pGame, final List<WFMove> pNonLocalMoves, final List<WFMove> pLocalMoves) {
        super(pContext, pGame, pNonLocalMoves, pLocalMoves);
    }

    //
    // Protected methods
    //
    @Override
    protected synchronized void initialReplay(List<WFMove> pNonLocalMoves) {
        // Resets the turn to player 1 and clears game over before the moves are replayed in list
        // order.
        mGameOver = false;

        mPlayer1sTurn = true;

        // initial replay
        for (WFMove move : pNonLocalMoves) {
            replayMove(move);
        }
    }

    @Override
    protected synchronized void replayMove(WFMove pMove) {
        // Once the game is out of sync, moves are only appended and no state is derived from them.
        if (mGameDisplayState == WFGame.WFGameDisplayState.OutOfSync) {
            // game's out of sync, only store the move
            mMoves.add(pMove);
        } else {
            try {
                GameshowMove exampleMove = convertToExampleMove(pMove);

                // update game state before dropping it into array
                switch (exampleMove.getType()) {
                    case GameOver:
                        GameshowGameOverMove gameOverMove = (GameshowGameOverMove)exampleMove;
                        // Only the first game-over move sets the winner; repeats keep the earlier
                        // result.
                        if (!mGameOver) {
                            mGameOver = true;

                            long winnerId = gameOverMove.getWinnerUserId();

                            // A winner id matching neither player leaves both flags unset, which is a draw.
                            if (winnerId == mPlayer1.getUserId()) {
                                mPlayer1Wins = true;
                            } else if (winnerId == getPlayer2().getUserId()) {
                                mPlayer2Wins = true;
                            }
                        }
                        break;
                    // A declined invite ends the game without setting either win flag.
                    case DeclineInvite:
                        mGameOver = true;
                        break;
                    case Resign:
                        mGameOver = true;

                        // A resignation by player 1 is a player 2 win; any other resigner
                        // makes player 1 the winner.
                        long resignerId = pMove.getUserId();

                        if (resignerId == getPlayer1().getUserId()) {
                            mPlayer2Wins = true;
                        } else {
                            mPlayer1Wins = true;
                        }
                        break;
                    default:
                        break;
                }

                if (mGameDisplayState != WFGame.WFGameDisplayState.DeclinedInvite ||
                    mGameDisplayState != WFGame.WFGameDisplayState.Hidden ||
                    mGameDisplayState != WFGame.WFGameDisplayState.TheyWon ||
                    mGameDisplayState != WFGame.WFGameDisplayState.YouWon ||
                    mGameDisplayState != WFGame.WFGameDisplayState.Draw) {
                    // A game-over step sets the final state: for example, player 2 winning while
                    // we are player 1 gives TheyWon. A decline gives DeclinedInvite, and a normal
                    // move arriving after game over leaves the state unchanged.
                    if (mGameOver) {
                        if (exampleMove.getType() == GameshowMove.Type.DeclineInvite) {
                            mGameDisplayState = WFGame.WFGameDisplayState.DeclinedInvite;
                        } else if (exampleMove.getType() == GameshowMove.Type.GameOver || exampleMove.getType() == GameshowMove.Type.Resign) {
                            if (mPlayer1Wins) {
                                mGameDisplayState = areWePlayer1() ? WFGame.WFGameDisplayState.YouWon : WFGame.WFGameDisplayState.TheyWon;
                            } else if (mPlayer2Wins) {
                                mGameDisplayState = areWePlayer1() ? WFGame.WFGameDisplayState.TheyWon : WFGame.WFGameDisplayState.YouWon;
                            } else {
                                mGameDisplayState = WFGame.WFGameDisplayState.Draw;
                            }
                        }
                    } else {
                        // normal move, switch the turn
                        mPlayer1sTurn = !mPlayer1sTurn;

                        // Example: from the start, one normal move makes it player 2's turn, so
                        // player 1 sees TheirMove; a second move gives player 1 YourMove again.
                        if (mPlayer1sTurn) {
                            mGameDisplayState = areWePlayer1() ? WFGame.WFGameDisplayState.YourMove : WFGame.WFGameDisplayState.TheirMove;
                        } else {
                            mGameDisplayState = areWePlayer1() ? WFGame.WFGameDisplayState.TheirMove : WFGame.WFGameDisplayState.YourMove;
                        }
                    }
                }

                // do an add, because we have the details of the move already parsed
                mMoves.add(pMove);
            } catch (Throwable e) {
                // The failing move is not added, since the add above never runs; the game id and
                // the reason go to analytics.
                mGameDisplayState = WFGame.WFGameDisplayState.OutOfSync;

                // report in {state_info: active_games: oos}, {Description: Game went out of sync: Reason}
                String oosReason = "Game " + pMove.getGameId() + " went out of sync while applying move. Reason:  " + e.getLocalizedMessage();

                Toybox.getAnalyticsManager().logEvent("state_info: active_games: oos", "Description", "Game went out of sync:" + oosReason);
            }
        }
    }

    @Override
    public synchronized void printState() {
        StringBuilder builder = new StringBuilder();

        builder.append(mGame.toString()).append("\n");
        builder.append("Display State: ").append(mGameDisplayState.name()).append("\n");
        builder.append("Moves: ").append(mMoves.size()).append("\n");
        // Prints up to the last four moves, oldest first, skipping any that do not exist; with two
        // moves, for example, only the second-last and last are printed.
        if (mMoves.size() >= 4) {
            builder.append("Fourth Last Move: ").append(mMoves.get(mMoves.size() - 4)).append("\n");
        }
        if (mMoves.size() >= 3) {
            builder.append("Third Last Move: ").append(mMoves.get(mMoves.size() - 3)).append("\n");
        }
        if (mMoves.size() >= 2) {
            builder.append("Second Last Move: ").append(mMoves.get(mMoves.size() - 2)).append("\n");
        }
        if (mMoves.size() >= 1) {
            builder.append("Last Move: ").append(mMoves.get(mMoves.size() - 1)).append("\n");
        }

        Log.i(LOG_TAG, "Game State: " + builder.toString());
    }

    private GameshowMove convertToExampleMove(final WFMove pMove) {
        GameshowMove generalExampleMove;
        // X1 picks the kind of move: 100 and 96 both yield a game-over move built from X2, and any
        // code not listed counts as a normal move.
        switch (pMove.getX1()) {
            case 100: // gameOver
            case 96:
                generalExampleMove = new GameshowGameOverMove(pMove.getX2());
                break;
            case 99: // resign/quit
                generalExampleMove = new GameshowResignMove();
                break;
            case 97: // declined invite
                generalExampleMove = new GameshowDeclineInviteMove();
                break;
            default:
                generalExampleMove = new GameshowNormalMove();
                break;
        }
        return generalExampleMove;
    }
}
