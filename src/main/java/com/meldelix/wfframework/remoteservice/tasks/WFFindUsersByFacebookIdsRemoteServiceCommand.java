/*
 * Looks up server users who match a list of Facebook ids. It sends a GET to users/matching_fbids
 * with all ids packed into one fb_ids parameter. The XML reply is parsed into a list of WFUser.
 * The JSON hook asserts and returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFFindUsersByFacebookIdsRemoteServiceCommand extends WFRemoteServiceCommand<List<WFUser>>
{
    /**
     * Must be non-null when getUrl runs, or the loop throws. An empty list sends fb_ids as an
     * empty string.
     */
    private final List<Long> mFacebookIds;

    public WFFindUsersByFacebookIdsRemoteServiceCommand(Context context, List<Long> fbIds, WFRemoteServiceCallback<List<WFUser>> callback)
    {
        super(context, callback);
        mFacebookIds = fbIds;
    }
    
    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                // Build the URL.
                // /users/matching_fbids?fb_ids=...  - fb_ids is the list of fbids, each followed by ','
                StringBuilder fbids = new StringBuilder();
                
                for(Long l : mFacebookIds)
                {
                    // Example: ids [5, 12] produce "5,12,". A null element would be appended as
                    // the text "null,".
                    fbids.append(l + ",");
                }
                
                Map<String, String> params = new HashMap<String, String>();
                params.put("fb_ids", fbids.toString());
                
                // The format call only joins "users" and "/matching_fbids" into the single path
                // users/matching_fbids.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), String.format("%s%s", "users", "/matching_fbids"), params);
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
                return BodyType.XML;
            }
        };
    }
    
    @Override
    protected List<WFUser> parseJson(JSONObject rootJObject) throws JSONException
    {
        assert(false) : "JSON not supported by service";
        return null;
    }
    
    @Override
    protected List<WFUser> parseXml(String rootTag) throws IOException
    {
        // Unlike the email and phone lookup, an empty list is returned as-is, not turned into a
        // UserNotFound error.
        List<WFUser> users = WFFramework.getSerializer().parseUsers(rootTag);
        return users;
    }
}
