package com.meldelix.gswf.game;

/**
 * Move to end the game.
 */

public class GameshowGameOverMove extends GameshowMove {

    /**
     * @param pWinnerUserId     Winner of the game
     */
    public GameshowGameOverMove(long pWinnerUserId) {
        // The winner id is fixed at construction and cannot change.
        super(Type.GameOver);
        mWinnerUserId = pWinnerUserId;
    }

    /**
     * @return      id of the user that won the game
     */
    public long getWinnerUserId() {
        return mWinnerUserId;
    }

    /** Winner of the game */
    private final long mWinnerUserId;
}
