/*
 * Sends a bodiless GET for GAME_RESOURCE/<id> with the current game type and parses the XML answer
 * into one WFGame seen from the authenticated user. It asks the same path as the game-details
 * command but without include_moves, and it returns a single game instead of sync data.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one game by its server id. The answer is the same XML game document the create-game
 * command gets back.
 */
public class WFGetGameRemoteServiceCommand extends WFRemoteServiceCommand<WFGame> {

    /**
     * Server id appended as the last path segment, so id 7 gives GAME_RESOURCE/7.
     */
    private int mGameId;

    public WFGetGameRemoteServiceCommand(Context context, int gameId, WFRemoteServiceCallback<WFGame> callback) {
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
                // game_type is the only query parameter; include_moves, which the game-details
                // command adds, is absent here.
                params.put("game_type", getGameType());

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
                // Unlike the coin and inventory commands, this resource answers in XML, so
                // parseXml is the parser that matters and parseJson only asserts.
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFGame parseJson(JSONObject json) throws JSONException {
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected WFGame parseXml(String data) throws IOException {
        // The game is read from the authenticated user's side, as for a created game.
        return WFFramework.getSerializer().parseGame(data, mAuthenticatedUser.getUserId());
    }
}
