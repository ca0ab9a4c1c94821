/*
 * Queries the server's checkin endpoint with a bodyless GET for a list of user IDs. The JSON reply
 * is parsed into a map from Long to Long by the serializer's parseGameWatchers. The list given to
 * the constructor is kept by reference and is joined into one query value each time the URL is
 * built. Unlike the other user commands here, this one sends no game_type and returns false from
 * requiresAuthorizedAccess.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFGetWatchersRemoteServiceCommand extends WFRemoteServiceCommand<Map<Long, Long>> {

    // IDs of users to query
    private List<Long> mUserIds;

    public WFGetWatchersRemoteServiceCommand(Context context, List<Long> userIds, WFRemoteServiceCallback<Map<Long, Long>> callback) {
        super(context, callback);
        mUserIds = userIds;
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
                String baseURl = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");

                Map<String, String> params = new HashMap<String, String>();
                // The IDs are joined with semicolons into a single parameter: [3, 7] becomes
                // user_ids=3;7, and an empty list gives an empty value.
                params.put("user_ids", TextUtils.join(";", mUserIds));
                return buildServerUrl(baseURl, "checkin", params);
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
    protected Map<Long, Long> parseJson(JSONObject json) throws JSONException {
        return WFFramework.getSerializer().parseGameWatchers(json);
    }

    @Override
    protected Map<Long, Long> parseXml(String content) throws IOException {
        assert false : "XML not supported by service";
        return null;
    }

    // no authorized access required
    @Override
    protected boolean requiresAuthorizedAccess() {
        return false;
    }
}
