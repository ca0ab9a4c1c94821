/*
 * Asks the game server to buy a coin product package. It POSTs to the same coin_transactions path
 * as the single-product purchase, but the package id goes under package_identifier next to the
 * game type. There is no request body. The JSON reply becomes a WFBuyCoinProductPackageResult
 * through the serializer, and the XML hook returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFBuyCoinProductPackageCommand extends WFRemoteServiceCommand<WFBuyCoinProductPackageResult>
{
    /**
     * Package identifier, set once in the constructor; each instance buys exactly one package.
     */
    private final String mPackageId;
    
    public WFBuyCoinProductPackageCommand(
        Context context,
        String packageId,
        WFRemoteServiceCallback<WFBuyCoinProductPackageResult> callback)
    {
        super(context, callback);
        mPackageId = packageId;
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
                // This key is the only thing that separates this request from the single-product
                // one. Both share the path and game_type, so a wrong key name here would reach the
                // same endpoint with the wrong meaning.
                params.put("package_identifier", mPackageId);
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "coin_transactions", params);
            }
    
            public String getHttpMethod()
            {
                return "POST";
            }
    
            public String getRequestBody()
            {
                // Null body, consistent with BodyType.None; the server receives only the query
                // parameters.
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
    protected WFBuyCoinProductPackageResult parseJson(JSONObject rootJObject) throws JSONException
    {
        // Uses the package-specific serializer method. The single-product parser is a different
        // method and returns a different result type.
        return WFFramework.getSerializer().parseBuyCoinProductPackageResult(rootJObject);
    }
    
    @Override
    protected WFBuyCoinProductPackageResult parseXml(String rootTag) throws IOException
    {
        return null;
    }
}
