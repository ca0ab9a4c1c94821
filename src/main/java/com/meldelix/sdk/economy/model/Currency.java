/*
 * Holds a currency's code and its singular and plural names, and converts it to and from JSON
 * tagged with its class name. equals and hashCode look only at the code, so two currencies with
 * the same code but different names are equal. isExactMatch also compares both names.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Currency implements JsonSerializable, JsonSerializingConstants
{
    private String mCode;
    private String mNameSingular;
    private String mNamePlural;
    
    public Currency(String currencyCode, 
                    String nameSingular, 
                    String currencyNamePlural)
    {
        this.mCode = currencyCode;
        this.mNameSingular = nameSingular;
        this.mNamePlural = currencyNamePlural;
    }
    
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("class", this.getClass().getName());
        json.put("code", this.mCode);
        json.put("nameSingular", this.mNameSingular);
        json.put("namePlural", this.mNamePlural);
        
        return json;
    }
    
    public String toJsonString() throws JSONException
    {
        JSONObject json = this.toJsonObject();
        return json.toString();
    }
    
    public static Currency fromJsonObject(JSONObject json) throws JSONException
    {
        // getString throws JSONException if any of the three keys is missing, so all three are
        // required.
        String currencyCode = json.getString("code");
        String nameSingular = json.getString("nameSingular");
        String namePlural = json.getString("namePlural");

        return new Currency(currencyCode, nameSingular, namePlural);
    }
    
    public static Currency fromJsonString(String json) throws JSONException
    {
        JSONObject jsonCurrency = new JSONObject(json);
        
        return Currency.fromJsonObject(jsonCurrency);
    }
    
    public String getCode() { return this.mCode; }
    public String getNameSingular() { return this.mNameSingular; }
    public String getNamePlural() { return this.mNamePlural; }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        
        // With prime 31 and a starting value of 1, the hash is 31 plus the code's hash, so a null
        // code hashes to 31.
        result = prime * result
                + ((this.mCode == null) ? 0 : this.mCode.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        Currency other = (Currency) obj;
        if (this.mCode == null) {
            if (other.mCode != null)
                return false;
        } else if (!this.mCode.equals(other.mCode))
            return false;
        return true;
    }
    
    public boolean isExactMatch(Currency c)
    {
        // c must be non-null. Unlike equals, this also requires both names to match.
        if (EqualsUtils.areEqual(this.mCode, c.mCode) &&
           EqualsUtils.areEqual(this.mNamePlural, c.mNamePlural) &&
           EqualsUtils.areEqual(this.mNameSingular, c.mNameSingular))
        {
            return true;
        } else { return false; }
    }
}
