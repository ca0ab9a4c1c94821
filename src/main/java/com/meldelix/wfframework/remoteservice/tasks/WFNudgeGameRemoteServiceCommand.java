/*
 * Sends a nudge for one game: a POST with no body to games/<id>/nudge on the configured server,
 * and the response is not read. The game id is fixed at construction and used only when the URL is
 * built. Both parse methods only assert, since the response type is None and no result is
 * produced.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFNudgeGameRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

    /**
     * This is the game id placed in the URL with %d, so a game id of 42 yields games/42/nudge.
     */
    private long mGameId;

    public WFNudgeGameRemoteServiceCommand(Context context, long gameId, WFRemoteServiceCallback<Void> callback) {
        super(context, callback);
        mGameId = gameId;
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getUrl() {
                String resourceURI = String.format("%s/%d/nudge", "games", mGameId);

                String server = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");
                String serverUrl = buildServerUrl(server, resourceURI, null);
                return serverUrl;
            }

            @Override
            public BodyType getRequestBodyType() {
                // There is no request body, so getRequestBody returns null to match.
                return BodyType.None;
            }

            @Override
            public String getRequestBody() {
                return null;
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.None; // Apathetic server
            }
        };
    }

    /**
     * JSON responses are not supported for this query
     *
     * @param json
     * @return null
     * @throws JSONException
     */
    @Override
    protected Void parseJson(JSONObject json) throws JSONException {
        // This is not expected to run because the response type is None; with assertions off, null
        // is returned.
        assert (false) : "JSON not supported by service";
        return null;
    }

    /**
     * XML responses are not supported for this query
     *
     * @param root The root node of the XML
     * @return null
     * @throws IOException
     */
    @Override
    protected Void parseXml(String root) throws IOException {
        assert (false) : "XML not supported by service";
        return null;
    }
}
