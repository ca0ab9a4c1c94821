/*
 * Models a catalog category with a code, name, description, extra JSON data and the items linked
 * to it. The package-private JSON constructor reads the server keys category_code, x_data, name
 * and description. toJsonObject and fromJsonString instead use code, xData, name, description and
 * items, so server data and serialized data use different keys. equals and hashCode use the code
 * alone, isExactMatch compares every field and the items in order, and compareTo orders by name.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable<Category>, JsonSerializable, JsonSerializingConstants
{
    private static final String LOG_TAG = Category.class.getSimpleName();
    
    /**
     * Catalog fills this list through addItem while linking and clears it through getItems before
     * linking again.
     */
    protected List<Item> mItems;
    protected String mCode;
    protected JSONObject mXData;
    protected String mName;
    protected String mDescription;
    
    public Category(String categoryCode, 
                    JSONObject xData,
                    String name, 
                    String description)
    {
        this.mItems = new ArrayList<Item>();
        this.mCode = categoryCode;
        this.mXData = xData;
        this.mName = name;
        this.mDescription = description;
    }
    
    /**
     * A missing required key is logged and leaves the remaining fields unset. For example, without
     * "name" the code and xData are kept but name and description stay null, and without
     * category_code everything stays null, which makes Catalog drop the category.
     */
    Category(JSONObject categoryData)
    {
        this.mItems = new ArrayList<Item>();
        
        try
        {
            this.mCode  = categoryData.getString("category_code");
            this.mXData = EconomyHelper.parseJsonMetaData(categoryData, "x_data");
            this.mName = categoryData.getString("name");
            this.mDescription = categoryData.optString("description", "");
        } catch (Exception e)
        {
            EconomyLog.e(LOG_TAG, "Could not parse Category from json: " + categoryData, e);
        }
    }
    
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        json.put("code", this.mCode);
        json.put("xData", this.mXData);
        json.put("name", this.mName);
        json.put("description", this.mDescription);
        json.put(
                "items",
                JsonSerializingHelper.jsonArrayFromObjects(this.mItems));

        return json;
    }
    
    public String toJsonString() throws JSONException
    {
        JSONObject json = this.toJsonObject();
        return json.toString();
    }
    
    @SuppressWarnings("unchecked")
    public static Category fromJsonString(String json) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(json);

        String categoryCode = jsonObject.getString("code");
        // Here xData is optional but description is required, whereas the server constructor
        // defaults description to an empty string.
        JSONObject xData = jsonObject.optJSONObject("xData");
        String name = jsonObject.getString("name");
        String description = jsonObject.getString("description");
        List<Item> items = (List<Item>)JsonSerializingHelper.objectsFromJsonArray(jsonObject.getJSONArray("items"));

        Category category = new Category(categoryCode, xData, name, description);
        category.mItems.addAll(items);

        return category;
    }
    
    public void addItem(Item item)
    {
        this.mItems.add(item);
    }
    
    public List<Item> getItems()
    {
        return mItems;
    }
    
    public String getCode() {
        return mCode;
    }

    public JSONObject getXData()
    {
        return mXData;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }
    
    /**
     * Equal codes return 0 before names are looked at, so two categories with the same code but
     * different names compare as 0. Otherwise a nameless category sorts first, then names follow
     * case-sensitive String order.
     */
    public int compareTo(Category another) {
        
        // Any category sorts after null
        if (another == null) {
            return 1;
        }
        
        // If they're equal
        if (this.equals(another)) {
            return 0;
        }
        
        // A category without a name sorts first
        if (getName() == null) {
            return -1;
        }
        if (another.getName() == null) {
            return 1;
        }
        
        // Return the comparison
        return getName().compareTo(another.getName());
    }
    
    public boolean isExactMatch(Category c)
    {
        // xData is compared by its string form, a null xData as "null". Items must match in the
        // same order.
        if (EqualsUtils.areEqual(this.mCode, c.mCode) &&
            EqualsUtils.areEqual(String.valueOf(this.mXData), String.valueOf(c.mXData)) &&
            EqualsUtils.areEqual(this.mName, c.mName) &&
            EqualsUtils.areEqual(this.mDescription, c.mDescription))
        {
            if (c.mItems.size() != this.mItems.size())
            {
                return false;
            }
            for (int i = 0; i < this.mItems.size(); i++)
            {
                if (c.mItems.get(i).isExactMatch(this.mItems.get(i)) == false)
                {
                    return false;
                }
            }
        } else { return false; }
        
        return true;
    }
    
    @Override
    public int hashCode() {

        // Hashes only the code, in line with equals, so categories with equal codes share a hash.
        return HashCodeUtils.hash(23, this.getCode());
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) {
            
            return true;
        }
        
        if (obj == null) {
            
            return false;
        }
        
        if (getClass() != obj.getClass()) {

            return false;
        }
        
        Category other = (Category) obj;
        if (mCode == null) {
            
            if (other.mCode != null) {
                
                return false;
            }
        } else if (!mCode.equals(other.mCode)) {
            
            return false;
        }
        
        return true;
    }
}
