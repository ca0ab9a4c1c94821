/*
 * Fetches avatar strings for a set of users with a GET to avatars, sending the game type and the
 * user ids joined by semicolons. The serializer maps the JSON reply to strings keyed by user id.
 * The XML hook asserts and returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFGetAvatarsRemoteServiceCommand extends WFRemoteServiceCommand<Map<Long, String>>
{
    /**
     * Must be non-null when getUrl runs. An empty list sends user_ids as an empty string.
     */
    private List<Long> mUserIds;
    
    public WFGetAvatarsRemoteServiceCommand(
        Context context,
        List<Long> userIds,
        WFRemoteServiceCallback<Map<Long, String>> callback)
    {
        super(context, callback);
        mUserIds = userIds;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                // Build the user ids string
                StringBuffer userIdsBuf = new StringBuffer();
                for (Long userId : mUserIds)
                {
                    // Every id gets a trailing ';', and the last one is removed below. For
                    // example, [7, 19, 3] builds "7;19;3;" and becomes "7;19;3".
                    userIdsBuf.append(userId.toString()).append(';');
                }
                // Drop the trailing separator, if any
                if (userIdsBuf.length() > 0)
                {
                    // On an empty buffer, deleteCharAt(-1) would throw a
                    // StringIndexOutOfBoundsException, so the length check is required for an
                    // empty id list.
                    userIdsBuf.deleteCharAt(userIdsBuf.length() - 1);
                }
                
                // Build the URL.
                Map<String, String> params = new HashMap<String, String>();
                params.put("game_type", getGameType());
                params.put("user_ids", userIdsBuf.toString());
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "avatars", params);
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
                return BodyType.None;
            }
            
            public BodyType getResponseBodyType()
            {
                return BodyType.JSON;
            }
        };
    }
    
    @Override
    protected Map<Long, String> parseJson(JSONObject rootJObject) throws JSONException
    {
        // The serializer builds the id-to-string map, and a JSONException from malformed data
        // propagates out of this method.
        return WFFramework.getSerializer().parseUserAvatars(rootJObject);
    }
    
    @Override
    protected Map<Long, String> parseXml(String rootTag) throws IOException
    {
        assert(false) : "XML not supported by service";
        return null;
    }
}
