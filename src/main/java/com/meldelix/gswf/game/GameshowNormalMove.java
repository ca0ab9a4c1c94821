package com.meldelix.gswf.game;

/**
 * A Normal Move in the game
 */
public class GameshowNormalMove extends GameshowMove {

    /**
     * Constructor
     */
    public GameshowNormalMove() {
        // The move carries nothing beyond its type.
        super(Type.Normal);
    }

}
