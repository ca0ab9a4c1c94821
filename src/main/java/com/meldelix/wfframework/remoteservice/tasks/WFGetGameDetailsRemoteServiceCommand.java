/*
 * Requests one game from GAME_RESOURCE with include_moves=true and the current game type, then
 * parses the XML answer as sync data for the authenticated user. It uses the same path as
 * WFGetGameRemoteServiceCommand, which leaves out include_moves and parses a single game instead
 * of a sync result.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one game together with all of its moves. The answer is a sync document (games, moves
 * and chat messages inside "games"), so the game state can be rebuilt from move 0.
 */
public class WFGetGameDetailsRemoteServiceCommand extends WFRemoteServiceCommand<WFRemoteServiceSyncResult> {

    /**
     * Server id of the game; it becomes the last path segment, so id 42 gives GAME_RESOURCE/42.
     */
    private int mGameId;

    public WFGetGameDetailsRemoteServiceCommand(Context context, int gameId, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback) {
        super(context, callback);
        mGameId = gameId;
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "GET";
            }

            @Override
            public String getUrl() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_type", getGameType());
                // The literal string "true" is sent, and this flag is the only request difference
                // from the plain get-game command on the same path.
                params.put("include_moves", "true");

                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), GAME_RESOURCE + "/" + mGameId, params);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.None;
            }

            @Override
            public String getRequestBody() {
                return null; // no body
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFRemoteServiceSyncResult parseJson(JSONObject json) throws JSONException {
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected WFRemoteServiceSyncResult parseXml(String data) throws IOException {
        // mAuthenticatedUser must be set by the time the answer is parsed, since its user id is
        // read here and tells the serializer whose side the synced data is read from.
        return WFFramework.getSerializer().parseSyncData(data, mAuthenticatedUser.getUserId());
    }
}
