/*
 * Asks the game server to buy a single coin product. It sends a POST to coin_transactions with the
 * game type and the product identifier as query parameters and no request body. The JSON reply is
 * turned into a WFBuyCoinProductResult. getParameters supplies the URL, verb and body types, and
 * parseJson does the conversion; parseXml returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFBuyCoinProductCommand extends WFRemoteServiceCommand<WFBuyCoinProductResult>
{
    /**
     * Sent as product_identifier. It is fixed at construction, so each instance stands for one
     * product purchase.
     */
    private final String mProductId;
    
    public WFBuyCoinProductCommand(
        Context context,
        String productId,
        WFRemoteServiceCallback<WFBuyCoinProductResult> callback)
    {
        super(context, callback);
        mProductId = productId;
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
                params.put("game_type", getGameType());
                params.put("product_identifier", mProductId);
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "coin_transactions", params);
            }
    
            public String getHttpMethod()
            {
                return "POST";
            }
    
            public String getRequestBody()
            {
                // No body is sent because all the data travels in the query string; this matches
                // the None request body type below.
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
    protected WFBuyCoinProductResult parseJson(JSONObject rootJObject) throws JSONException
    {
        // The shared serializer does the field mapping, and any JSONException it raises propagates
        // out of this method.
        return WFFramework.getSerializer().parseBuyCoinProductResult(rootJObject);
    }
    
    @Override
    protected WFBuyCoinProductResult parseXml(String rootTag) throws IOException
    {
        return null;
    }
}
