/*
 * Asks the server to send one gift to another user and reports the gift id the server confirms.
 * The request is a bodiless POST to whatsthephrase/gifting under the configured server URL, with
 * gift_id, receiver_id and game_type as parameters. parseJson reduces the JSON reply to that id,
 * with -1 standing for failure.
 */
package com.meldelix.gswf.remoteservice.tasks;

import android.content.Context;
import android.util.Log;

import com.meldelix.gswf.appmodel.GameshowSendGiftingRequestCallback;
import com.meldelix.gswf.remoteservice.GameshowRemoteServiceConstants;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowSendingGiftRemoteServiceCommand extends WFRemoteServiceCommand<Integer>
{
	
	protected static final String SEND_GIFT = "gifting";
	
	private final int mGiftId;
	/**
	 * Held as long, so receiver_id is written with Long.toString, though the constructor takes an
	 * int.
	 */
	private final long mReceiverId;
		
    public GameshowSendingGiftRemoteServiceCommand(Context pContext, GameshowSendGiftingRequestCallback pRemoteServiceCallback, int pGiftId, int pReceiverId)
    {
        super(pContext, pRemoteServiceCallback);
        mGiftId = pGiftId;
        mReceiverId = pReceiverId;
    }
    

	@Override
	protected RemoteServiceCommand<Integer>.TaskParameters getParameters()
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
				String baseUrl = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");				
				Map<String, String> params = new HashMap<String, String>();
				params.put("gift_id", Integer.toString(mGiftId));
				params.put("receiver_id", Long.toString(mReceiverId));
				params.put("game_type", getGameType());
				String resource = GameshowRemoteServiceConstants.WTP_ENDPOINT + "/" + SEND_GIFT;
				String returnURL = buildServerUrl(baseUrl, resource, params);
				Log.d("X_TAG", String.format("gifting url: %s", returnURL));
				return returnURL;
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
				return BodyType.JSON;
			}			
			
		};
	}

	@Override
	protected Integer parseJson(JSONObject pJSONObject) throws JSONException
	{
		if (pJSONObject == null)
			throw new JSONException("Could not parse result json");
				
		// Either field may be missing: result defaults to 0 and gift_id to -1. For example,
		// {"result":1,"gift_id":3} returns 3, {"result":0,"gift_id":3} returns -1, and
		// {"result":1} returns -1.
		int result = pJSONObject.optInt("result", 0);
		int giftID = pJSONObject.optInt("gift_id", -1);
		return result == 1 ? giftID : -1; 
	}

	/**
	 * XML content is ignored and the result is -1, the failure value.
	 */
	@Override
	protected Integer parseXml(String pContent) throws IOException
	{
		// Don't have XML response
		return -1;
	}
	
	
}
