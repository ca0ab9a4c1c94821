/*
 * Fetches the current user's data from the server's user_data endpoint with a GET request that has
 * no body, sending the game type as its only query parameter. The JSON reply is turned into a
 * WFUserData by the framework serializer. The anonymous TaskParameters describe the request, and
 * of the two response hooks only parseJson does real work, because JSON is the declared response
 * type.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFGetUserDataRemoteServiceCommand extends WFRemoteServiceCommand<WFUserData> {
    public WFGetUserDataRemoteServiceCommand(Context context, WFRemoteServiceCallback<WFUserData> callback ) {
        super(context, callback);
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

                // The server base comes from the ServerUrl config entry, with a local fallback
                // when the entry is absent, and it is read again each time getUrl runs.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "user_data", params);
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
                return BodyType.JSON;
            }
        };
    }

    @Override
    protected WFUserData parseJson(JSONObject json) throws JSONException {
        return WFFramework.getSerializer().parseUserData(json);
    }

    @Override
    protected WFUserData parseXml(String data) throws IOException {
        // XML is never declared as the response type here. The assert only fires when assertions
        // are enabled; when they are disabled the method returns null.
        assert false : "XML not supported by service";
        return null;
    }
}
