/*
 * Issues a plain GET to a given URL and expects no parseable response body, producing a Boolean
 * result. Its request parameters name no request or response body, and it adds and reads no custom
 * headers. Every JSON and XML parser hook asserts when assertions are enabled and otherwise
 * returns false or does nothing, so only the request itself matters.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitLinkRemoteServiceCommand extends RemoteServiceCommand<Boolean> {

    /**
     * Target of the GET, stored unchanged from the constructor.
     */
    private String mUrl;
    
    public VisitLinkRemoteServiceCommand(Context context, String url) {
        super(context);
        this.mUrl = url;
    }

    @Override
    protected void addCustomHeaders(HttpRequest request) {

    }

    @Override
    protected TaskParameters getParameters() {
        // The anonymous parameters read mUrl when called, so they return the URL that was passed
        // to the constructor.
        return new TaskParameters() {
            @Override
            public String getHttpMethod()               { return "GET"; }
            
            @Override
            public String getUrl()                      { return mUrl; }

            @Override
            public RemoteServiceCommand.BodyType getRequestBodyType() {
                return RemoteServiceCommand.BodyType.None;
            }

            @Override
            public String getRequestBody()              { return null; }

            @Override
            public RemoteServiceCommand.BodyType getResponseBodyType() {
                return RemoteServiceCommand.BodyType.None;
            }
        };
    }

    @Override
    protected Boolean parseJson(JSONObject json) throws JSONException {
        // With assertions disabled, which is the Java default, this returns false rather than
        // failing.
        assert false : "JSON not supported by service";
        return false;
    }

    @Override
    protected Boolean parseJsonArray(JSONArray json) throws JSONException {
        assert false : "JSON not supported by service";
        return false;
    }

    @Override
    protected Boolean parseXml(String content) throws IOException {
        assert false : "XML not supported by service";
        return false;
    }

    @Override
    protected void readCustomHeaders(HttpResponse response) {
    }

    @Override
    protected void parseJsonErrors(JSONObject json) throws JSONException {
        assert false : "JSON not supported by service";
    }
    
    @Override
    protected void parseJsonArrayErrors(JSONArray jsonArr) throws JSONException {
        assert false : "JSON not supported by service";
		
    }

    @Override
    protected void parseXmlErrors(String content) throws IOException {
        assert false : "XML not supported by service";
    }
    
}
