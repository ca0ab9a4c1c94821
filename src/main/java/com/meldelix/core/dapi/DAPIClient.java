package com.meldelix.core.dapi;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds DAPI requests and queues them. Before dispatch it can merge queued requests into one
 * batched request per auth type.
 */
public abstract class DAPIClient extends BaseClient {

    private String mUrl;

    private String mAppId;
    private String mAppSecret;
    private SocialUtil.SNID mSnid;
    
    /**
     * Batching is on by default; preQueueDispatch still merges only when more than one request is
     * queued.
     */
    private boolean mBatchingEnabled = true;

    
    private final UserSessionManager mUserManager;
    
    private static final String LOG_TAG = DAPIClient.class.getSimpleName();

    
    /**
     * 
     * Non immediate response listener
     */
    private ResponseListener<DAPIResponse> mNonImmediateResponseListener;

    public DAPIClient(Context context) {
        this(context, "https://api.dapi.example/", null);
    }
    
    public DAPIClient(Context context, SocialUtil.SNID snid) {
        this(context, "https://api.dapi.example/", snid);
    }

    public DAPIClient(Context context, String url, SocialUtil.SNID snid) {
        super(context);
        this.mUrl = url;
        this.mSnid = snid;
        this.mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    public void call(String method, String params,
            ResponseListener<DAPIResponse> listener) {

        call(method, params, false, listener);
    }

    public void call(String method, String params,
            boolean forceAppAuth, ResponseListener<DAPIResponse> listener) {
        
        BaseRequest<DAPIResponse> dapiRequest;
        
        UserSession session = null;
        // Without a social network id only the plain request is built, with the client app id and
        // no session lookup.
        if (mSnid == null) {
            dapiRequest = new DAPIRequest(mUrl, method, params, mAppId, listener);
        } else {

            session = mUserManager.getSession(mSnid);
            // Falls back to app auth whenever user credentials are incomplete, not just when the
            // caller forces it.
            if (forceAppAuth || session == null || TextUtils.isEmpty(session.getDapiUser())
                    || TextUtils.isEmpty(session.getDapiToken())) {
                // app auth
                dapiRequest = new DAPIRequest(mUrl, method, params, mAppId, mSnid, mAppSecret, listener);
                Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => " + ((mAppSecret == null) ? "true" : "false"));
            } else {
                // user auth
                dapiRequest = new DAPIRequest(mUrl, method, params, session.mAppId, mSnid, session.getDapiToken(),
                        session.getDapiUser(), listener);
                Log.i(LOG_TAG, "creating DAPI user auth request");
            }
        }

        addRequestToQueue(dapiRequest);
    }
 
    /**
     * Utility method called after the dispatcher queue is populated to walk through all the
     * requests, group them if possible, attach appropriate listeners.
     * 
     * @param queue
     * @return
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {

        // used to store all of the new batched requests from our regular queue prior to pushing to dispatcher
        List<BaseRequest<?>> batchedDapiRequestQueue = new ArrayList<BaseRequest<?>>();
        
        BatchedDAPIRequest appAuthBatchRequest = null;
        BatchedDAPIRequest fbUserAuthBatchRequest = null;
        BatchedDAPIRequest anonUserAuthBatchRequest = null;

        if (queue != null) {
            for (BaseRequest<?> req : queue) {
                if (req instanceof DAPIRequest) {
                    DAPIRequest request = (DAPIRequest) req;

                    // Set the non-immediate response listener, if it is there
                    // and let it default to others if it is not
                    if (mNonImmediateResponseListener != null) {
                        // This replaces any per-call listener on every DAPI request, batched or
                        // not.
                        request.setListener(mNonImmediateResponseListener);
                    }

                    // Walk through the queued up requests, and seperate
                    // them by type - if they can be batched, else add them
                    // to the regular queue. For the type we can batch, create
                    // a virtual request and add the actual request as a call 
                    // to that mega request
    
                    if (mBatchingEnabled && queue.size() > 1) {
                        DAPIRequest.DAPIType type = request.getDapiType();
                        switch (type) {
                        case APP_AUTH:
                            if (appAuthBatchRequest == null) {
                                // The batch copies credentials from the first app-auth request
                                // only; later requests join it even if their app id, network or
                                // secret differ.
                                appAuthBatchRequest = new BatchedDAPIRequest(request.getUrl(), request
                                        .getParams().get("ai"), SocialUtil.SNID.getSNID(request.getParams().get("sn")),
                                        request.getParams().get("secret"), mNonImmediateResponseListener);
                            }
                            appAuthBatchRequest.addRequest(request);
                            break;
    
                        case USER_AUTH:
                            
                            // Look at the social network id. Based on which we decide how to queue up. We 
                            // queue up Anonymous users or Facebook users seperately.
                            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(request.getParams().get("sn"));
                            switch (snid) {
                                case Facebook:
                                    if (fbUserAuthBatchRequest == null) {
                                        // check if the session token needs update while creating the batch request
                                        request = updateToken(request);
                                        fbUserAuthBatchRequest = new BatchedDAPIRequest(request.getUrl(),
                                                request.getParams().get("ai"),
                                                SocialUtil.SNID.getSNID(request.getParams().get("sn")), request
                                                        .getParams().get("session"),
                                                request.getParams().get("user"), mNonImmediateResponseListener);
                                    }
                                    fbUserAuthBatchRequest.addRequest(request);
                                    break;
                                case Anonymous:
                                    if (anonUserAuthBatchRequest == null) {
                                        // check if the session token needs update while creating the batch request
                                        request = updateToken(request);
                                        anonUserAuthBatchRequest = new BatchedDAPIRequest(request.getUrl(),
                                                request.getParams().get("ai"),
                                                SocialUtil.SNID.getSNID(request.getParams().get("sn")), request
                                                        .getParams().get("session"),
                                                request.getParams().get("user"), mNonImmediateResponseListener);
                                    }
                                    anonUserAuthBatchRequest.addRequest(request);
                                    break;
                                default:
                                    Log.e(LOG_TAG, "snid not supported for batching");
                                    // Other networks are sent alone, without a token refresh.
                                    batchedDapiRequestQueue.add(request);
                                    break;
                            }
                            break;
                        default:
                            Log.v(LOG_TAG, " Batching not supported for request");
                            batchedDapiRequestQueue.add(request);
                            break;
                        }
                    } else {
                        // On the unbatched path every user-auth or multipart request is refreshed
                        // in place; the list entry is the same object, so no reassignment into the
                        // queue is needed.
                        if (request.getDapiType() == DAPIRequest.DAPIType.USER_AUTH || request.getDapiType() == DAPIRequest.DAPIType.MULTIPART ) {
                            request = updateToken(request);
                        }
                    }
                }
            }
            if (mBatchingEnabled && queue.size() > 1) {
                // if we have added any batched requests to the new
                // temp queue, add them to the end of it and use it
                // as the dispatcher queue
                if (appAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(appAuthBatchRequest);
                }
    
                if (fbUserAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(fbUserAuthBatchRequest);
                }
    
                if (anonUserAuthBatchRequest != null) {
                    batchedDapiRequestQueue.add(anonUserAuthBatchRequest);
                }
    
                queue = batchedDapiRequestQueue;
            }
        }

        return queue;
    }
    
    /**
     * Multipart call, only made with user auth.
     * 
     * @param method
     * @param params
     * @param mediaPath
     * @param mediaType
     * @param listener
     */
    public void call(String method, String params,
            String mediaPath, String mediaType,
            ResponseListener<DAPIResponse> listener) {

        // mSnid is passed to getSession even when it is null, unlike the other call overload,
        // which checks it first.
        UserSession session = mUserManager.getSession(mSnid);
        if (session == null || TextUtils.isEmpty(session.getDapiUser())
                || TextUtils.isEmpty(session.getDapiToken())) {

            // NOTE: unlike the normal call(), we won't allow app auth for these
            Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
            if (listener != null) {
                listener.onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "No user session for a multi-part DAPI call", null);
            }
        } else {

            DAPIRequest dapiRequest = new DAPIRequest(mUrl, method, params, session.mAppId, mSnid, session
                    .getDapiToken(), session.getDapiUser(), listener);
            dapiRequest.setMediaPath(mediaPath);
            dapiRequest.setMediaType(mediaType);
            dapiRequest.enableMultiPart();

            addRequestToQueue(dapiRequest);

        }
    }

