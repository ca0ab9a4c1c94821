/*
 * Wraps a parsed JSON reply and reads its "result", "data" and "msg" keys. A reply counts as
 * successful only when "result" is the string "success". The lenient getData and getMsg return
 * null when their key is missing, while the typed data getters throw JSONException instead.
 */
package com.meldelix.sdk.installtracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In house wrapper around JSON responses for InstallTracker requests.
 *
 */
class InstallTrackerResponse {
    public static final int INTERNAL_ERROR = 600;

    private JSONObject mResponse;

    InstallTrackerResponse() {
        mResponse = new JSONObject();
    }

    /**
     * Throws JSONException when the text does not parse as a JSON object, so callers must handle
     * unparsable replies before wrapping them.
     */
    InstallTrackerResponse(String response) throws JSONException {
        mResponse = new JSONObject(response);
    }

    InstallTrackerResponse(JSONObject response) {
        mResponse = response;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        // A missing "result" key defaults to "failure", so a reply without it is never treated as
        // success.
        String status = mResponse.optString("result", "failure");
        return "success".equals(status);
    }

    public String getData() {
        String data = null;
        try {
            // getString raises JSONException when "data" is absent; the exception is swallowed so
            // callers get null instead of an error.
            data = mResponse.getString("data");
        } catch (JSONException e) {}
        return data;
    }

    /**
     * Unlike getData, the typed getters let JSONException propagate when "data" is missing or
     * cannot be coerced to the requested type.
     */
    public boolean getDataBoolean() throws JSONException {
        return mResponse.getBoolean("data");
    }

    public double getDataDouble() throws JSONException {
        return mResponse.getDouble("data");
    }

    public int getDataInt() throws JSONException {
        return mResponse.getInt("data");
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return mResponse.getJSONArray("data");
    }

    public JSONObject getDataJSONObject() throws JSONException {
        return mResponse.getJSONObject("data");
    }

    public long getDataLong() throws JSONException {
        return mResponse.getLong("data");
    }

    public String getDataString() throws JSONException {
        return mResponse.getString("data");
    }

    public String getMsg() {
        String msg = null;
        try {
            msg = mResponse.getString("msg");
        } catch (JSONException e) {}
        return msg;
    }

    @Override
    public String toString() {
        return mResponse.toString();
    }
}
