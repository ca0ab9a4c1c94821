/*
 * Tracks one game's move history and derives a display state from it. The constructor sets a
 * starting state from the game record and then replays each stored move through replayMove, which
 * checks that move indexes run on without gaps and sets the state from the kind of move and who
 * made it. Later moves enter through addIncomingMove: local moves wait in the pending list unless
 * previewed, server moves are applied and clear their pending twin, and a conflicting server move
 * makes the manager rebuild the history. Player slots are filled lazily from the user center, with
 * player 1 being whoever created the game. The methods that change moves or state, and the state
 * queries, synchronize on the manager instance.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WFDefaultGameManager implements WFGameManager
{
    private static final String LOG_TAG = WFDefaultGameManager.class.getSimpleName();

    /**
     * Application context taken in the constructor; getStatus reads its strings from here.
     */
    protected Context mContext;
    /**
     * Game record whose creator id and opponent id decide the starting state, the player slots and
     * which side each move belongs to.
     */
    protected WFGame mGame;
    protected WFUser mPlayer1;
    protected WFUser mPlayer2;
    /**
     * Applied moves in arrival order; while the state is not OutOfSync, position i holds the move
     * with index i, which addIncomingMove relies on when it looks up an index.
     */
    protected List<WFMove> mMoves;
    /**
     * Local moves waiting for the back end, oldest first; addPendingMove keeps at most one per
     * index.
     */
    protected List<WFMove> mPendingMoves;
    protected WFGame.WFGameDisplayState mGameDisplayState = WFGame.WFGameDisplayState.Unknown;
    protected boolean mInvitationAccepted = false;

    @Override
    public int getNumberOfMoves()
    {
        return (mMoves == null ? 0 : mMoves.size());
    }

    @Override
    public WFMove getMove(int moveIndex)
    {
        if (mMoves == null ||
                moveIndex < 0 ||
                moveIndex >= mMoves.size())
        {
            return null;
        }

        return mMoves.get(moveIndex);
    }

    @Override
    public String getGameData()
    {
        if (mGame == null)
        {
            return "";
        }

        return mGame.getGameData();
    }

    @Override
    public long getRandomSeed()
    {
        if (mGame == null)
        {
            return 0;
        }

        return mGame.getRandomSeed();
    }

    /**
     * Context, game and both lists must be non-null, as each is dereferenced. The state from
     * setInitialGameState only lasts when moves is empty, because the first replayed move always
     * overwrites it.
     */
    public WFDefaultGameManager(Context context, WFGame game, List<WFMove> moves, List<WFMove> pendingMoves)
    {
        mContext = context.getApplicationContext();
        mGame = game;
        mMoves = new ArrayList<WFMove>();
        mPendingMoves = new ArrayList<WFMove>();
        mInvitationAccepted = game.isAcceptedInvite();

        setInitialGameState();
        initialReplay(moves);

        // Pending moves are added after the replay, so they never enter the history, and they skip
        // the per-index check that addPendingMove applies.
        mPendingMoves.addAll(pendingMoves);
       
    }

    /**
     * Example: creator id 42 and opponent id 42 mean the opponent created the game, giving
     * TheirMove; an opponent id of 0 means no opponent yet, giving Matchmaking whatever the
     * creator.
     */
    protected synchronized void setInitialGameState()
    {
        if (mGame.isMatchMaking() || mGame.getOpponentId() == 0)
        {
            mGameDisplayState = WFGame.WFGameDisplayState.Matchmaking;
        }
        else
        {        
            if (mGame.getCreatedByUserId() == mGame.getOpponentId())
            {
                mGameDisplayState = WFGame.WFGameDisplayState.TheirMove;
            }
            else
            {
                mGameDisplayState = WFGame.WFGameDisplayState.YourMove;
            }
        }
    }

    protected void initialReplay(List<WFMove> moves)
    {
        for (WFMove move : moves)
        {
            replayMove(move);
        }
    }

    /**
     * Sets the state and then appends the move; the move is appended even when it breaks the
     * sequence, and once the state is OutOfSync no later move changes it. A normal move whose user
     * id is the opponent's gives YourMove, and any other user id gives TheirMove. Example: with
     * moves 0 and 1 held, a move with index 3 sets OutOfSync, and a later move 4 is appended with
     * no check at all.
     */
    protected void replayMove(WFMove wfMove)
    {
        if (mGameDisplayState != WFGame.WFGameDisplayState.OutOfSync)
        {
            // The first move is only checked for index 0 and for resignation, so a game-over, draw
            // or decline move at index 0 is treated as an ordinary move.
            if (mMoves.size() == 0)
            {
                if (wfMove.getMoveIndex() != 0)
                {
                    // The first move of the game doesn't have the expected index
                    mGameDisplayState = WFGame.WFGameDisplayState.OutOfSync;

                    String oosMsg = "Game " + wfMove.getGameId() + " went out of sync while applying move. Reason: " + " First move index non-zero";
                    Toybox.getAnalyticsManager().logEvent("state_info: active_games: oos","Description", "Game went out of sync:" + oosMsg);
                }
                else if (wfMove.isResignMove())
                {
                    long resignerId = wfMove.getUserId();

                    if (resignerId == mGame.getOpponentId())
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.TheyResigned;
                    }
                    else
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.YouResigned;
                    }
                }
                else if (wfMove.getUserId() == mGame.getOpponentId())
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.YourMove;
                }
                else
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.TheirMove;
                }
            }
            else
            {
                // Each move must carry exactly the last held index plus one; with last index 5,
                // only index 6 is accepted.
                WFMove lastMove = mMoves.get(mMoves.size() - 1);
                if (wfMove.getMoveIndex() != lastMove.getMoveIndex() + 1)
                {
                    // The move doesn't directly follow the last move we have
                    mGameDisplayState = WFGame.WFGameDisplayState.OutOfSync;

                    String oosMsg = "Game " + wfMove.getGameId() + " went out of sync while applying move. Reason: " + " Moves out of order";

                    Toybox.getAnalyticsManager().logEvent("state_info: active_games: oos", "Description","Game went out of sync:" + oosMsg);
                    

                }
                else if (wfMove.isGameOverMove())
                {
                    // A game-over move carries the winner's user id in its X2 field; any id other
                    // than the opponent's counts as a local win. Game over is checked before
                    // resign, draw and decline, so the first matching kind wins.
                    long winnerId = wfMove.getX2();

                    if (winnerId == mGame.getOpponentId())
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.TheyWon;
                    }
                    else
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.YouWon;
                    }
                }
                else if (wfMove.isResignMove())
                {
                    long resignerId = wfMove.getUserId();

                    if (resignerId == mGame.getOpponentId())
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.TheyResigned;
                    }
                    else
                    {
                        mGameDisplayState = WFGame.WFGameDisplayState.YouResigned;
                    }
                }
                else if (wfMove.isDrawMove())
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.Draw;
                }
                else if (wfMove.isDeclineInviteMove())
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.DeclinedInvite;
                }
                else if (wfMove.getUserId() == mGame.getOpponentId())
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.YourMove;
                }
                else
                {
                    mGameDisplayState = WFGame.WFGameDisplayState.TheirMove;
                }
            }
        }

        // Runs in every case, so the history grows by one move per call.
        mMoves.add(wfMove);

    }

    @Override
    public Context getContext()
    {
        return mContext;
    }

    @Override
    public long getGameId()
    {
        if (mGame != null)
        {
            return mGame.getGameId();
        }

        return -1;
    }

    // Add a local move to the list of pending moves that we need to send to the back end.
    private synchronized void addPendingMove(WFMove move)
    {
        // Matches on move index only, so a second local move with an index already queued is
        // dropped even when its content differs.
        boolean found = false;
        for (WFMove pendingMove : mPendingMoves)
        {
            if (move.getMoveIndex() == pendingMove.getMoveIndex())
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            mPendingMoves.add(move);
        }
    }

    // Remove a local move from the list of pending moves.
