package com.meldelix.gswf.game;

/**
 * The Base class and Type enum for all the moves in the game
 */
public abstract class GameshowMove {
    /**
     * Every concrete move passes exactly one of these to the base constructor; getType() is how
     * callers tell moves apart.
     */
    public enum Type { DeclineInvite, Resign, GameOver, Normal };

    /**
     * Constructor implemented for each concrete GameshowMove
     * @param pType The Type of GameshowMove
     */
    public GameshowMove(Type pType) {
        mType = pType;
    }

    /**
     * Return the type of the Move
     * @return The Type of GameshowMove
     */
    public Type getType() {
        return mType;
    }

    /** Type of GameshowMove */
    private final Type mType;

}
