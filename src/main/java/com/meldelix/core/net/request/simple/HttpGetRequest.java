/*
 * Wraps a GET request whose listener receives the raw response entity; once execute has run,
 * onPostExecute turns the stored response and error state into at most one listener call.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Creates a HttpGetRequest
 */
public class HttpGetRequest extends BaseRequest<HttpEntity> {


    private static final long serialVersionUID = 1895495333044456811L;

    public HttpGetRequest(String url, ResponseListener<HttpEntity> listener) {
        super(url, Type.GET, null, listener);
    }

    public HttpGetRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(url, Type.GET, null, listener);
        // The caller's map becomes the request's header map itself, not a copy, so later addHeader
        // calls write into it.
        setHeaders(headers);
    }

    public HttpGetRequest(String url, Map<String,String> headers, Map<String,String> params, ResponseListener<HttpEntity> listener) {
        // Only this constructor passes query parameters; execute appends each pair whose key and
        // value are non-null to the URL.
        super(url, Type.GET, params, listener);
        setHeaders(headers);
    }

    public void onPostExecute() {
        if (hasListener()) {
            // A status outside 200–299 was recorded by execute, so a 404 reply gives onError(404,
            // status line text, entity).
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), getResponse() != null ? getResponse().getEntity() : null);
            } else{
                if (getResponse() != null) {
                    getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(),
                            getResponse().getEntity());
                } else {
                    getListener().onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), null);
                }
            }
        }
    }
}
