/*
 * Sends a bodiless POST to example/<game id> under the configured server URL and expects no
 * response body. Both parse methods yield null, so the callback receives no value.
 */
package com.meldelix.gswf.remoteservice.tasks;

import android.content.Context;

import com.meldelix.gswf.remoteservice.GameshowRemoteServiceConstants;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowRemoteServiceCommand extends WFRemoteServiceCommand<Void>
{
    
    /**
     * The game id is fixed at construction and becomes the last path segment.
     */
    private final long mGameId;
    
    
    public GameshowRemoteServiceCommand(Context pContext, long pGameId, WFRemoteServiceCallback<Void> pRemoteServiceCallback)
    {
        super(pContext, pRemoteServiceCallback);
        mGameId = pGameId;        
    }

    
    

	@Override
	protected RemoteServiceCommand<Void>.TaskParameters getParameters()
	{
		return new TaskParameters()
		{
			@Override
			public String getHttpMethod()
			{
				return "POST";
			}
			
			
			@Override
			public String getUrl()
			{
				// ServerUrl comes from the config manager, falling back to the localhost default.
				String serverUrl = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");
				// A game id of 42 gives the resource "example/42"; no query parameters are passed.
				String resource = GameshowRemoteServiceConstants.EXAMPLE_ENDPOINT + "/" + mGameId;
				return buildServerUrl(serverUrl, resource, null);
			}
			

			@Override
			public BodyType getRequestBodyType()
			{
				return BodyType.None;
			}
			

			@Override
			public String getRequestBody()
			{
				return null;
			}
			

			@Override
			public BodyType getResponseBodyType()
			{
				// None here and in the request body type means no content is sent or read.
				return BodyType.None;
			}
			
		};
	}


	@Override
    protected Void parseJson(JSONObject pJSONObject) throws JSONException
    {
        // Return null, because this service won't return with an
        // object in its JSON response.
        return null;
    }


	@Override
    protected Void parseXml(String pContent) throws IOException
    {
    	// No XML to parse at this time.
        return null;
    }


}
