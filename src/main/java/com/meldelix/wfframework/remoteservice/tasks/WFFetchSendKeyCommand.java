/*
 * Fetches a send key from stats/sendkey. It POSTs the channel, category, optional subcategory and
 * recipient uid as sendkey_data[...] query parameters with no body. The key string is pulled out
 * of the JSON reply by the serializer. parseXml returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFFetchSendKeyCommand extends WFRemoteServiceCommand<String> {

    /**
     * These four fields are not final, but only the constructor assigns them. Each is read when
     * getUrl builds the query.
     */
    private String mChannel;
    private String mCategory;
    private String mSubcategory;
    private String mToUid;
    
    public WFFetchSendKeyCommand(Context context, String channel, String category, String subcategory, String toUid, WFRemoteServiceCallback<String> callback) {
        super(context, callback);
        
        mChannel = channel;
        mCategory = category;
        mSubcategory = subcategory;
        mToUid = toUid;
    }

    @Override
    protected TaskParameters getParameters()
    {
        return new TaskParameters()
        {
            public String getUrl()
            {
                // Build the URL.
                Map<String, String> params = new HashMap<String, String>();
                // The bracketed key names group the four values under sendkey_data.
                params.put("sendkey_data[channel]", mChannel);
                params.put("sendkey_data[category]", mCategory);
                // Subcategory is the only optional value, and a null subcategory is omitted
                // entirely. Channel, category and toUid are put into the map even when null, so
                // how a null value ends up in the URL depends on buildServerUrl.
                if (mSubcategory != null) {
                	params.put("sendkey_data[subcategory]", mSubcategory);
                }
                params.put("sendkey_data[to_uid]", mToUid);

                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "stats/sendkey", params);
            }
    
            public String getHttpMethod()
            {
                return "POST";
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
    protected String parseJson(JSONObject rootJObject) throws JSONException
    {
        // The serializer extracts the key string from the reply, and this method returns that
        // string directly.
        return WFFramework.getSerializer().parseSendkey(rootJObject);
    }
    
    @Override
    protected String parseXml(String rootTag) throws IOException
    {
        // The response type is JSON, so this hook just returns null.
        return null;
    }
}
