package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of a regular DAPIRequest which adds batching.
 * This enables apps to group multiple requests into 
 * one HTTP request with the DAPI server. The response
 * is handled correctly and event notifications are 
 * raised appropriately.
 * 
 */
public class BatchedDAPIRequest extends DAPIRequest {

    private static final long serialVersionUID = 73748531731703561L;
    private static final String TAG = BatchedDAPIRequest.class.getSimpleName();
    private List<DAPIRequest> mRequests;
    
    
    /**
     * Constructor for APP_AUTH
     * 
     * @param url
     * @param appId
     * @param snid Social Network Id
     * @param appSecret
     * @param listener
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String appSecret,
            ResponseListener<DAPIResponse> listener) {
        this(url, listener);
        getParams().put("secret", appSecret);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        mType = DAPIType.APP_AUTH;
    }
    
    /**
     * Constructor for USER_AUTH
     *             
     * @param url
     * @param appId
     * @param snid Social Network Id
     * @param sessionKey
     * @param user
     * @param listener
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String sessionKey, String user,
            ResponseListener<DAPIResponse> listener) {
        this(url, listener);
        getParams().put("session", sessionKey);
        getParams().put("user", user);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        mType = DAPIType.USER_AUTH;
    }

    /**
     * Constructor
     *             
     * @param url
     * @param listener
     */
    private BatchedDAPIRequest(String url, ResponseListener<DAPIResponse> listener) {
        super(url);
        if (listener != null) {
            setListener(listener);
        }
    }

    /**
     * The list of comma seperated calls in hte JSON payload is
     * referred to as "calls". Add the given request to the ongoing
     * list of requests.
     * 
     * @param request
     */
    public void addRequest(DAPIRequest request) {
        if (mRequests == null) {
            mRequests = new ArrayList<DAPIRequest>();
        }
        mRequests.add(request);
    }

    
    @Override
    protected String encodePayload() {
        Log.d(TAG, "encoding payload in batched mode");
        String payload = null;
        if (mRequests != null) {
            try {
                JSONArray calls = new JSONArray();
                for (DAPIRequest request : mRequests) {
                    calls.put(request.getEncodedCall());
                }
                
                // mType is set only by the two public constructors, so any other value here means
                // the batch was built another way and no payload is produced.
                switch (mType) {
                case USER_AUTH:
                    // User auth signs with the session key alone; the app id and network id stored
                    // with it are not part of this payload.
                    String session = getParams().get("session");
                    payload = DAPIEncoder.encodePayload(session, calls);
                    break;
                case APP_AUTH:
                    String appId = getParams().get("ai");
                    String snId = getParams().get("sn");
                    String secret = getParams().get("secret");
                    payload = DAPIEncoder.encodePayload(appId,snId,secret, calls);
                    break;
                default:
                    Log.e(TAG, "Unsupported request type");
                    break;
                }

            } catch (Exception e) {
                Log.e(TAG, "Error encoding batched dapi payload", e);
            }
        }
        return payload;
    }

    /**
     * 
     * @param result
     * @param response
     * @throws JSONException
     */
    private void handleError(DAPIResponse result, String response) throws JSONException {
        if (getListener() != null && result != null && result.getError() != null) {
            getListener().onError(getErrorCode(), result.getError().getString("message"),
                    result);
        } else {
            Log.e(
                    TAG,
                    "Null value found whlie handling error [" + getListener() + "] errorCode [" + getErrorCode()
                            + "[" + result + "]");
        }
        
    }
    
    /**
     * Drops the batched calls from the database, then splits the
     * batched response into one response per call and notifies
     * the listener for each of them.
     */
    @Override
    public void onPostExecute() {
        // Runs before any listener check, so every batched call is removed from the database even
        // when no one will be notified. Nothing is removed if no request was ever added.
        if (mRequests != null) {
            for (DAPIRequest req: mRequests) {
                ConnectionManager.INSTANCE.dropRequestFromDB(req.getTrackingId());
            }
        }
        if (hasListener()) {
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), null);
                Log.v(TAG, "response error " + getErrorMessage());
            } else {
                // read the response
                String response = readResponse();

                Log.v(TAG, "batched response=" + response);

                // go ahead and parse the response now
                DAPIResponse result = null;
                JSONArray calls = null;
                try {
                    // first, make a DAPI result
                    result = new DAPIResponse(response);

                    // A top-level error is reported once for the whole batch, and no per-call
                    // callbacks follow; a failed call is reported with the others below.
                    if (result.getError() != null) {
                        Log.d(TAG, "response had an error and no calls");
                        handleError(result, response);
                        return;
                    } else {
                        calls = result.getCalls();
                    }

                    UserSessionManager usm = UserSessionManager.getInitializedInstance();
                    if (usm != null) {
                        String reqSnid = getParams().get("sn");
                        if (!TextUtils.isEmpty(reqSnid)) {
                            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(reqSnid);
                            UserSession userSession = usm.getSession(snid);
                            // The translated token is stored only when both a session and a
                            // non-empty token exist; any other case logs the same message,
                            // including a session whose token is empty.
                            if (userSession != null && !TextUtils.isEmpty(result.getTranslatedToken())) {
                                userSession.setTranslatedToken(result.getTranslatedToken());
                            } else {
                                Log.e(TAG, "There was a snid in the request but no user session object available");
                            }
                        }
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "exception in response format: ", e);
                    getListener().onError(getErrorCode(), e.toString(), null);
                    if (calls == null) {
                        return;
                    }
                }

                if (calls != null) {
                    try {
                        int length = calls.length();

                        // Based on the payload, assemble the individual 
                        // responses before notifying the listener
                        JSONObject responseObject = result.getResponse();
                        for (int i = 0; i < length; i++) {
                            try {
                                JSONObject call = calls.getJSONObject(i);
                                JSONArray callsArray = new JSONArray();
                                // A null call still produces a response, just with an empty
                                // "calls" array.
                                if (call != null) {
                                    callsArray.put(call);
                                }
                                responseObject.put("calls", callsArray);

                                // Construct the DAPI response on that now
                                DAPIResponse dapiResponse = new DAPIResponse(responseObject.toString());
                                // Every per-call response reports the HTTP status and headers of
                                // the single batched HTTP request.
                                getListener().onSuccess(getResponse().getStatusLine().getStatusCode(),
                                        getResponse().getAllHeaders(), dapiResponse);
                            } catch (Exception e) {
                                Log.d(TAG, "exception: ", e);
                                getListener().onError(getErrorCode(), e.toString(), result);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception in response format: ", e);
                        getListener().onError(getErrorCode(), e.toString(), result);
                    }
                } else {
                    Log.d(TAG, "response had no error and no calls");
                    getListener().onError(getErrorCode(), response, result);
                }
            }
        }
    }
}
