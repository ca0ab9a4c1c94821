/*
 * A request whose result is wrapped in a ZNetResponse carrying the response entity and an optional
 * streaming file path. onPostExecute builds that wrapper and routes it to the listener, if one is
 * set. It calls onError when errors were recorded or when no response exists, and otherwise calls
 * onSuccess with the status code and all headers.
 */
package com.meldelix.core.net.jni;

import com.meldelix.core.net.request.BaseRequest;

public class ZNetRequest extends BaseRequest<ZNetResponse> {

    private static final long serialVersionUID = -6663030712564563062L;

    private String mStreamingPath = null;

    public ZNetRequest(String address, Type type) {
        super(address, type, null, null);
    }

    /**
     * @deprecated use Type instead of String
     */
    @Deprecated
    public ZNetRequest(String address, String type) {
        super(address, getType(type), null, null);
    }

    /**
     * @deprecated use Type instead of String
     */
    @Deprecated
    private static Type getType(String type) {
        // Any string other than "Post", compared ignoring case, maps to GET; so do null and "PUT".
        if ("Post".equalsIgnoreCase(type)) {
            return Type.POST;
        } else {
            return Type.GET;
        }
    }

    public void setStreamingPath(String path) {
        mStreamingPath = path;
    }

    /**
     * internal
     */
    @Override
    public void onPostExecute() {
        ZNetResponse response = new ZNetResponse();
        if (getResponse() != null) {
            response.setContent(getResponse().getEntity());
        }
        // The streaming path is attached on both the success and the error path, so the listener
        // always sees where a body is to be written.
        response.setStreamingPath(mStreamingPath);
        if (hasListener()) {
            if (hasErrors()) {
                getListener().onError(getErrorCode(), getErrorMessage(), response);
            } else {
                if (getResponse() != null) {
                    getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), response);
                } else {
                    // A missing response with no recorded error is reported as an internal client
                    // error, carrying whatever error message is currently set.
                    getListener().onError(BaseRequest.SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), response);
                }
            }
        }
    }
}
