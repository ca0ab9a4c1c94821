/*
 * Holds a good's code, name, type, durable flag and extra JSON data, and converts it to and from
 * JSON tagged with its class name. equals ignores case in the code, and hashCode folds the code's
 * case the same way, so goods that are equal also hash alike. isExactMatch instead compares every
 * field, with the code's case kept.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Good implements JsonSerializable, JsonSerializingConstants
{
    protected String mCode;
    protected String mName;
    protected JSONObject mXData;
    protected boolean mDurable;
    protected String mType;
    
    public Good(String code, 
                   String name, 
                   JSONObject xData, 
                   boolean durable,
                   String type)
    {
        this.mCode = code;
        this.mName = name;
        this.mXData = xData;
        this.mDurable = durable;
        this.mType = type;
    }
    
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        
        json.put("code", this.mCode);
        json.put("xData", this.mXData);
        json.put("name", this.mName);
        json.put("type", this.mType);
        json.put("durable", this.mDurable);

        return json;
    }
    
    public String toJsonString() throws JSONException
    {
        JSONObject json = this.toJsonObject();
        return json.toString();
    }
    
    public static Good fromJsonObject(JSONObject json) throws JSONException
    {
        String code = json.getString("code");
        // Only xData is optional. A missing code, name, type or durable flag makes fromJsonObject
        // throw JSONException.
        JSONObject xData = json.optJSONObject("xData");
        String name = json.getString("name");
        String type = json.getString("type");
        boolean durable = json.getBoolean("durable");

        return new Good(code, name, xData, durable, type);
    }
    
    public static Good fromJsonString(String jsonString) throws JSONException
    {
        JSONObject json = new JSONObject(jsonString);
        return Good.fromJsonObject(json);
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getXData() {
        return mXData;
    }
    
    public boolean isDurable() {
        return mDurable;
    }
    
    public String getType() {
        return mType;
    }
    
    /**
     * Two goods are equal when their codes match, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        
        // The instanceof check also accepts subclasses of Good, unlike Category and Currency,
        // which require the exact same class.
        if (o == null || !(o instanceof Good)) {
            
            return false;
        }
        
        Good good = (Good) o;
        if (this == good) {
            
            return true;
        } else {
            
            return good.getCode().equalsIgnoreCase(this.getCode());
        }
    }
    
    @Override
    public int hashCode() {
        
        // Hashes the case-folded code, so "ABC" and "abc", which are equal under equalsIgnoreCase,
        // both hash as "abc".
        return HashCodeUtils.hash(23, foldCase(this.getCode()));
    }
    
    /**
     * Maps each code point to the lower case of its upper case, mirroring the upper-then-lower
     * comparison that equalsIgnoreCase uses. Stepping by code point keeps surrogate pairs
     * together, advancing i by 2 for a supplementary character.
     */
    private static String foldCase(String code) {
        if (code == null) {
            return null;
        }
        StringBuilder folded = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); ) {
            int cp = code.codePointAt(i);
            folded.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp)));
            i += Character.charCount(cp);
        }
        return folded.toString();
    }
    
    @Override
    public String toString() {
        
        return "Name:" + this.mName + "Code:" + this.mCode;
    }
    
    public boolean isExactMatch(Good good)
    {
        // The code is compared with its case kept here, so "abc" and "ABC" are equal goods but not
        // an exact match.
        if (EqualsUtils.areEqual(this.mCode, good.mCode) &&
            EqualsUtils.areEqual(this.mXData, good.mXData) &&
            EqualsUtils.areEqual(this.mType, good.mType) &&
            EqualsUtils.areEqual(this.mName, good.mName) &&
            EqualsUtils.areEqual(this.mDurable, good.mDurable))
        {
            return true;
        } else { return false; }
    }
}
