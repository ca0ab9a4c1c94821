/*
 * Builds the JSON request bodies as strings: each holds a call list under "c", and most overloads
 * also add a token under "t". The call list comes either from one encodeCall result or from a
 * JSONArray the caller assembles for a batch. The token is either an object built by encodeToken
 * from app id, network id and secret, or the caller's user session text. encodeSession produces
 * session text that the userSession overloads can then take as their token.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder
{
    private static final String TAG = DAPIEncoder.class.getSimpleName();

    // payload params/tags
    public static final String VERSION = "v";
    public static final String SNID    = "n";
    public static final String USER_ID = "u";
    public static final String SESSION = "s";
    public static final String SECRET  = "as";
    
    // payload json params
    public static final String APPID   = "a";
    public static final String TOKEN   = "t";   
    public static final String CALLS   = "c";
    public static final String METHOD  = "m";
    /**
     * Shares the value "n" with SNID; the two never collide because NAME goes into call objects
     * and SNID into token and session objects.
     */
    public static final String NAME    = "n";
    public static final String ARGS    = "al";
    public static final String PAYLOAD = "p"; 

    // default DAPIs
    public static final String DAPI_BASE_URL      = "http://api.sample.example/";
    public static final String DAPI_BASE_SSL_URL  = "https://api.sample.example/";
    public static final String DAPI_STAGING_BASE_URL = "http://api.staging.sample.example/";
    public static final String DAPI_VERSION       = "1.2";
    public static final String DAPI_BATCH_CALL    = "batch.multiCall";

    private DAPIEncoder()
    {
        //Static Helper Only
    }

    /**
     * The args text must be a whole JSON object, because it is parsed rather than stored as a
     * string; malformed text throws JSONException. Null and empty args or name are both skipped by
     * TextUtils.isEmpty, so those keys are left out.
     */
    public static JSONObject encodeCall(String method, String args, String name) throws Exception
    {
        JSONObject request = new JSONObject();
        request.put(METHOD, method);
        if(!TextUtils.isEmpty(args))
        {
            request.put(ARGS, new JSONObject(args));
        }

        if(!TextUtils.isEmpty(name))
        {
            request.put(NAME, name);
        }
        return request;
    }

    /**
     * Yields an object with keys "a", "n" and "as", which is placed under "t" as the credential
     * token.
     */
    public static JSONObject encodeToken(String appID, String socialNetworkID, String apiSecret) throws Exception
    {
        JSONObject tokenMap = new JSONObject();
        tokenMap.put(APPID, appID);
        tokenMap.put(SNID, socialNetworkID);
        tokenMap.put(SECRET, apiSecret);

        return tokenMap;
    }

    /**
     * Wraps a single call in a one-element list and adds no "t" key at all.
     */
    public static String encodePayload(String method, String args, String name) throws Exception
    {
        JSONObject payload = new JSONObject();
        JSONArray callList = new JSONArray();

        JSONObject jsonCall = encodeCall(method, args, name);
        callList.put(jsonCall);
        payload.put(CALLS, callList);

        return payload.toString();
    }

    public static String encodePayload(String method, String args, String name, String appID, String socialNetworkID, String apiSecret) throws Exception
    {
        JSONObject payload = new JSONObject();
        JSONArray callList = new JSONArray();

        callList.put(encodeCall(method, args, name));
        payload.put(CALLS, callList);

        JSONObject token = encodeToken(appID, socialNetworkID, apiSecret);
        payload.put(TOKEN, token);

        return payload.toString();
    }

    public static String encodePayload(String method, String args, String name, String userSession) throws Exception
    {
        JSONObject payload = new JSONObject();
        JSONArray callList = new JSONArray();

        callList.put(encodeCall(method, args, name));
        payload.put(CALLS, callList);

        // Text that starts with "{", such as encodeSession output like {"a":"1",...}, is nested as
        // a JSON object; any other text is stored as a plain string. A null userSession throws
        // NullPointerException.
        if(userSession.startsWith("{"))
        {
            payload.put(TOKEN, new JSONObject(userSession));
        }
        else
        {
            payload.put(TOKEN, userSession);
        }
        return payload.toString();
    }

    /**
     * The list is placed as-is, so every entry must already be a call object, for example one
     * built with encodeCall.
     */
    public static String encodePayload(String userSession, JSONArray callList) throws Exception
    {
        JSONObject payload = new JSONObject();
        payload.put(CALLS, callList);

        if(userSession.startsWith("{"))
        {
            payload.put(TOKEN, new JSONObject(userSession));
        }
        else
        {
            payload.put(TOKEN, userSession);
        }
        return payload.toString();
    }

    public static String encodePayload(String appID, String socialNetworkID, String apiSecret, JSONArray callList) throws Exception
    {
        JSONObject payload = new JSONObject();
        payload.put(CALLS, callList);

        JSONObject token = encodeToken(appID, socialNetworkID, apiSecret);
        payload.put(TOKEN, token);

        return payload.toString();
    }

    /**
     * Nests the user id and access token under "s" inside an object that also holds app, network
     * and user ids. The result starts with "{", so the userSession overloads parse it back into an
     * object.
     */
    public static String encodeSession(String appID, String snID, String uID, String accessEncodedID, String accessToken) throws JSONException
    {
        JSONObject acs = new JSONObject();
        acs.put("user_id", accessEncodedID);
        acs.put("access_token", accessToken);
        
        JSONObject session = new JSONObject();
        session.put(APPID, appID);
        session.put(SNID, snID);
        session.put(USER_ID, uID);
        session.put(SESSION, acs);
        return session.toString();
    }

}
