/*
 * Asks the server to accept the user's pending gifts and reports how many of each gift arrived.
 * The request is a bodiless POST to whatsthephrase/accepting_gifts under the configured server
 * URL, with cache and game_type passed as parameters. preExecute tells the callback the request
 * has started. parseJson turns the JSON reply into a map from gift id to count.
 */
package com.meldelix.gswf.remoteservice.tasks;

import android.content.Context;
import android.util.Log;

import com.meldelix.gswf.appmodel.GameshowAcceptGiftsRequestCallback;
import com.meldelix.gswf.remoteservice.GameshowRemoteServiceConstants;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.tasks.WFRemoteServiceCommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameshowAcceptingGiftsRemoteServiceCommand extends WFRemoteServiceCommand<Map<Integer, Integer>>
{
	
	protected static final String ACCEPT_GIFTS = "accepting_gifts";
	
	private final String mCache;

		
    public GameshowAcceptingGiftsRemoteServiceCommand(Context pContext, GameshowAcceptGiftsRequestCallback pRemoteServiceCallback, String cache)
    {
        super(pContext, pRemoteServiceCallback);
        mCache = cache;
    }
    

	@Override
	protected RemoteServiceCommand<Map<Integer, Integer>>.TaskParameters getParameters()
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
				params.put("cache", mCache);
				params.put("game_type", getGameType());
				String resource = GameshowRemoteServiceConstants.WTP_ENDPOINT + "/" + ACCEPT_GIFTS;				
				String returnURL = buildServerUrl(baseUrl, resource, params);
				Log.d("X_TAG", String.format("accepting gifts url: %s", returnURL));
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

	/**
	 * The cast holds because the only constructor takes a GameshowAcceptGiftsRequestCallback.
	 */
	@Override
	public void preExecute()
	{
	    ((GameshowAcceptGiftsRequestCallback)mCallback).onAcceptGiftsRequestStarted();
	}
	

	@Override
    protected Map<Integer, Integer> parseJson(JSONObject pJSONObject)
            throws JSONException
    {
		Map<Integer, Integer> ret = null;
		
		if (pJSONObject == null)
			throw new JSONException("Could not parse result json");
				
		// A missing or non-1 result is not an error: the method returns null instead of a map.
		int result = pJSONObject.optInt("result", 0);
		if (result == 1) {

			// we have good result from server
			JSONObject jsonGifts = pJSONObject.optJSONObject("gifts_dict");
			// A success reply without gifts_dict is treated as malformed and throws.
			if (jsonGifts == null)
			{
				throw new JSONException("error in parsing accepted gifts callback, empty dict sent back");
			}
			else
			{	
		    	// gifts_dict maps each sender key to an object whose keys are timestamps and whose
		    	// values are gift ids. A sender value that is not an object, or a gift id that is
		    	// not a number, throws.
		    	Iterator<?> iter = jsonGifts.keys();				
				
                ret = new HashMap<Integer, Integer>();
                                
		    	while (iter.hasNext())
		    	{
		    		String key = (String) iter.next();
		    		JSONObject jsonGiftsBySender = jsonGifts.getJSONObject(key);
		    		Iterator<?> it = jsonGiftsBySender.keys();
		    		while (it.hasNext())
		    		{
		    			String timeStamp = (String)it.next();	    			
		    			int giftID = jsonGiftsBySender.getInt(timeStamp);
		    			Integer giftIDInteger = giftID;
		    			// Counts are summed across all senders: sender A {t1:5, t2:5} and sender B
		    			// {t3:7} give {5=2, 7=1}. An empty gifts_dict gives an empty map.
		    			if (ret.containsKey(giftIDInteger))
		    			{
		    				int oldVal = ret.get(giftIDInteger);
		    				ret.remove(giftIDInteger);
		    				ret.put(giftIDInteger, oldVal + 1);
		    			}
		    			else
		    			{
		    				ret.put(giftIDInteger, 1);
		    			}
		    		}
		    	}

            }
		}
				
        return ret;
    }


	@Override
	protected Map<Integer, Integer> parseXml(String pContent) throws IOException
	{
		// Don't have XML response
		return null;
	}
	
	
}
