package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

/**
 * Outcome of a request to the economy server. errorCode is the HTTP status, or one of the local
 * codes of RemoteService (428 server-rejected, 500 unparseable reply, 600 airplane mode); data is
 * the parsed reply body, if any.
 */
public interface RemoteRequestListener {
    void onSuccess(JSONObject data);

    void onError(int errorCode, String errorMessage, JSONObject data);
}
