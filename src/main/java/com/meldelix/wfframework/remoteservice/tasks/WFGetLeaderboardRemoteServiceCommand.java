package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFLeaderboardEntry;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches leaderboard entries for a set of players, named either by their game-server ids or by
 * their Facebook ids; a null list is left out of the request.
 */
public class WFGetLeaderboardRemoteServiceCommand extends WFRemoteServiceCommand<List<WFLeaderboardEntry>>
{
    /**
     * Both lists are held by reference, not copied, so changes the caller makes before the URL is
     * built show up in the request.
     */
    private final List<Long> mGwfIds;
    private final List<Long> mFacebookIds;
    
    public WFGetLeaderboardRemoteServiceCommand(
        Context context,
        List<Long> gwfIds,
        List<Long> facebookIds,
        WFRemoteServiceCallback<List<WFLeaderboardEntry>> callback)
    {
        super(context, callback);
        mGwfIds = gwfIds;
        mFacebookIds = facebookIds;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_type", getGameType());
                // Each list is joined with a comma separator; addParams gets both lists, and the
                // class comment says a null list is left out of the request.
                addParams(params, "gwf_ids", listOfIdsToString(mGwfIds, ","));
                addParams(params, "fb_ids", listOfIdsToString(mFacebookIds, ","));
                // Read from config each time a URL is built, so a changed "ServerUrl" takes effect
                // on the next request.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), LEADERBOARD_RESOURCE, params);
            }
    
            public String getHttpMethod()
            {
                return "GET";
            }
    
            // A GET carries no body, which matches the None body type below.
            public String getRequestBody()
            {
                return null;
            }
    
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
    protected List<WFLeaderboardEntry> parseJson(JSONObject rootJObject) throws JSONException
    {
        // All knowledge of the reply's layout sits in the serializer; this command only hands over
        // the root object.
        return WFFramework.getSerializer().parseLeaderboardResponse(rootJObject);
    }
    
    @Override
    protected void parseJsonErrors(JSONObject errors) throws JSONException
    {
        // Error bodies carry nothing the client reads; the HTTP status is used.
    }
    
    @Override
    protected List<WFLeaderboardEntry> parseXml(String rootTag) throws IOException
    {
        // With assertions off, as is usual at run time, this falls through and returns null
        // instead of failing.
        assert(false) : "XML not supported by service";
        return null;
    }
}
