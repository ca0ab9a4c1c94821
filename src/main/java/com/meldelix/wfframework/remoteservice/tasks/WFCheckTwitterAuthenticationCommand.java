/*
 * Queries the server for the current Twitter id with a GET to tweeter/current_twitter_id and no
 * parameters. It reduces the JSON reply to a Boolean that says whether Twitter data came back. The
 * id value itself is never returned.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFCheckTwitterAuthenticationCommand extends WFRemoteServiceCommand<Boolean> {

    public WFCheckTwitterAuthenticationCommand(Context context, WFRemoteServiceCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            @Override
            public String getUrl()
            {
                // The null parameter map means nothing beyond the base URL and path is sent.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "tweeter/current_twitter_id", null);
            }

            @Override
            public String getHttpMethod()
            {
                return "GET";
            }

            @Override
            public String getRequestBody()
            {
                return null;
            }

            @Override
            public BodyType getRequestBodyType()
            {
                return BodyType.None;
            }
            
            public BodyType getResponseBodyType()
            {
                return BodyType.JSON;
            }
        };
    }

    @Override
    protected Boolean parseJson(JSONObject rootJObject) throws JSONException {

        // Only the presence of the keys is tested, never their values. For example, a reply
        // holding just user_twitter_info gives true, while an empty object {} gives false.
        if(rootJObject.has("twitter_id") ||
            rootJObject.has("user_twitter_info"))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    @Override
    protected Boolean parseXml(String rootTag) throws IOException
    {
        // When assertions are disabled at runtime, execution goes on and the method returns false.
        assert(false) : "XML not supported by service";
        return false;
    }

}
