/*
 * Wraps three identity calls for a social session: looking up identities by zid and the two
 * association calls. Callers get the one shared instance and call get, appAssociate or associate
 * with a SNID and a listener. Each method checks its arguments and builds a JSON argument object.
 * executeDapiCall then turns the session for that SNID into a DAPIRequest and queues it on
 * ConnectionManager. A private handler parses the "mappings" object of the reply into Identity
 * values and reports the result or an error to the caller's SocialResponseListener.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Identities {

    private static final String TAG = Identities.class.getSimpleName();

    /**
     * Lazily created singleton, guarded by the synchronized getSharedInstance.
     */
    private static Identities mIdentities = null;
    /**
     * Always the application context, since getSharedInstance unwraps whatever it is given.
     */
    private final Context mContext;

    private static final String GET_IDENTITIES = "identities.get";
    private static final String ASSOCIATE_APP_IDENTITIES = "identities.appAssociate";
    private static final String ASSOCIATE_IDENTITIES = "identities.associate";

    private static final String PARAM_IDENTITIES_ZIDS = "zids";
    private static final String PARAM_IDENTITIES_ZID = "zid";
    private static final String PARAM_IDENTITIES_TOKEN = "token";
    private static final String PARAM_IDENTITIES_SNIDS = "snids";

    private static final String RESPONSE_MAPPINGS =  "mappings";

    /**
     * Inner (non-static) class, so instances can only be made through an Identities instance; the
     * handlers below create them while parsing replies.
     */
    public class Identity {
        private String mZid;
        private String mSnid;

        public Identity(String zid, String snid) {
            mZid = zid;
            mSnid = snid;
        }

        public String getZid() {
            return mZid;
        }

        public String getSnid() {
            return mSnid;
        }

        /**
         * Produces text such as "zid=123,snid=abc"; a null field prints as "null".
         */
        public String toString() {
            final StringBuffer out = new StringBuffer();
            out.append("zid=").append(mZid).append(',');
            out.append("snid=").append(mSnid);
            return out.toString();
        }
    }

    /**
     * Groups the identities found for each looked-up zid; put replaces any list already stored
     * under the same zid.
     */
    public class GetIdentityResponse {

        private Map<String, List<Identity>> mIdentityMapping = new HashMap<String, List<Identity>>();

        public void put(String zid, List<Identity> identity) {
            mIdentityMapping.put(zid, identity);
        }

        /**
         * Returns null for a zid that was not in the reply's mappings, which differs from a zid
         * that mapped to an empty list.
         */
        public List<Identity> get(String zid) {
            return mIdentityMapping.get(zid);
        }

        /**
         * HashMap.keySet is a live view of the map, so removing from it also removes the mapping.
         */
        public Set<String> getZids() {
            return mIdentityMapping.keySet();
        }

        public String toString() {
            return mIdentityMapping.toString();
        }
    }

    /**
     * Shared by appAssociate and associate; it expects "mappings" to be a flat object whose keys
     * become zids and whose values become snids.
     */
    private class AssociateResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<List<Identity>> mListener;
        /**
         * Code reported to the listener on every failure path, in place of whatever code the
         * transport gave.
         */
        private final int mErrorCode;

        public AssociateResponseHandler(SocialResponseListener<List<Identity>> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            List<Identity> result = null;

            // A reply that arrived but is null or not marked successful goes to the else branch
            // and is reported as an error with the server message.
            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                String response = content.getData();
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Identities associate failed");
                    return;
                }

                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse JSON reponse");
                    mListener.onError(mErrorCode, "Identities associate failed");
                    return;
                }

                // parse response
                try {
                    // A reply without a "mappings" object is not an error: result stays null and
                    // onRequestComplete receives null.
                    JSONObject mappings = object.optJSONObject(RESPONSE_MAPPINGS);
                    if (null != mappings) {
                        result = new ArrayList<Identity>();
                        Iterator<String> keys = mappings.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // For data {"mappings":{"123":"abc"}}, this adds one Identity with zid
                            // "123" and snid "abc"; a value that is not a string is converted by
                            // optString.
                            result.add(new Identity(key, mappings.optString(key)));
                        }
                    }
                } catch (Exception e) {
                    // If parsing stops midway, the list built so far is still delivered below
                    // rather than reported as an error.
                    Log.e(TAG, "Failed to retrieve result", e);
                }

                // pass to user-supplied request listener
                try {
                    // Exceptions thrown by the caller's listener are caught and logged, so they
                    // never reach the connection layer.
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }

            } else {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Identities call request failed: " + msg);
                mListener.onError(mErrorCode, "Identities request failed: " + msg);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Identities Associate response", e);
            }
        }
    }

    /**
     * Reply handler for get; it expects "mappings" to be nested one level, one inner object per
     * looked-up zid.
     */
    private class GetResponseHandler implements ResponseListener<DAPIResponse> {

        private final SocialResponseListener<GetIdentityResponse> mListener;
        private final int mErrorCode;

        public GetResponseHandler(SocialResponseListener<GetIdentityResponse> listener, int errorCode) {
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

            GetIdentityResponse result = null;

            if (content != null && content.isSuccess()) {
                Log.d(TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(TAG, "onsuccess, content: " + content);

                String response = content.getData();
                if (TextUtils.isEmpty(response)) {
                    Log.e(TAG, "Empty response");
                    mListener.onError(mErrorCode, "Identities request failed");
                    return;
                }

                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse JSON reponse");
                    mListener.onError(mErrorCode, "Identities request failed");
                    return;
                }

                // parse response
                try {
                    JSONObject mappings = object.optJSONObject(RESPONSE_MAPPINGS);
                    if (null != mappings) {
                        // The response object is created only when "mappings" exists, so a reply
                        // without it delivers null, as in the associate handler.
                        result = new GetIdentityResponse();
                        Iterator<String> lookupZids = mappings.keys();
                        while(lookupZids.hasNext()) {
                            String lookupZid = lookupZids.next();
                            List<Identity> identityList = new ArrayList<Identity>();

                            // If the value under a looked-up zid is not an object, optJSONObject
                            // returns null and that zid is still stored, with an empty list.
                            JSONObject identities = mappings.optJSONObject(lookupZid);
                            if (identities != null) {
                                Iterator<String> keys = identities.keys();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    identityList.add(new Identity(key, identities.optString(key)));
                                }
                            }
                            // For {"mappings":{"100":{"7":"x","8":"y"}}}, this stores under "100"
                            // a list holding Identity("7","x") and Identity("8","y").
                            result.put(lookupZid, identityList);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to retrieve result", e);
                }

                // pass to user-supplied request listener
                try {
                    mListener.onRequestComplete(result);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener of the response", e);
                }

            } else {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Identities call request failed: " + msg);
                mListener.onError(mErrorCode, "Identities request failed: " + msg);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");

            try {
                mListener.onError(mErrorCode, errorMessage);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Identities Get response", e);
            }
        }
    }

    private Identities(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static synchronized Identities getSharedInstance(Context context) {
        if (mIdentities == null) {
            mIdentities = new Identities(context.getApplicationContext());
        }
        return mIdentities;
    }

    /**
     * Any exception thrown here propagates into the calling public method, whose catch block turns
     * it into listener.onError with SocialUtil.STATUS_ERROR.
     */
    private void executeDapiCall(SNID snid, String dapiMethod, JSONObject argumentList, ResponseListener<DAPIResponse> listener)
            throws InvalidParameterException, IllegalStateException {
        // Each SNID has its own session, and the request carries that session's app id, token and
        // user.
        final UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            // A SNID with no session therefore reaches the caller through the listener, not as a
            // thrown exception, because the callers catch Exception.
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        // only the argument keys are logged, values may hold user tokens
        Log.d(TAG, String.valueOf(argumentList.names()));
        Log.d(TAG, dapiMethod);
        DAPIRequest request = new DAPIRequest(
                "https://api.gameservice.example/",
                dapiMethod,
                argumentList.toString(),
                userSession.mAppId,
                snid,
                userSession.getDapiToken(),
                userSession.getDapiUser(), listener);

        // The connection manager is initialised before every request, so a call here works even if
        // nothing else has set it up.
        ConnectionManager.INSTANCE.init(mContext);
        // The request is queued asynchronously, and the listener inside the request is called back
        // later rather than before this returns.
        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    public void get(SNID snid, JSONArray identityZids, JSONArray identitiySnidsOptional,
                    SocialResponseListener<GetIdentityResponse> listener)
                    throws InvalidParameterException {

        // A missing listener is the one case thrown to the caller, since without it there would be
        // no way to report errors.
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_IDENTITIES_ZIDS, identityZids);
            // org.json drops a key whose value is null, so a null snids array simply leaves
            // "snids" out of the arguments; the zids array is not checked.
            argList.put(PARAM_IDENTITIES_SNIDS, identitiySnidsOptional);

            // Unlike appAssociate, an empty or null zids array is passed to the server as is.
            executeDapiCall(snid, GET_IDENTITIES, argList, new GetResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create getIdentitiesRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    public void appAssociate(SNID snid, JSONArray zids, SocialResponseListener<List<Identity>> listener)
            throws InvalidParameterException {

        // Both checks run before any request is built and throw to the caller instead of reporting
        // through the listener; the zids check comes first, so an empty array with a null listener
        // reports the zids problem.
        if (zids == null || zids.length() < 1) {
            throw new InvalidParameterException("Must supply at least one zid to associate");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_IDENTITIES_ZIDS, zids);

            executeDapiCall(snid, ASSOCIATE_APP_IDENTITIES, argList, new AssociateResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create appAssociateIdentitiesRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }

    public void associate(SNID snid, String userZid, JSONObject associateUserToken, SocialResponseListener<List<Identity>> listener)
            throws InvalidParameterException {

        // Only the zid is validated; a null token is dropped from the arguments by org.json, and
        // the request is still sent.
        if (TextUtils.isEmpty(userZid)) {
            throw new InvalidParameterException("Must supply a non-empty zid to associate user token with.");
        }
        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the response");
        }

        JSONObject argList = new JSONObject();
        try {
            argList.put(PARAM_IDENTITIES_ZID, userZid);
            argList.put(PARAM_IDENTITIES_TOKEN, associateUserToken);

            // Reuses the associate handler, so the reply is parsed as the same flat zid-to-snid
            // mapping as appAssociate.
            executeDapiCall(snid, ASSOCIATE_IDENTITIES, argList, new AssociateResponseHandler(listener, 418));

        } catch (Exception e) {
            Log.e(TAG, "Unable to create associateIdentitiesRequest", e);
            listener.onError(SocialUtil.STATUS_ERROR, e.getMessage());
        }
    }
}
