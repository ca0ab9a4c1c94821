/*
 * Sends a bare GET to a path supplied by the caller, on the configured server, and yields no
 * result. The response body type is None. Each parse hook returns null, except the JSON-array
 * error hook, which always throws a JSONException.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFGenericGameServiceURLCommand extends WFRemoteServiceCommand<Void>
{
    /**
     * Path relative to the ServerUrl base. It is passed unchanged to buildServerUrl with a null
     * parameter map, so no query parameters are added.
     */
    private final String mURL;
    
    public WFGenericGameServiceURLCommand(
        Context context,
        String url,
        WFRemoteServiceCallback<Void> callback)
    {
        super(context, callback);
        mURL = url;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), mURL, null);
            }
    
            public String getHttpMethod()
            {
                return "GET";
            }
    
            public String getRequestBody()
            {
                return null;
            }
    
            public BodyType getRequestBodyType()
            {
                return null;
            }
            
            public BodyType getResponseBodyType()
            {
                return BodyType.None;
            }
        };
    }
    
    @Override
    protected Void parseJson(JSONObject rootJObject) throws JSONException
    {
        // The reply content is ignored here. The type parameter is Void, so null is the only value
        // this method can return.
        return null;
    }
    
    @Override
    protected Void parseJsonArray(JSONArray rootJObject) throws JSONException
    {
        return null;
    }
    
    @Override
    protected void parseJsonArrayErrors(JSONArray errors) throws JSONException
    {
        // Any error array handed to this hook is never read; the hook always ends in a
        // JSONException, whatever the array contains.
        throw new JSONException("Unable to parse coin products");
    }
    
    @Override
    protected Void parseXml(String rootTag) throws IOException
    {
        return null;
    }
}
