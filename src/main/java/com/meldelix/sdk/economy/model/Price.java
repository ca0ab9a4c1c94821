/*
 * Models an amount tagged with a currency code and a flag that tells real money from in-game
 * currency, with JSON conversion, display text and value equality. For in-game prices the code is
 * looked up in the LocalStorage in-memory cache to fetch the currency's singular or plural name.
 * getCurrency and getPriceDisplayString therefore depend on that cache holding the currency.
 * Equality uses only the amount and the code, ignoring case.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class Price implements JsonSerializable, JsonSerializingConstants {

    /**
     * Zero US dollars marked as real money; getPriceDisplayString shows it as FREE.
     */
    public static Price getDefaultPriceObject() {
        return new Price(0.0, "USD", true);
    }

    protected double mPrice;
    protected String mCurrencyCode;
    protected boolean mIsRealMoney;

    public Price(double price, String currencyCode, boolean isRealMoney) {
        this.mPrice = price;
        this.mCurrencyCode = currencyCode;
        this.mIsRealMoney = isRealMoney;
    }

    /**
     *
     * JsonSerializable implementation
     *
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("class", this.getClass().getName());
        jsonObject.put("code", this.mCurrencyCode);
        jsonObject.put("price", this.mPrice);
        jsonObject.put("isRealMoney", mIsRealMoney);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    /**
     * A null object yields null, which lets callers pass optJSONObject results straight through.
     */
    public static Price fromJsonObject(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String currencyCode = jsonObject.getString("code");
        // Commas become dots before parsing, so a price written as 1,99 parses as 1.99; any other
        // non-numeric text makes Double.parseDouble throw NumberFormatException.
        String priceStr = jsonObject.getString("price").replace(',', '.');
        double price = Double.parseDouble(priceStr);

        boolean isRealMoney = jsonObject.getBoolean("isRealMoney");
        return new Price(price, currencyCode, isRealMoney);
    }

    public static Price fromJsonString(String jsonString) throws JSONException {
        if ((jsonString == null) || (jsonString.length() == 0)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        return fromJsonObject(jsonObject);
    }


    public Currency getCurrency() {
        // Only in-game currencies are looked up; real money or a null code gives null.
        if ((mCurrencyCode != null) && (mIsRealMoney == false)) {
            return LocalStorage.getInstance().getInMemoryCache().getCurrency(mCurrencyCode);
        } else {
            return null;
        }

    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public double getPriceAsDouble() {
        return mPrice;
    }

    public String getPriceDisplayString() {
        // Zero is tested first, so a free price shows FREE whether or not it is real money.
        if (mPrice == 0.0) {
            return "FREE";
        } else if (isRealMoney()) {
            return Double.toString(mPrice) + " "  + mCurrencyCode;
        } else {
            // The cast truncates toward zero. 2.9 becomes 2 and uses the plural name, while any
            // amount from 1.0 up to 1.99 becomes 1 and uses the singular.
            int priceInt = (int) mPrice;

            if(priceInt == 1)
                return Integer.toString(priceInt) + " " + getCurrency().getNameSingular();
            else
                return Integer.toString(priceInt) + " " + getCurrency().getNamePlural();
        }

    }

    public boolean isRealMoney() {
        return mIsRealMoney;
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || !(object instanceof Price)) {
            return false;
        }
        Price price = (Price) object;
        // The real-money flag is not compared, so 5 USD as real money and 5 USD as in-game
        // currency are equal.
        return (this == price) || (price.getPriceAsDouble() == this.getPriceAsDouble() && price.mCurrencyCode.equalsIgnoreCase(this.mCurrencyCode));
    }

    @Override
    public int hashCode() {
        // This uses the amount and the code ignoring case, matching equals.
        return HashCodeUtils.hash(23, (mPrice + 0.0) + " "
                + (mCurrencyCode == null ? "" : mCurrencyCode.toLowerCase(Locale.ROOT)));
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " (" + "price: " + mPrice + "; "
                                                            + "currencyCode: " + mCurrencyCode + "; "
                                                            + "isRealMoney: " + mIsRealMoney
                + ")]";
    }

}
