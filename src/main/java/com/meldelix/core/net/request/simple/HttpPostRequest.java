/*
 * Builds POST requests whose body is given either as raw bytes or as an HttpEntity copied into
 * bytes up front, and reports the outcome to a listener that receives the response entity. The
 * constructors only set headers and body. BaseRequest.execute later wraps the bytes in a
 * ByteArrayEntity and sends them, and then onPostExecute chooses between onError and onSuccess.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Creates a HttpPostRequest
 */
public class HttpPostRequest extends BaseRequest<HttpEntity> {

    private static final long serialVersionUID = -1036769848279526723L;

    private static final String LOG_TAG = "HttpPostRequest";

    public HttpPostRequest(String url, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
    }

    public HttpPostRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        setHeaders(headers);
    }

    public HttpPostRequest(String url, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        try {
            // The entity is read fully into a byte array here so the request holds plain bytes; if
            // reading fails, the error is only logged and the request is later sent with no
            // entity.
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpPostRequest(String url, Map<String,String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        // Headers given here replace the default map with the caller's map, not a copy of it.
        setHeaders(headers);
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpPostRequest(String url, Map<String,String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        setHeaders(headers);
        // A null byte array is accepted and leaves the POST without an entity, since execute only
        // attaches non-null bytes.
        setBody(body);
    }

    public void onPostExecute() {
        if (hasListener()) {
            if (hasErrors()) {
                // Any error code set by execute wins over a present response, so a 500 reply
                // yields onError(500, status line text, entity) rather than onSuccess.
                getListener().onError(getErrorCode(), getErrorMessage(), getResponse() != null ? getResponse().getEntity() : null);
            } else if (getResponse() == null) {
                // A null response with no error code set is reported to the listener as an error.
                getListener().onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), null);
            } else{
                getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(),
                        getResponse().getEntity());
            }
        }
    }
}
