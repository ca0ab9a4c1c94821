/*
 * A plain holder passed from a request to its listener: the response's HTTP entity, which may be
 * null, and the file path the body should be streamed into, if any.
 */
package com.meldelix.core.net.jni;

import org.apache.http.HttpEntity;

public class ZNetResponse {

    private HttpEntity mContent = null;
    private String mStreamingPath = null;

    public void setContent(HttpEntity content) {
        this.mContent = content;
    }

    public HttpEntity getContent() {
        return mContent;
    }

    public void setStreamingPath(String streamingPath) {
        mStreamingPath = streamingPath;
    }

    public String getStreamingPath() {
        return mStreamingPath;
    }
}
