/*
 * Builds a POST request for one DAPI method call and turns the server's JSON reply into a
 * DAPIResponse for a listener. Constructors store the method name, its argument string, app id, an
 * optional SNID and either a secret or a session and user in the BaseRequest parameter map, and
 * choose a DAPIType from which of these were given. Before sending, onPreExecute may redirect the
 * request to the process-wide server URL, then encodes the stored values into one payload through
 * DAPIEncoder and attaches it as a form body or, for MULTIPART, as a multipart body carrying the
 * media file. After sending, onPostExecute parses the body, copies any translated token into the
 * matching user session, and reports success or error to the listener. setMediaPath and
 * enableMultiPart only take effect if called before onPreExecute runs.
 */
package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DAPIRequest extends BaseRequest<DAPIResponse> {

    private static final String LOG_TAG = DAPIRequest.class.getSimpleName();
    
    /**
     * Keys in the BaseRequest parameter map; encodePayload and onPostExecute read values back
     * under these same keys, so a renamed key must be renamed in every put and get.
     */
    protected static final String USER = "user";
    protected static final String SECRET = "secret";

    protected static final String APP_ID = "ai";
    protected static final String SN_ID = "sn";
    protected static final String SESSION = "session";

    private static final boolean TRACE_ENABLED = false;

    /**
     * The method name and its argument string are stored under these keys and passed together to
     * every DAPIEncoder call.
     */
    private static final String METHOD_PARAMS = "al";
    private static final String METHOD_NAME = "a";

    private static final long serialVersionUID = 7440075128231387002L;

    /**
     * Selects the DAPIEncoder overload in encodePayload and the body builder in onPreExecute;
     * USER_AUTH and MULTIPART both sign with the stored session.
     */
    public enum DAPIType {
        BLANK_SIGNATURE, APP_AUTH, USER_AUTH, MULTIPART
    }

    /**
     * The DAPI server a run points every call at when it is sent (a setting, e.g. the stand-in on
     * this machine); null keeps the address each client names.
     */
    private static String sServerUrl;

    /**
     * Set by every public constructor and by enableMultiPart; while it is null, onPreExecute
     * attaches no body at all.
     */
    protected DAPIType mType;
    public String mMediaPath;
    public String mMediaType;
    
    /* package */DAPIRequest(String url) {
        // Stores no method, arguments or type, so onPreExecute sends no body unless mType and the
        // parameters are filled in later.
        super(url, BaseRequest.Type.POST, null);
    }

    /**
    * A DAPI request with a blank signature.
    */
    public DAPIRequest(String url, String method, String methodParams, String appId, 
            ResponseListener<DAPIResponse> listener) {
        // Null snId and secret make the delegated constructor pick BLANK_SIGNATURE and leave the
        // sn key out of the map.
        this(url, method, methodParams, appId, null, null, listener);
    }
    
   /**
    * A DAPI request with an app signature.
    */
   public DAPIRequest(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String secret) {
       // The cast is needed because a bare null would match both the listener overload and the
       // (session, user) overload with the same leading arguments.
       this(url, method, methodParams, appId, snId, secret, (ResponseListener<DAPIResponse>)null);
   }

    /**
     * A DAPI request with an app signature.
     */
    public DAPIRequest(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String secret, 
            ResponseListener<DAPIResponse> listener) {
        super(url, BaseRequest.Type.POST, null);
        putGenericParams(listener, method, methodParams, appId, snId);
        // A null secret leaves SECRET out of the map and selects BLANK_SIGNATURE, so the secret is
        // only read by the APP_AUTH branch of encodePayload.
        if (secret != null) {
            getParams().put(SECRET, secret);
            mType = DAPIType.APP_AUTH;
        } else {
            mType = DAPIType.BLANK_SIGNATURE;
        }
    }

   /**
    * A DAPI request with a user signature.
    */
   public DAPIRequest(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String session, String user) {
       // The cast picks the listener overload; without it the call would also match the
       // seven-String-argument app-signature constructor plus listener.
       this(url, method, methodParams, appId, snId, session, user, (ResponseListener<DAPIResponse>)null);
   }

    /**
     * A DAPI request with a user signature.
     */
    public DAPIRequest(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String session, String user,
            ResponseListener<DAPIResponse> listener) {
        super(url, BaseRequest.Type.POST, null);
        putGenericParams(listener, method, methodParams, appId, snId);
        // Session and user are stored as given, even when null; the USER_AUTH and MULTIPART
        // branches of encodePayload sign with SESSION.
        getParams().put(SESSION, session);
        getParams().put(USER, user);
        mType = DAPIType.USER_AUTH;
        
    }

    /**
     * Static, so it redirects every DAPIRequest whose onPreExecute runs afterwards in this
     * process; passing null restores each request's own url.
     */
    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    public void setMediaPath(String mediaPath) {
        mMediaPath = mediaPath;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Overrides whatever type the constructor chose; the payload is then signed with SESSION,
     * which only the user-signature constructors store, and the media file from setMediaPath is
     * attached.
     */
    public void enableMultiPart() {
        mType = DAPIType.MULTIPART;
    }

    private void putGenericParams(ResponseListener<DAPIResponse> listener, String method, String methodParams, String appId,
            SocialUtil.SNID snId) {
        // Without a listener the request is not marked immediate and onPostExecute does nothing,
        // because its whole body is guarded by hasListener.
        if (listener != null) {
            setIsImmediate(true);
            setListener(listener);
        }
        getParams().put(DAPIRequest.METHOD_NAME, method);
        getParams().put(DAPIRequest.METHOD_PARAMS, methodParams);
        getParams().put(DAPIRequest.APP_ID, appId);
        // With no SNID the sn key is absent, so the APP_AUTH encoder receives null for it and
        // onPostExecute skips the user-session update.
        if (snId != null) {
            getParams().put(DAPIRequest.SN_ID, snId.toString());
        }
    }

    public String getMethod() {
        return getParams().get(METHOD_NAME);
    }

    public String getArgs() {
        return getParams().get(METHOD_PARAMS);
    }

    public DAPIType getDapiType() {
        return mType;
    }

    /**
     * Returns the url given to the constructor, not sServerUrl, even when the override is in
     * effect.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Setup the request with the correct encoding of signature and payload, using the provided method and
     * arguments
     */
    @Override
    public void onPreExecute(HttpRequestBase request) {
        // Only the outgoing HttpRequestBase is redirected; mUrl keeps the constructor's value.
        if (sServerUrl != null) {
            request.setURI(URI.create(sServerUrl));
        }

        if (mType != null) {
            Log.i(LOG_TAG, "Performing DAPI encoding, for type: " + mType.name());
            // encodePayload returns null when encoding throws; assignRequestBody and
            // assignMultipartRequestBody then only log, and the request goes out without a body.
            String payload = encodePayload();
            if (mType == DAPIType.MULTIPART) {
                assignMultipartRequestBody(request, payload, mMediaPath, mMediaType);
            } else {
                assignRequestBody(request, payload);
            }

        }
    }

    @Override
    public void onPostExecute() {

        if (hasListener()) {
            // Transport-level errors recorded by BaseRequest are reported without reading or
            // parsing the body.
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), null);
            } else {
                // A null body or one that is not a JSON object makes the DAPIResponse constructor
                // throw, which the catch below turns into onError.
                String response = readResponse();

                try {
                    DAPIResponse result = new DAPIResponse(response);
                    // A top-level error object is treated as failure even if the first call
                    // carries data; the parsed result is passed along so the listener can inspect
                    // it.
                    if (result.getError() != null) {

                        getListener().onError(getErrorCode(), result.getError().toString(),
                                              result);

                    } else {
                        // The session update needs both an initialized manager and an sn value in
                        // this request; the SNID is rebuilt from the stored string to look up that
                        // network's session.
                        UserSessionManager usm = UserSessionManager.getInitializedInstance();
                        if (usm != null) {
                            String reqSnid = getParams().get( DAPIRequest.SN_ID );
                            if (!TextUtils.isEmpty(reqSnid)) {
                                SocialUtil.SNID snid = SocialUtil.SNID.getSNID(reqSnid);
                                UserSession userSession = usm.getSession(snid);
                                // A non-empty token replaces the session's translated token; the
                                // else branch also runs when the session exists but the reply has
                                // no token.
                                if (userSession != null && !TextUtils.isEmpty(result.getTranslatedToken()) ) {
                                    userSession.setTranslatedToken(result.getTranslatedToken());
                                } else {
                                    Log.e(LOG_TAG, "There was a snid in the request but no user session object available");
                                }
                            }
                        }
                        // Status code and headers come from the raw HttpResponse, while the parsed
                        // body goes in the result.
                        getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), 
                                getResponse().getAllHeaders(), result);
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "exception: ", e);
                    Log.d(LOG_TAG, "data[" + response + "]");
                    getListener().onError(getErrorCode(), e.toString(), null);

                }
            }

        }
    }

    /**
     * Decodes the body with the platform default charset and appends "\n" after every line, so
     * "a\r\nb" becomes "a\nb\n"; returns null when there is no response or reading throws.
     */
    protected String readResponse() {
        String result = null;
        HttpResponse response = getResponse();
        if (response != null) {
            HttpEntity entity = response.getEntity();
            try {
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Payload encoding
     */
    protected String encodePayload() {
        // Method and arguments are read back from the parameter map, so values changed there after
        // construction are the ones encoded.
        String method = getParams().get(METHOD_NAME);
        String args = getParams().get(METHOD_PARAMS);
        String payload = null;

        try {
            // Each case calls a different DAPIEncoder overload; a null mType would throw here and
            // be caught, but onPreExecute only calls this after checking mType.
            switch (mType) {
                case BLANK_SIGNATURE:
                    payload = DAPIEncoder.encodePayload( method, args, null );
                    Log.i(LOG_TAG, "Method: " + method);
                    break;
                case APP_AUTH:
                    String appId = getParams().get(APP_ID);
                    String snId = getParams().get(SN_ID);
                    String secret = getParams().get(SECRET);
                    // snId may be null when the request was built without an SNID, and it is
                    // passed to the encoder as is.
                    payload = DAPIEncoder.encodePayload( method, args, null, appId, snId, secret );
                    Log.i(LOG_TAG, "Method: " + method);
                    break;
                case USER_AUTH:
                // MULTIPART shares the session-signed payload; only the body format differs,
                // chosen in onPreExecute.
                case MULTIPART:
                    String session = getParams().get(SESSION);
                    payload = DAPIEncoder.encodePayload( method, args, null, session );
                    Log.i(LOG_TAG, "Method: " + method);
                    break;
                default:
                    Log.e(LOG_TAG, "Unknown request type");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }

        return payload;
    }
    
    /**
     * Encodes only the method and arguments, with no signature or session; returns null when the
     * encoder throws.
     */
    JSONObject getEncodedCall() {
        String method = getParams().get(METHOD_NAME);
        String args = getParams().get(METHOD_PARAMS);
        JSONObject call = null;
        
        try {
            call = DAPIEncoder.encodeCall(method, args, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload in DAPI request: ", e);
        }
        
        return call;
    }
    
    /**
     * The cast requires an entity-enclosing request; every constructor asks BaseRequest for
     * Type.POST.
     */
    private void assignRequestBody (HttpRequestBase request, String payload) {
        // A null payload or a failed form encoding is logged and the request is left without an
        // entity.
        if (payload != null) {
            UrlEncodedFormEntity body = encodeBody(payload);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
        }

    }
    private void assignMultipartRequestBody (HttpRequestBase request, String payload, String mediaPath, String mediaType) {
        // The multipart body is only built when both the payload and a media path are present;
        // either missing logs the same payload message.
        if (payload != null && mediaPath != null) {
            SimpleMultipartEntity body = encodeMultipartBody(payload, mediaPath, mediaType);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        } else {
            Log.e(LOG_TAG, "Payload is null, cannot be assigned to DAPI request");                                                
        }
    }
    
    /* Encode the form body */
    private UrlEncodedFormEntity encodeBody(String payload) {

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // The form carries two fields, v with "1.2" and p with the payload; UrlEncodedFormEntity
        // percent-encodes them, so a payload "a b" is sent as p=a+b.
        params.add(new BasicNameValuePair("v", "1.2"));
        params.add(new BasicNameValuePair("p", payload));

        UrlEncodedFormEntity body = null;
        try {
            body = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }
        return body;
    }
    
    /* Encode the multipart body with the payload and the media file */
    private SimpleMultipartEntity encodeMultipartBody(String payload, String mediaPath, String mediaType) {
        SimpleMultipartEntity body = null;

        try {            
            body = new SimpleMultipartEntity();
               
            // The file name, not the full path, is sent as the name of the image part.
            File mediaFile = new File(mediaPath);      
            InputStream is = new FileInputStream(mediaFile);
            String fileName = mediaFile.getName();
                
            // Parts are added in a fixed order: version "1.1", then the payload as p, then the
            // file as image.
            body.addPart("v", "1.1");    
            body.addPart("p",payload);
            body.addPart("image", fileName, is);
            is.close();
            body.closeStream();
            
            Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: 1.1, " + fileName);
           
        } catch (IOException e) {
            Log.e(LOG_TAG, "Encoding exception: " + e.toString());
        }

        return body;
    }

}
