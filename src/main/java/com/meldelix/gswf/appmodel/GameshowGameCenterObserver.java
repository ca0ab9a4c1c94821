/*
 * Watches game-center events but acts only on a successfully submitted move. It reads the move
 * text as JSON and forwards any mastery data and point-balance changes to the app's user center.
 * Every other callback is left empty.
 */
package com.meldelix.gswf.appmodel;

import android.util.Log;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFGameCenterObserver;
import com.meldelix.wfframework.appmodel.WFGameOverReason;
import com.meldelix.wfframework.datamodel.WFMove;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowGameCenterObserver implements WFGameCenterObserver {
    //
    // Public methods
    //
    @Override
    public void onRefreshStarted() {
    }

    @Override
    public void onRefresh(	Set<Long> pUpdatedGameIds, Set<Long> pUpdatedMoveIds, Set<Long> updatedChatMessageIds,
                             Set<Long> updatedUserIds, Map<Long, WFGameOverReason> pUpdatedGameOverGameId, Set<Long> pNewGames, boolean xpromoUpdated) {
    }

    @Override
    public void onRefreshError(WFAppModelErrorCode pErrorCode, String pErrorMsg) {
    }

    @Override
    public void onSubmitMoveStarted(WFMove pRequestedMove) {
    }

    @Override
    public void onSubmittedMove(WFMove pSubmittedMove)
    {
        Log.d("X_TAG", "GameshowGameCenterObserver onSubmittedMove");
        GameshowUserCenter example_userCenter = (GameshowUserCenter)WFFramework.getUserCenter();

        try {
            // Non-JSON text or a field of the wrong type throws JSONException, which is only
            // logged; a mastery update made before the failure is kept.
            JSONObject submittedMoveJson = new JSONObject(pSubmittedMove.getText());

            if (!submittedMoveJson.isNull("mastery")) {
                example_userCenter.updateMasteryInfo(submittedMoveJson.getJSONObject("mastery"));
            }

            // A missing or null balance counts as 0.
            int pointBalance = submittedMoveJson.isNull("point_balance") ? 0 : submittedMoveJson.getInt("point_balance");
            boolean pointsConverted = false;

            // Only the value 1 marks a conversion; any other number leaves the flag false.
            if (!submittedMoveJson.isNull("points_converted") && submittedMoveJson.getInt("points_converted") == 1)
            {
                pointsConverted = true;
            }

            // A zero or negative balance without a conversion makes no update, so the stored
            // balance stays as it is; for example, point_balance 0 with points_converted 1 still
            // calls the update with (0, true).
            if (pointBalance > 0 || pointsConverted) {
                example_userCenter.updateUserPointsBalance(pointBalance,pointsConverted);
            }

        } catch (JSONException e) {
            Log.d("TEST", String.format("onSubmittedMove failed: %s", e));
            e.printStackTrace();
        }
    }

    @Override
    public void onSubmitMoveError(WFMove pErroredMove, WFAppModelErrorCode pErrorCode, String pErrorMsg) {
    }

    @Override
    public void onGameWatcherUpdate(Map<Long, Long> pDisplayStateByGameId) {
    }

}
