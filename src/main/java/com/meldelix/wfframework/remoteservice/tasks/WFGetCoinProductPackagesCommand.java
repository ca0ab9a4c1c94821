/*
 * Builds a bodiless GET of the COIN_PRODUCT_PACKAGES resource, filtered by the current game type,
 * and hands the JSON array answer to the framework serializer to get the packages. The request is
 * fully described by the anonymous TaskParameters, while the answer goes through parseJsonArray on
 * success or parseJsonArrayErrors on an error array. The object and XML parsers are stubs that
 * assert, since only an array answer is declared.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.payments.WFCoinProductPackage;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the bundles of coin products on sale for the current game type. The answer is a bare JSON array.
 */
public class WFGetCoinProductPackagesCommand extends WFRemoteServiceCommand<List<WFCoinProductPackage>>
{
    public WFGetCoinProductPackagesCommand(
        Context context,
        WFRemoteServiceCallback<List<WFCoinProductPackage>> callback)
    {
        super(context, callback);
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
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), COIN_PRODUCT_PACKAGES, params);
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
                return BodyType.JSONArray;
            }
        };
    }
    
    @Override
    protected List<WFCoinProductPackage> parseJsonArray(JSONArray rootJArray) throws JSONException
    {
        // The serializer does all the per-package work here; a JSONException it raises for a
        // malformed element propagates and no partial list is returned.
        return WFFramework.getSerializer().parseCoinProductPackages(rootJArray);
    }
    
    @Override
    protected void parseJsonArrayErrors(JSONArray errors) throws JSONException
    {
        // Whatever the server puts in the error array is discarded; the caller only ever sees this
        // fixed message.
        throw new JSONException("Unable to parse coin product packages");
    }
    
    @Override
    protected List<WFCoinProductPackage> parseJson(JSONObject rootJObject) throws JSONException
    {
        // The response type declared above is JSONArray, so this object path is outside what the
        // command declares; with assertions off it returns null.
        assert(false) : "JSON object not supported by service";
        return null;
    }
    
    @Override
    protected List<WFCoinProductPackage> parseXml(String rootTag) throws IOException
    {
        assert(false) : "XML not supported by service";
        return null;
    }
}
