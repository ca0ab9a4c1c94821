/*
 * Builds a numbered DAPI POST request whose payload and separate signature are produced by
 * DAPIEncoder1, and parses the reply into a DAPIResponse1 for a listener. Each constructor takes
 * the next value of a process-wide counter as the command id and stores it with method, arguments,
 * app id and SNID in the parameter map, plus either a secret or a session and user, then picks a
 * DAPIType. onPreExecute calls performEncoding once for the payload and once for the signature
 * according to the type, and attaches a form body with v, p and, when non-empty, s fields, or a
 * multipart body with the media file. onPostExecute reads the body and hands the parsed result or
 * the failure to the listener.
 */
package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class DAPIRequest1 extends BaseRequest<DAPIResponse1> {

    private static final String LOG_TAG = "DAPIRequest1";

    /**
     * These keys are public, unlike the others, so code outside the class can use the same names;
     * performEncoding reads all of them back from the parameter map.
     */
    public static final String USER = "user";
    private static final String SECRET = "secret";

    private static final String APP_ID = "ai";
    public static final String SN_ID = "sn";
    public static final String SESSION = "session";

    private static final boolean TRACE_ENABLED = false;

    private static final String METHOD_PARAMS = "al";
    private static final String METHOD_NAME = "a";
    /**
     * Key for the per-request number from requestCounter, which is encoded into both payload and
     * signature.
     */
    private static final String COMMAND_ID = "id";

    /**
     * Shared by every instance and bumped once per constructor chain, so the first request built
     * in a process gets "1".
     */
    private static int mCounter = 0;

    private static final long serialVersionUID = 7440075128231387002L;

    public enum DAPIType {
        BLANK_SIGNATURE, APP_AUTH, USER_AUTH, MULTIPART
    }

    /**
     * Always set by the constructors and changed only by enableMultiPart, so the null check in
     * onPreExecute never skips for objects built here.
     */
    private DAPIType mType;
    public String mMediaPath;
    public String mMediaType;
    
    /**
     * A DAPI request with an app signature, or a blank signature when secret is null.
     */
    public DAPIRequest1(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String secret) {
        // The cast picks the listener overload; a bare null would also match the session-and-user
        // constructor.
        this(url, method, methodParams, appId, snId, secret, (ResponseListener<DAPIResponse1>)null);
    }
    
    /**
     * A DAPI request with an app signature, or a blank signature when secret is null.
     */
    public DAPIRequest1(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String secret, ResponseListener<DAPIResponse1> listener) {
        super(url, BaseRequest.Type.POST, null);
        // requestCounter runs as an argument, so each constructed request consumes a new id even
        // if it is never sent.
        putGenericParams(listener, method, methodParams, requestCounter(), appId, snId);
        if (secret != null) {
            getParams().put(SECRET, secret);
            mType = DAPIType.APP_AUTH;
        } else {
            // The key is kept with a null value; performEncoding treats a null secret as absent
            // and returns "" for the signature.
            getParams().put(SECRET, null);
            mType = DAPIType.BLANK_SIGNATURE;
        }
    }

    /**
     * Create a user authenticated DAPI request
     */
    public DAPIRequest1(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String session, String user) {
        // No cast is needed because only one eight-argument constructor exists.
        this(url, method, methodParams, appId, snId, session, user, null);
    }

    /**
     * Create a user authenticated DAPI request with a response listener
     */
    public DAPIRequest1(String url, String method, String methodParams, String appId, SocialUtil.SNID snId, String session, String user, ResponseListener<DAPIResponse1> listener) {
        super(url, BaseRequest.Type.POST, null);
        putGenericParams(listener, method, methodParams, requestCounter(), appId, snId);
        getParams().put(SESSION, session);
        getParams().put(USER, user);
        mType = DAPIType.USER_AUTH;
    }

    public void setMediaPath(String mediaPath) {
        mMediaPath = mediaPath;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public void enableMultiPart() {
        // Replaces the constructor's type; the payload is then built with the stored SESSION and
        // USER, which only the user-auth constructors supply.
        mType = DAPIType.MULTIPART;
    }

    private void putGenericParams(ResponseListener<DAPIResponse1> listener, String method, String methodParams, String commandId, String appId, SocialUtil.SNID snId) {
        // Without a listener the request is not marked immediate and onPostExecute reports
        // nothing.
        if (listener != null) {
            setIsImmediate(true);
            setListener(listener);
        }
        getParams().put(DAPIRequest1.METHOD_NAME, method);
        getParams().put(DAPIRequest1.METHOD_PARAMS, methodParams);
        getParams().put(DAPIRequest1.COMMAND_ID, commandId);
        getParams().put(DAPIRequest1.APP_ID, appId);
        // snId must be non-null, since toString is called unconditionally and the value is encoded
        // into every payload and signature.
        getParams().put(DAPIRequest1.SN_ID, snId.toString());
    }

    public String getMethod() {
        return (String) getParams().get(METHOD_NAME);
    }

    public String getArgs() {
        return (String) getParams().get(METHOD_PARAMS);
    }

    public DAPIType getDapiType() {
        return mType;
    }

    /**
     * Setup the request with the correct encoding of signature and payload, using the provided method and
     * arguments
     */
    @Override
    public void onPreExecute(HttpRequestBase request) {

        if (mType != null) {
            String payload = null;
            String signature = null;

            // BLANK_SIGNATURE sends an empty signature, APP_AUTH signs with the secret, USER_AUTH
            // and MULTIPART build the payload from session and user and the signature without the
            // secret.
            switch (mType) {
                case BLANK_SIGNATURE:
                    payload = performEncoding(false, true);
                    signature = "";
                    break;
                case APP_AUTH:
                    payload = performEncoding(false, true);
                    signature = performEncoding(false, false);
                    break;
                case USER_AUTH:
                    payload = performEncoding(true, true);
                    signature = performEncoding(true, false);
                    break;
                case MULTIPART:
                    payload = performEncoding(true, true);
                    signature = performEncoding(true, false);
                    break;
                default:
                    break;
            }

            // Only the form body carries the signature; the multipart body is built from the
            // payload and media file.
            if (mType == DAPIType.MULTIPART) {
                assignMultipartRequestBody(request, payload, mMediaPath, mMediaType);
            } else {
                assignRequestBody(request, payload, signature);
            }

        }
    }

    @Override
    public void onPostExecute() {

        if (hasListener()) {
            // Transport-level errors recorded by BaseRequest are reported without reading the
            // body.
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), null);
            }

            else {
                String response = readResponse();

                try {
                    // Any reply that parses is reported through onSuccess; its content is not
                    // inspected here, and a parse failure or null body goes to onError.
                    DAPIResponse1 result = new DAPIResponse1(response);
                    getListener().
                    onSuccess(getResponse().getStatusLine().getStatusCode(),
                              getResponse().getAllHeaders(), result);
                } catch (Exception e) {
                    getListener().onError(getErrorCode(), e.toString(), null);
                }

            }
        }
    }

    /**
     * Decodes with the platform default charset and appends "\n" after every line; returns null
     * when there is no response or reading throws.
     */
    private String readResponse() {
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
     * Payload and signature encoding
     */
    private String performEncoding(boolean isUserAuth, boolean isPayload) {
        String method = (String) getParams().get(METHOD_NAME);
        String args = (String) getParams().get(METHOD_PARAMS);
        String command = (String) getParams().get(COMMAND_ID);
        String appId = (String) getParams().get(APP_ID);
        String snid = (String) getParams().get(SN_ID);

        try {
            if (isUserAuth) {
                if (!isPayload) {
                    return DAPIEncoder1.encodeSignature(method, args, command, appId, snid);
                } else {
                    String sessionKey = (String) getParams().get(SESSION);
                    String uid = (String) getParams().get(USER);
                    // The payload is only built when both session key and user id are present;
                    // otherwise the method falls through to the blank result.
                    if(sessionKey!=null&&uid!=null) {
                        return DAPIEncoder1.encodePayload(method, args, command, appId, snid, sessionKey, uid);
                    }
                }
            } else {
                if (isPayload) {
                    return DAPIEncoder1.encodePayload(method, args, command, appId, snid);
                } else {
                    String secret = (String) getParams().get(SECRET);
                    // A null secret, as stored by the blank-signature constructor, gives an empty
                    // signature, which encodeBody then leaves out.
                    if (secret != null) {
                        return DAPIEncoder1.encodeSignature(method, args, command, appId, snid, secret);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error encoding payload or signature in DAPI request: " + e.toString());
            Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + isUserAuth + ", isPayload: " + isPayload);
            try {
                return "";
            } catch(Exception e2) {
                Log.e(LOG_TAG, "Error encoding payload or signature in DAPI request: " + e2.toString());
            }
        }
        Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + isUserAuth + ", isPayload: " + isPayload);
        return "";
    }
    
    /* Assign the form body, signing it with the provided signature */
    private void assignRequestBody(HttpRequestBase request, String payload, String signature) {
        // A null payload or signature is logged and the request is left without an entity.
        if (payload == null || signature == null) {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
        } else {
            Log.d(LOG_TAG, " payload: "+payload);
            Log.d(LOG_TAG, "signature: "+signature);
            
            UrlEncodedFormEntity body = encodeBody(payload, signature);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        }
    }
    
    /* Assign the multipart body with the payload and the media file */
    private void assignMultipartRequestBody(HttpRequestBase request, String payload, String mediaPath, String mediaType) {
        if (payload == null || mediaPath == null) {
            Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
        } else {
            
            SimpleMultipartEntity body = encodeMultipartBody(payload, mediaPath, mediaType);
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(body);
            } else {
                Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
            }
        }
    }

    /* Encode the form body, adding the signature when there is one */
    private UrlEncodedFormEntity encodeBody(String payload, String signature) {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Fields are v with "1.1" and p with the payload; s is added only for a non-empty
        // signature, so a blank-signature request sends two fields and an app-signed one three.
        params.add(new BasicNameValuePair("v", "1.1"));
        params.add(new BasicNameValuePair("p", payload));
        Log.d(LOG_TAG, params.toString());

        if (!TextUtils.isEmpty(signature)) {
            params.add(new BasicNameValuePair("s", signature));
        }

        UrlEncodedFormEntity body = null;
        try {
            // UrlEncodedFormEntity percent-encodes each field; failure is logged and null
            // returned, which assignRequestBody then reports.
            body = new UrlEncodedFormEntity(params);
            Log.d(LOG_TAG, "body: "+body);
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
               
            // The file name, not the full path, is sent as the name of the image part, after the v
            // and p parts.
            File mediaFile = new File(mediaPath);      
            InputStream is = new FileInputStream(mediaFile);
            String fileName = mediaFile.getName();
                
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

    /**
     * Pre-increments the shared counter before formatting it, so after two requests the next call
     * returns "3".
     */
    protected static String requestCounter() {
        mCounter++;
        return Integer.toString(mCounter);
    }

}
