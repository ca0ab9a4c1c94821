package com.meldelix.wfframework.ui.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * View abstraction that can be refreshed from a data source
 */
public abstract class WFGameView extends RelativeLayout {

    public WFGameView(Context context) {
        super(context);
    }

    public WFGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WFGameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Supplies turn and game state; refreshUI and canMakeMove in subclasses read it on every call.
     */
    public interface WFGameViewDataSource {
        /**
         * Is it your turn ?
         * @param gameView game view
         * @return your turn or not
         */
        boolean isYourTurn(WFGameView gameView);

        /**
         * Is it the other players turn?
         * @param gameView game view
         * @return their turn or not
         */
        boolean isTheirTurn(WFGameView gameView);

        /**
         * Is the game over ?
         * @param gameView game view
         * @return game is over or not
         */
        boolean isGameOver(WFGameView gameView);

        /**
         * Is this a pass and play game ?
         * @param gameView game view
         * @return pass and play or not
         */
        boolean isPassAndPlay(WFGameView gameView);

        /**
         * Is the user watching the game ?
         * @param gameView game view
         * @return game is being watched or not
         */
        boolean isGameBeingWatched(WFGameView gameView);
    }

    /**
     * Receives user actions from the view. The boolean show and hide results report whether a
     * screen transition was started.
     */
    public interface WFGameViewDelegate {
        /**
         * The user has pressed the rematch button
         * @param gameView game view
         */
        void rematch(WFGameView gameView);

        /**
         * The user has pressed the resign button
         * @param gameView game view
         */
        void resign(WFGameView gameView);

        /**
         * The user has pressed the store button
         * @param gameView game view
         */
        boolean showStore(WFGameView gameView);

        /**
         * The user has pressed the store close button
         * @param gameView game view
         */
        boolean hideStore(WFGameView gameView);

        /**
         * The user has hit the chat button
         * @param gameView game view
         */
        boolean showChat(WFGameView gameView);

        /**
         * The user is leaving the chat screen
         * @param gameView game view
         */
        boolean hideChat(WFGameView gameView);

        /**
         * Checks for an invitation for this game.
         * @param gameView game view
         */
        void checkForInvitation(WFGameView gameView);
    }

    /**
     * Both references start out null and must be set before refreshUI or canMakeMove runs, because
     * those methods use them without a null check.
     */
    private WFGameView.WFGameViewDataSource mDataSource;

    private WFGameView.WFGameViewDelegate mDelegate;

    public void setDelegate(WFGameView.WFGameViewDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDataSource(WFGameView.WFGameViewDataSource dataSource) {
        mDataSource = dataSource;
    }

    protected WFGameView.WFGameViewDataSource getDataSource() {
        return mDataSource;
    }

    protected WFGameView.WFGameViewDelegate getDelegate() {
        return mDelegate;
    }

    public abstract void refreshUI();

    public abstract void refreshGameWatcher();

    /**
     * Moves are allowed in pass and play or on your turn, but never once the game is over,
     * whatever the turn state says.
     */
    protected boolean canMakeMove() {
        // Example: pass and play on the other player's turn gives true unless the game has ended.
        return (getDataSource().isPassAndPlay(this) || getDataSource().isYourTurn(this)) && !getDataSource().isGameOver(this);
    }
}