//  This is called after we get a move in response from the back end.
    private synchronized boolean removePendingMove(WFMove move)
    {
        // Matches by index rather than by object, so the server's copy of a move removes the local
        // one that shares its index; the result is false when no queued move has that index.
        WFMove moveToRemove = null;
        for (WFMove pendingMove : mPendingMoves)
        {
            if (move.getMoveIndex() == pendingMove.getMoveIndex())
            {
                moveToRemove = pendingMove;
                break;
            }
        }

        boolean succeeded = false;

        if (moveToRemove != null)
        {
            succeeded = mPendingMoves.remove(moveToRemove);
        }

        return succeeded;
    }

    @Override
    public synchronized WFAddIncomingMoveResult addIncomingMove(WFMove move, boolean preview)
    {
        // An index at or past the end of the history means a new move; otherwise the held move at
        // that position is compared with the incoming one.
        WFMove existingMove = null;

        if (mMoves.size() > move.getMoveIndex())
        {
            existingMove = mMoves.get(move.getMoveIndex());
        }

        WFAddIncomingMoveResult result;

        if (existingMove != null)
        {
            // Moves count as the same only when server id, both coordinate pairs, promotion and
            // text all match; text is compared with equals on the held move, so its text must be
            // non-null.
            boolean sameMove = true;

            // Check if this move differs at all from our move we've made locally.
            if (existingMove.getServerId() != move.getServerId() ||
                    existingMove.getX1() != move.getX1() ||
                    existingMove.getX2() != move.getX2() ||
                    existingMove.getY1() != move.getY1() ||
                    existingMove.getY2() != move.getY2() ||
                    existingMove.getPromoted() != move.getPromoted() ||
                    !existingMove.getText().equals(move.getText()))
            {
                sameMove = false;
            }

            if (sameMove)
            {
                result = WFAddIncomingMoveResult.DuplicateMove;
            }
            else if (move.isLocal())
            {
                // This local move has the index of a move that we already have.
                Log.w(LOG_TAG, "Move from client duplicates a move we already have - ignore the move.");
                Log.w(LOG_TAG, existingMove.toString());
                Log.w(LOG_TAG, move.toString());

                // A differing local move gives the same result as an exact duplicate, so callers
                // cannot tell the two apart by the result.
                result = WFAddIncomingMoveResult.DuplicateMove;
            }
            else
            {
                // The server move conflicts with a move we already have. Replace our move with the server's,
                // drop the pending moves and replay the moves from scratch.

                Log.w(LOG_TAG, "Move from server differs from our move - clear state and start over.");
                Log.w(LOG_TAG, existingMove.toString());
                Log.w(LOG_TAG, move.toString());

                // A copy is needed because getNonPendingMoves returns the live history, which is
                // cleared below; the server move takes its slot, and every later held move is kept
                // and replayed after it.
                List<WFMove> moves = new ArrayList<WFMove>(getNonPendingMoves());
                if (existingMove.getServerId() == move.getServerId())
                {
                }
                // The server move takes the place of the conflicting move, so the replay keeps
                // the moves in index order.
                moves.set(move.getMoveIndex(), move);

                mMoves.clear();
                // Queued local moves are dropped here, so getNextPendingMove will not return them
                // again.
                mPendingMoves.clear();
                // The display state is not reset before this replay, so a game already OutOfSync
                // stays OutOfSync; otherwise the first replayed move sets the state afresh.
                initialReplay(moves);
                result = WFAddIncomingMoveResult.ReplacesExistingMoves;
            }
        }
        else
        {
            if (move.isLocal())
            {
                // A preview applies a local move to the history and state at once; otherwise the
                // move only waits in the pending list, leaving history and state unchanged until
                // the server sends it back.
                if (preview)
                {
                    replayMove(move);
                }
                else
                {
                    addPendingMove(move);
                }
            }
            else
            {
                // When the server's copy of a queued local move arrives, it is applied here as a
                // new move and then ends that move's pending wait.
                replayMove(move);
                removePendingMove(move);
            }

            result = WFAddIncomingMoveResult.NewMove;
        }

        return result;
    }

    @Override
    public WFUser getPlayer1()
    {
        // Player 1 is the creator: the opponent when the creator id equals the opponent id, else
        // the current user. The result is cached until invalidateOpponent clears it, and a null
        // lookup is simply tried again on the next call.
        if (mPlayer1 == null)
        {
            if (mGame.getCreatedByUserId() == mGame.getOpponentId())
            {
                // The game was initiated by the other user.
                mPlayer1 = WFFramework.getUserCenter().getUser(mGame.getOpponentId());
            }
            else
            {
                // The game was initiated by the current user.
                mPlayer1 = WFFramework.getUserCenter().getCurrentUser();
            }
        }

        return mPlayer1;
    }

    @Override
    public WFUser getPlayer2()
    {
        if (mPlayer2 == null)
        {
            if (mGame.getCreatedByUserId() == mGame.getOpponentId())
            {
                // The game was initiated by the other user.
                mPlayer2 = WFFramework.getUserCenter().getCurrentUser();
            }
            else
            {
                // The game was initiated by the current user.
                mPlayer2 = WFFramework.getUserCenter().getUser(mGame.getOpponentId());
            }
        }

        return mPlayer2;
    }

    @Override
    public void invalidateOpponent()
    {
        // Compares references after both slots are resolved. Example: if the opponent created the
        // game, getOpponent returns player 1, so mPlayer1 is cleared and the next getPlayer1 call
        // fetches the opponent again.
        if (getOpponent() == getPlayer1())
        {
            mPlayer1 = null;
        }
        else
        {
            mPlayer2 = null;
        }
    }

    @Override
    public boolean isPassAndPlay()
    {
        return mGame.isPassAndPlay();
    }

    @Override
    public WFUser getCurrentUser()
    {
        // Mirrors the slot rule: with the opponent as creator the local user is player 2 and the
        // opponent player 1, and the reverse otherwise.
        return (mGame.getCreatedByUserId() == mGame.getOpponentId() ? getPlayer2() : getPlayer1());
    }

    @Override
    public WFUser getOpponent()
    {
        return (mGame.getCreatedByUserId() == mGame.getOpponentId() ? getPlayer1() : getPlayer2());
    }

    //------------------------
    // Utility Methods
    //------------------------

    @Override
    public synchronized boolean isGameOver()
    {
        // OutOfSync, Matchmaking and Unknown are not finished states here, so getStatus and
        // shouldShowInvite treat such games as still running.
        return (getGameDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite ||
                getGameDisplayState() == WFGame.WFGameDisplayState.Hidden ||
                getGameDisplayState() == WFGame.WFGameDisplayState.Draw ||
                getGameDisplayState() == WFGame.WFGameDisplayState.YouWon ||
                getGameDisplayState() == WFGame.WFGameDisplayState.TheyWon ||
                getGameDisplayState() == WFGame.WFGameDisplayState.YouResigned ||
                getGameDisplayState() == WFGame.WFGameDisplayState.TheyResigned);
    }
    
    @Override
    public synchronized boolean isInviteDeclined(long pUserId)
    {
    		// True only for a declined game where the given id is the opponent's; getOpponent must
    		// return a user, or the id lookup fails.
    		return (getGameDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite && getOpponent().getUserId() == pUserId);
    }

    @Override
    public synchronized boolean isYourTurn()
    {
        return (getGameDisplayState() == WFGame.WFGameDisplayState.YourMove);
    }

    @Override
    public synchronized boolean isTheirTurn()
    {
        return (getGameDisplayState() == WFGame.WFGameDisplayState.TheirMove);
    }

    @Override
    public synchronized boolean wasGameResigned()
    {
        // Reads the last held move rather than the display state, so a resign move appended after
        // the game went OutOfSync still counts.
        WFMove lastMove = getLastMove();
        return (lastMove != null && lastMove.isResignMove());
    }

    @Override
    public synchronized boolean didPlayer1Resign()
    {
        WFMove lastMove = getLastMove();
        return (lastMove != null && lastMove.isResignMove() && lastMove.getUserId() == getPlayer1().getUserId());
    }

    @Override
    public synchronized WFMove getLastMove()
    {

        return (mMoves != null && mMoves.size() > 0 ? mMoves.get(mMoves.size() - 1) : null);
    }

    @Override
    public String getBragTweet(boolean includeLink)
    {
    	return null;
    }

    @Override
    public synchronized Date getLastMoveDate()
    {
        WFMove lastMove = getLastMove();

        return (lastMove != null ? lastMove.getCreatedAt() : null);
    }

    @Override
    public synchronized boolean shouldShowInvite()
    {
        // Every condition must hold. Example: a game that is not pass-and-play, holds one move
        // made by the opponent (so YourMove), has nothing queued, was not matchmade and has no
        // acceptance recorded returns true until inviteAccepted is called.
        return (isPassAndPlay() == false &&
                isGameOver() == false &&
                isYourTurn() == true &&
                mInvitationAccepted == false &&
                mGame.wasMatchMaking() == false &&
                hasPendingMoves() == false &&
                mMoves.size() == 1);
    }

    @Override
    public boolean areWePlayer1()
    {
        // Compares user ids, which matches only when the local user created the game.
        return (getPlayer1().getUserId() == getCurrentUser().getUserId());
    }

    @Override
    public synchronized WFGame.WFGameDisplayState getGameDisplayState()
    {
        return mGameDisplayState;
    }

    @Override
    public synchronized void printState()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("Game: ").append(mGame.toString());
        sb.append("Display State: ").append(mGameDisplayState);

        Log.i(LOG_TAG, "Game State: " + sb.toString());
    }

    @Override
    public synchronized WFGameOverReason getGameOverReason()
    {
        // For a declined invite the reason depends on the seat: as player 1 the other side
        // declined, otherwise we did. States with no end reason, such as YourMove, give null;
        // OutOfSync has a reason here even though isGameOver does not count it as over.
        return (mGameDisplayState == WFGame.WFGameDisplayState.DeclinedInvite ? (areWePlayer1() ? WFGameOverReason.TheyDeclined : WFGameOverReason.YouDeclined) :
                mGameDisplayState == WFGame.WFGameDisplayState.TheyWon ? WFGameOverReason.TheyWon :
                        mGameDisplayState == WFGame.WFGameDisplayState.YouWon ? WFGameOverReason.YouWon :
                                mGameDisplayState == WFGame.WFGameDisplayState.TheyResigned ? WFGameOverReason.TheyResigned :
                                        mGameDisplayState == WFGame.WFGameDisplayState.YouResigned ? WFGameOverReason.YouResigned :
                                                mGameDisplayState == WFGame.WFGameDisplayState.Draw ? WFGameOverReason.Draw :
                                                        mGameDisplayState == WFGame.WFGameDisplayState.OutOfSync ? WFGameOverReason.OutOfSync :
                                                                null);
    }

    @Override
    public synchronized boolean isAwaitingFirstMove()
    {
        // Looks only at the history, so local moves that are only queued leave this true.
        return (getLastMove() == null);
    }

    @Override
    public synchronized boolean hasPendingMoves()
    {
        return (mPendingMoves.size() > 0);
    }

    @Override
    public synchronized WFMove getNextPendingMove()
    {
        // Returns the oldest queued move without removing it; it stays queued until the server's
        // copy arrives.
        return (mPendingMoves.size() == 0 ? null : mPendingMoves.get(0));
    }

    @Override
    public synchronized void inviteAccepted()
    {
        mInvitationAccepted = true;
    }

    private synchronized List<WFMove> getNonPendingMoves()
    {
        // Returns the live history, not a copy, so callers that then change mMoves must copy it
        // first, as addIncomingMove does.
        return mMoves;
    }
    
    @Override
    public String getStatus(Context context)
    {
    	// The context argument is not used, as strings come from the stored application context.
    	// Hidden counts as over but has no branch, so it gives null, and every running state other
    	// than YourMove, including Matchmaking and OutOfSync, reads as their move.
    	String retVal = null;
    	
    	if (isGameOver())
    	{
    		if (getGameDisplayState() == WFGame.WFGameDisplayState.DeclinedInvite) {
    			retVal = getContext().getString(R.string.txt_status_declined_invite);
    		}
    		else if (getGameDisplayState() == WFGame.WFGameDisplayState.YouWon || getGameDisplayState() == WFGame.WFGameDisplayState.TheyResigned) {
    			retVal = getContext().getString(R.string.txt_status_you_won);
    		}
    		else if (getGameDisplayState() == WFGame.WFGameDisplayState.TheyWon || getGameDisplayState() == WFGame.WFGameDisplayState.YouResigned) {
    			retVal = getContext().getString(R.string.txt_status_you_lost);    			
    		}
    		else if (getGameDisplayState() == WFGame.WFGameDisplayState.Draw) {
    			retVal = getContext().getString(R.string.txt_status_draw);
    		}
    	}
    	else {
        	if (isYourTurn()) {
        		retVal = getContext().getString(R.string.txt_status_your_move);
        	} else {
        		retVal = getContext().getString(R.string.txt_status_their_move);
        	}
    	}
    	
    	return retVal;
    }

}
