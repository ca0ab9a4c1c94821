package com.meldelix.wfframework.appmodel;

import com.meldelix.wfframework.datamodel.WFMove;

/**
 * Per-submission callback. It complements the global WFGameCenterObserver events for a single
 * move.
 */
public interface WFGameCenterSubmitMoveCallback {

    /**
     * Fires if submitting the move failed.
     */
    public void onSubmitMoveFailed(WFMove move, WFAppModelErrorCode errorCode, String errorMsg);

    /**
     * Fires when the move has finished being sent up to the server.
     */
    public void onSubmitMoveFinished(WFMove move);

    /**
     * Fires before the move is sent, mirroring onSubmitMoveStarted on the observer.
     */
    public void onSubmitMoveStarted(WFMove move);

}