    /**
     * Calls queue with forceApp set to false (default behavior where
     * user auth will be used if the user is available)
     * 
     * @param method
     * @param params
     */
    public void queue(String method, String params) {
        // The null listener means results go only to the non-immediate listener, if one is set.
        call(method, params, null);
    }

    /**
     * 
     * @param method
     * @param params
     * @param forceAppAuth
     */
    public void queue(String method, String params, boolean forceAppAuth) {
        call(method, params, forceAppAuth, null);
    }

    /**
     * App secret
     * 
     * @param appSecret
     */
    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }
    
    /**
     * App Id
     * 
     * @param appId
     */
    public void setAppId(String appId) {
        mAppId = appId;
    }
    
    /**
     * App Secret
     * 
     * @return
     */
    public String getAppSecret() {
        return mAppSecret;
    }
    
    /**
     * App Id
     * 
     * @return
     */
    public String getAppId() {
        return mAppId;
    }
    
    /**
     * SNID
     * 
     * @param snid
     */
    public void setSocialNetworkId(SocialUtil.SNID snid) {
        mSnid = snid;
    }

    /**
     * When disabled, queued requests are sent one by one, though user-auth tokens are still
     * refreshed.
     */
    public void enableBatching(boolean batchingEnabled) {
        mBatchingEnabled = batchingEnabled;
    }

    /**
     * Convenience to get userSession from here
     * 
     * @return
     */
    public UserSession getUserSession() {
        return mSnid != null ? mUserManager.getSession(mSnid) : null;
    }
    
    /**
     * Url of dapi
     * 
     * @param url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * 
     * @return
     */
    public String getUrl() {
        return mUrl;
    }
    
    /**
     * Sets a response listener which is attached to the queued
     * requests before they are dispatched.
     * 
     * @param listener
     */
    public void setNonImmediateResponseListener(ResponseListener<DAPIResponse> listener) {
        mNonImmediateResponseListener = listener;
    }
    
    /**
     * Puts the current session token on the request if the session belongs to the request's user
     * @param dapiRequest
     * @return updated dapiRequest
     */
    DAPIRequest updateToken(DAPIRequest dapiRequest) {
        try {
            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(dapiRequest.getParams().get("sn"));
            String requestOwner = dapiRequest.getParams().get("user");
            
            UserSession currentSession = mUserManager.getSession(snid);
            if (currentSession != null) {
                String currentOwner = currentSession.getDapiUser();
                if (requestOwner != null && currentOwner != null && currentOwner.equals(requestOwner)) {
                    // use latest session token
                    dapiRequest.getParams().put("session", currentSession.getDapiToken());
                }
            }
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");
            dapiRequest.setError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "Invalid social network ID on DAPI request");
            dapiRequest.cancel();
        }
        return dapiRequest;
    }
}
