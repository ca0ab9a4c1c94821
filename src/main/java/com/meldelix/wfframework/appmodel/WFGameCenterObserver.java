package com.meldelix.wfframework.appmodel;

import com.meldelix.wfframework.datamodel.WFMove;

import java.util.Map;
import java.util.Set;

/**
 * Receives game-center events. Register with addObserver and unregister with removeObserver.
 */
public interface WFGameCenterObserver {

    /**
     * Fires when a refresh of state starts.
     */
    public void onRefreshStarted();

    /**
     * Fires if there is an error when refreshing state from server for current user.
     * @param errorCode the type of error that occurred
     * @param errorMsg a human-readable string of the error that occurred
     */
    public void onRefreshError(WFAppModelErrorCode errorCode, String errorMsg);

    /**
     * Fires if there are updates from the server for the current user.
     */
    public void onRefresh(Set<Long> newGames, Set<Long> newGamesYourTurn, Set<Long> newGamesTheirTurn, Set<Long> updatedGames, Map<Long, WFGameOverReason> gameOverGames, Set<Long> gameRemovedIds, boolean doSendLogs);

    /**
     * Fires if polling of game watcher returns data
     */
    public void onGameWatcherUpdate(Map<Long, Long> gameStatus);

    /**
     * Fires before a move is submitted to the backend
     */
    public void onSubmitMoveStarted(WFMove move);

    /**
     * Fires after a move has been submitted to the backend
     */
    public void onSubmittedMove(WFMove move);

    /**
     * Fires when there is an error when submitting a move to the backend
     */
    public void onSubmitMoveError(WFMove move, WFAppModelErrorCode errorCode, String errorMsg);

}
