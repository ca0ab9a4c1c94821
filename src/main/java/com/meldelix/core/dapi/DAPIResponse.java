/*
 * Wraps a DAPI reply JSON object, exposing its top-level error and token and treating the first
 * entry of its calls array as the call data. init sets mData to calls[0], so every data accessor
 * reads the data key of that first call only. When calls is missing, empty or not holding an
 * object first, mData stays null: getData and getDapiCallError then return null, while the typed
 * getters dereference mData directly and throw NullPointerException.
 */
package com.meldelix.core.dapi;

import com.meldelix.core.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIResponse {

    private static final String TOKEN = "token";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String DATA = "data";
    private static final String CALLS = "calls";
    private static final String TAG = DAPIResponse.class.getSimpleName();

    private JSONArray mCalls = null;
    private JSONObject mData = null;
    private final JSONObject mResponse;

    /**
     * Package-private; throws JSONException when the text is not a JSON object.
     */
    DAPIResponse(String response) throws JSONException {
        mResponse = new JSONObject(response);
        init();
    }

    DAPIResponse(JSONObject response) {
        mResponse = response;
        init();
    }

    private void init() {
        // optJSONArray gives null when calls is absent or not an array, and optJSONObject(0) gives
        // null for an empty array or a non-object first entry.
        mCalls = mResponse.optJSONArray(CALLS);
        if (mCalls != null)
            mData = mCalls.optJSONObject(0);
        Log.d(TAG, "Response data: init >>>>>> :  "+mResponse);
    }

    public JSONObject getResponse() {
        Log.d(TAG, "Response data: getResponse >>>>>> :  "+mResponse);
        return mResponse;
    }

    /**
     * @return true if there is call data and no error object in the response or data objects.
     */
    public boolean isSuccess() {
        // For {"calls":[{"data":1}]} this is true; {"calls":[{"error":{}}]} and {"calls":[]} both
        // give false.
        return !mResponse.has(ERROR) && (mData != null) && !mData.has(ERROR);
    }
    
    public String getData() {
        String data = null;
        try {
            // optString yields "" when the data key is missing, so null comes back only when mData
            // is null and the exception from this line is swallowed.
            Log.d(TAG, "Response data >>>>>> :  "+mData.optString("data").toString());
            data = mData.optString(DATA);
        } catch (Exception e) {}
        return data;
    }
    
    /**
     * The opt getters return defaults instead of throwing: false, NaN, 0, null or "" when data is
     * missing or cannot be converted.
     */
    public boolean getDataBoolean() throws JSONException {
        return mData.optBoolean(DATA);
    }

    public double getDataDouble() throws JSONException {
        return mData.optDouble(DATA);
    }

    public int getDataInt() throws JSONException {
        return mData.optInt(DATA);
    }

    public JSONArray getDataJSONArray() throws JSONException {
        return mData.optJSONArray(DATA);
    }
    
    public JSONObject getDataJSONObject() throws JSONException {
        Log.d(TAG, "Response data >>>>>> :  "+mData.optJSONObject("data"));
            return mData.optJSONObject(DATA);
    }

    public long getDataLong() throws JSONException {
        return mData.optLong(DATA);
    }

    public String getDataString() throws JSONException {
        return mData.optString(DATA);
    }

    /**
     * Returns null when there is no top-level error object or it has no message.
     */
    public String getMsg() {
        String response = null;
        try {
            final JSONObject error = mResponse.getJSONObject(ERROR);
            response = error.getString(MESSAGE);
        } catch (JSONException e) { }

        return response;
    }
    
    /**
     * Reads the error message of the first call rather than the top-level error.
     */
    public String getDapiCallError() {
        String response = null;
        if (mData == null)
            return response;
        try {
            final JSONObject error = mData.getJSONObject(ERROR);
            response = error.getString(MESSAGE);
        } catch (JSONException e) { }

        return response;
    }


    public JSONObject getError() {
        return mResponse.optJSONObject(ERROR);
    }

    public JSONArray getCalls() {
        return mCalls;
    }

    /**
     * optString gives "" when the token is absent, which DAPIRequest treats as no token.
     */
    String getTranslatedToken() {
        return mResponse.optString(TOKEN);
    }

    @Override
    public String toString() {
        return mResponse.toString();
    }

}
