/*
 * Builds a bodiless GET of the GAME_INVENTORY resource, with the game type and the game id as
 * query parameters, and turns each element of the JSON array answer into a WFGameInventoryItem by
 * hand rather than through the serializer. The game id given at construction is used both in the
 * URL and as the fallback for entries that lack one. An error array always fails the request, and
 * the object and XML parsers only assert.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the items used in one game, by every player of it. The answer is a JSON array of
 * {product_identifier, game_id, user_id, product_type, platform} objects.
 */
public class WFGetGameInventoryCommand extends WFRemoteServiceCommand<List<WFGameInventoryItem>>
{
    /**
     * Kept as a long, unlike the int ids of the game commands, and sent as its decimal text, so 42
     * becomes game_id=42.
     */
    private final long mGameId;
    
    public WFGetGameInventoryCommand(
        Context context,
        long gameId,
        WFRemoteServiceCallback<List<WFGameInventoryItem>> callback)
    {
        super(context, callback);
        mGameId = gameId;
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
                // The game is chosen by a query parameter here, not by a path segment as in the
                // game-resource commands.
                params.put("game_id", String.valueOf(mGameId));
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), GAME_INVENTORY, params);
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
    protected List<WFGameInventoryItem> parseJsonArray(JSONArray rootJArray) throws JSONException
    {
        // The list is presized to the array length; an empty array gives an empty list, not null.
        List<WFGameInventoryItem> result = new ArrayList<WFGameInventoryItem>(rootJArray.length());
        for (int i = 0; i < rootJArray.length(); i++)
        {
            // getJSONObject throws if an element is not an object, and product_identifier and
            // user_id are required, while product_type and platform fall back to the empty string;
            // for example {"product_identifier":"p1","user_id":7} gives an item with user 7, the
            // requested game id, and empty type and platform.
            JSONObject item = rootJArray.getJSONObject(i);
            // An item without a game id belongs to the game that was asked for.
            result.add(new WFGameInventoryItem(item.getString("product_identifier"),
                    item.optLong("game_id", mGameId), item.getLong("user_id"),
                    item.optString("product_type"), item.optString("platform")));
        }
        return result;
    }
    
    @Override
    protected void parseJsonArrayErrors(JSONArray errors) throws JSONException
    {
        // The error array is never read; any error answer is reported as this fixed failure.
        throw new JSONException("Unable to parse game inventory");
    }
    
    @Override
    protected List<WFGameInventoryItem> parseJson(JSONObject rootJObject) throws JSONException
    {
        assert(false) : "JSON object not supported by service";
        return null;
    }
    
    @Override
    protected List<WFGameInventoryItem> parseXml(String rootTag) throws IOException
    {
        assert(false) : "XML not supported by service";
        return null;
    }
}
