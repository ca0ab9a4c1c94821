package com.meldelix.gswf.game;

/**
 * Game Move to decline an invite
 */
public class GameshowDeclineInviteMove extends GameshowMove {

    /**
     * Constructor
     */
    public GameshowDeclineInviteMove() {
        // The move carries nothing beyond its type.
        super(Type.DeclineInvite);
    }

}
