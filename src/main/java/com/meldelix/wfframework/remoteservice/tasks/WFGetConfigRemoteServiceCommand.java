package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app's remote config from the application's config URL (an absolute URL, not a
 * resource of the game server). The JSON object's keys become the keys of the result map.
 */
public class WFGetConfigRemoteServiceCommand extends WFRemoteServiceCommand<Map<String, Object>> {

    public WFGetConfigRemoteServiceCommand(Context context, WFRemoteServiceCallback<Map<String, Object>> callback) {
        // No ServerUrl and no game type: the config URL is used exactly as the application gives
        // it.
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
                // Null when the application has no config URL; the request then fails as a
                // client error.
                return WFApplication.getServerConfigUrl(mContext);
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
                // A JSON object response is routed to parseJson, so parseXml is never reached.
                return BodyType.JSON;
            }
        };
    }

    @Override
    protected Map<String, Object> parseJson(JSONObject json) throws JSONException {
        Map<String, Object> config = new HashMap<String, Object>();
        // The keys come from an untyped iterator, and each one is cast to String.
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Values are stored as org.json gives them, with no conversion: {"a":1,"b":[2]} maps
            // "a" to 1 and "b" to a JSONArray. An empty object gives an empty map.
            config.put(key, json.get(key));
        }
        return config;
    }

    @Override
    protected Map<String, Object> parseXml(String data) throws IOException {
        // Trips only when assertions are enabled. Otherwise null is returned.
        assert false : "XML not supported by service";
        return null;
    }

    @Override
    protected void parseJsonErrors(JSONObject result) throws JSONException {
        // The config host's error bodies carry nothing the client reads; the HTTP status is used.
    }

    /**
     * The config is fetched before any user has logged in, so a 401 must not log anyone out.
     */
    @Override
    protected boolean requiresAuthorizedAccess() {
        return false;
    }
}
