/*
 * Gives read access to one game's state: its players, turn and end state, the move list, pending
 * local moves and game data. WFGameCenter hands it out through setCurrentGame's callback and
 * getCurrentGameManager. addIncomingMove is the method here that takes a move in, and it returns a
 * WFAddIncomingMoveResult describing the outcome.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFMove;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.Date;

public interface WFGameManager {
    public long getGameId();
    public Context getContext();
    public WFGame.WFGameDisplayState getGameDisplayState();
    public String getStatus(Context context);
    public WFGameOverReason getGameOverReason();
    public boolean isAwaitingFirstMove();
    public boolean wasGameResigned();
    public boolean didPlayer1Resign();

    public WFUser getPlayer1();
    public WFUser getPlayer2();

    public boolean areWePlayer1();
    public boolean isTheirTurn();
    public boolean isYourTurn();
    public boolean isGameOver();
    public boolean shouldShowInvite();
    public boolean isInviteDeclined(long facebookId);
    public boolean isPassAndPlay();
    public WFUser getCurrentUser();
    public WFUser getOpponent();
    public void invalidateOpponent();
    public void inviteAccepted();

    public WFMove getNextPendingMove();
    public boolean hasPendingMoves();

    public String getGameData();

    public Date getLastMoveDate();

    public int getNumberOfMoves();
    /**
     * Reads one entry from the move list, whose length getNumberOfMoves gives.
     */
    public WFMove getMove(int i);
    public WFMove getLastMove();
    public String getBragTweet(boolean weWon);

    /**
     * sendNotifications controls whether adding the move also sends notifications.
     */
    public WFAddIncomingMoveResult addIncomingMove(WFMove move, boolean sendNotifications);
    public void printState();

    // Seed for the game's random numbers
    public long getRandomSeed();

}
