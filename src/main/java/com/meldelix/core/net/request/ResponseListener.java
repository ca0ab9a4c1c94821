/*
 * Callback pair through which a finished request reports either an error or a success.
 */
package com.meldelix.core.net.request;

import org.apache.http.Header;

public interface ResponseListener<Response> {
    public void onError(int errorCode, String errorMessage, Response response);

    public void onSuccess(int statusCode, Header[] headers, Response response);
}
