package com.meldelix.gswf.game;

/**
 * The move to Resign
 */
public class GameshowResignMove  extends GameshowMove {

    /**
     * Constructor
     */
    public GameshowResignMove() {
        // The move carries nothing beyond its type.
        super(Type.Resign);
    }

}
