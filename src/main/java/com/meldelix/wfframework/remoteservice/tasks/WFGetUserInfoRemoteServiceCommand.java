/*
 * Loads one user's details by ID with a bodyless GET to the users/<id>/edit endpoint, sending
 * game_type as the only query parameter. The XML reply is parsed into a WFUser by the framework
 * serializer. The ID passed to the constructor is kept in mUserId and read each time the URL is
 * built.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFGetUserInfoRemoteServiceCommand extends WFRemoteServiceCommand<WFUser> {

    private long mUserId;

    public WFGetUserInfoRemoteServiceCommand(Context context, long userId, WFRemoteServiceCallback<WFUser> callback) {
        super(context, callback);
        mUserId = userId;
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

                // The ID is concatenated into the path as-is, so for mUserId 42 the path is
                // users/42/edit and for 0 it is users/0/edit.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "users/" + mUserId + "/edit", params);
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
                // The response is declared XML, so parseXml carries the parsing and parseJson is
                // only an assertion stub.
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFUser parseJson(JSONObject json) throws JSONException {
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected WFUser parseXml(String data) throws IOException {
        return WFFramework.getSerializer().parseUser(data);
    }
}
