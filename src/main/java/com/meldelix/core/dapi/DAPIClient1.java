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

import java.util.List;

/**
 * A variant of the DAPI client without batching. It only attaches the shared listener and
 * refreshes user tokens before dispatch.
 */
public abstract class DAPIClient1 extends BaseClient {

    private String mUrl;

    private String mAppId;
    private String mAppSecret;
    private SocialUtil.SNID mSnid;


    private final UserSessionManager mUserManager;

    private static final String LOG_TAG = "DAPIClient1";


    /**
     *
     * Non immediate response listener
     */
    private ResponseListener<DAPIResponse1> mNonImmediateResponseListener;

    /**
     * DAPI Client with Social Network ID and URL
     *
     * @param context context
     * @param url server url
     * @param snid social network id
     */
    public DAPIClient1(Context context, String url, SocialUtil.SNID snid) {
        super(context);
        this.mUrl = url;
        this.mSnid = snid;
        this.mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
    }

    /**
     * DAPI Client with Social Network ID
     *
     * @param context context
     * @param snid social network id
     */
    public DAPIClient1(Context context, SocialUtil.SNID snid) {
        this(context, "https://api.dapi.example/", snid);
    }

    /**
     * Calls the provided method. Uses app authentication if there is no user session.
     *
     * @param method method
     * @param params params
     * @param listener listener
     */
    public void call(String method, String params, ResponseListener<DAPIResponse1> listener) {
        call(method, params, false, listener);
    }


    /**
     * Calls the provided method
     *
     * @param method method
     * @param params params
     * @param forceAppAuth should app authentication be forces
     * @param listener listener
     */
    public void call(String method, String params, boolean forceAppAuth,
            ResponseListener<DAPIResponse1> listener) {
        BaseRequest<DAPIResponse1> dapiRequest;

        // Unlike DAPIClient, mSnid is never checked for null, so every call goes through the
        // session lookup and builds a request that carries mSnid.
        UserSession session = mUserManager.getSession(mSnid);
        if (forceAppAuth
                || session == null
                || TextUtils.isEmpty(session.getDapiUser())
                || TextUtils.isEmpty(session.getDapiToken())) {
            // app auth
            dapiRequest = new DAPIRequest1(mUrl, method, params, mAppId, mSnid, mAppSecret,
                    listener);
            Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => "
                    + ((mAppSecret == null) ? "true" : "false"));
        } else {
            // user auth
            dapiRequest = new DAPIRequest1(mUrl, method, params, session.mAppId, mSnid,
                            session.getDapiToken(), session.getDapiUser(), listener);
            Log.i(LOG_TAG, "creating DAPI user auth request");
        }

        addRequestToQueue(dapiRequest);
    }

    /**
     * Calls the provided multipart method
     *
     * @param method method
     * @param params params
     * @param mediaPath media path
     * @param mediaType media type
     * @param listener listener
     */
    public void call(String method, String params, String mediaPath, String mediaType,
            ResponseListener<DAPIResponse1> listener) {

        // Multipart needs a complete user session; without one nothing is queued and the listener
        // is told of the error.
        UserSession session = mUserManager.getSession(mSnid);
        if (session == null
                || TextUtils.isEmpty(session.getDapiUser())
                || TextUtils.isEmpty(session.getDapiToken())) {

            // NOTE: unlike the normal call(), we won't allow app auth for these
            Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make"
                    + " multi-part DAPI client call");
            if (listener != null) {
                listener.onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, "No user session for a multi-part DAPI call", null);
            }
        } else {

            DAPIRequest1 dapiRequest = new DAPIRequest1(mUrl, method, params,
                    session.mAppId, mSnid, session.getDapiToken(), session.getDapiUser(),
                    listener);
            dapiRequest.setMediaPath(mediaPath);
            dapiRequest.setMediaType(mediaType);
            dapiRequest.enableMultiPart();

            addRequestToQueue(dapiRequest);

        }
    }

    /**
     * Calls queue with forceApp set to false (default behavior where user auth will be used if the
     * user is available)
     *
     * @param method method
     * @param params params
     */
    public void queue(String method, String params) {
        // The null listener leaves result delivery to the non-immediate listener.
        call(method, params, null);
    }

    /**
     * Adds the method to the queue
     *
     * @param method method
     * @param params params
     * @param forceAppAuth should app auth be used
     */
    public void queue(String method, String params, boolean forceAppAuth) {
        call(method, params, forceAppAuth, null);
    }

    /**
     * App secret
     *
     * @param appSecret appSecret
     */
    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }

    /**
     * App Id
     *
     * @param appId appId
     */
    public void setAppId(String appId) {
        mAppId = appId;
    }

    /**
     * App Secret
     *
     * @return appSecret
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * App Id
     *
     * @return appId
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * SNID
     *
     * @param snid snid
     */
    public void setSocialNetworkId(SocialUtil.SNID snid) {
        mSnid = snid;
    }

    /**
     * Convenience to get userSession from here
     *
     * @return userSession
     */
    public UserSession getUserSession() {
        return mUserManager.getSession(mSnid);
    }

    /**
     * Url of dapi
     *
     * @param url url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Url of dapi
     *
     * @return url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Sets a response listener which is attached to the queued requests before they are
     * dispatched.
     *
     * @param listener listener
     */
    public void setNonImmediateResponseListener(
            ResponseListener<DAPIResponse1> listener) {
        mNonImmediateResponseListener = listener;
    }

    /**
     * Utility method called after the dispatcher queue is populated to walk through all the
     * requests, attach appropriate listeners and refresh user auth session tokens.
     *
     * @param queue queue
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        if (queue != null) {
            for (BaseRequest<?> req : queue) {
                if (req instanceof DAPIRequest1) {
                    DAPIRequest1 request = (DAPIRequest1) req;

                    // Set the non-immediate response listener, if it is there
                    // and let it default to others if it is not
                    if (mNonImmediateResponseListener != null) {
                        // Overrides any listener given at call time for every DAPIRequest1 in the
                        // queue.
                        request.setListener(mNonImmediateResponseListener);
                    }

                    // Refreshes the token so requests queued before a session refresh carry the
                    // latest one. It is applied only when the session user matches the request's
                    // "user".
                    if (request.getDapiType() == DAPIRequest1.DAPIType.USER_AUTH
                            || request.getDapiType() == DAPIRequest1.DAPIType.MULTIPART) {
                        try {
                            SocialUtil.SNID snid = SocialUtil.SNID.getSNID((String) request.getParams().get("sn"));
                            String requestOwner = (String) request.getParams().get("user");

                            UserSession currentSession = mUserManager.getSession(snid);
                            if (currentSession != null) {
                                String currentOwner = currentSession.getDapiUser();
                                if (requestOwner != null
                                        && currentOwner != null
                                        && currentOwner.equals(requestOwner)) {

                                    // use latest session token
                                    request.getParams().put("session",
                                            currentSession.getDapiToken());
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(LOG_TAG,
                                    "Unable to verify DAPI request SNID for re-auth, snid is"
                                            + " invalid .. request will be failed");
                            // Error 600 marks an unparseable "sn"; the request is cancelled but
                            // stays in the returned queue.
                            request.setError(600, "Invalid social network ID on DAPI request");
                            request.cancel();
                        }
                    }
                }
            }
        }

        return queue;
    }
}
