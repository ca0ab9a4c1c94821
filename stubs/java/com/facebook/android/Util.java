/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): JSON parsing of a Graph answer.
 * Written from the project's callers only.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /**
     * Parses a Graph answer; an answer holding an "error" object throws it as a FacebookError.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        // A bare true answer throws here; the SDK accepts it.
        JSONObject json = new JSONObject(response);
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            throw new FacebookError(error.optString("message", "error"));
        }
        return json;
    }
}
