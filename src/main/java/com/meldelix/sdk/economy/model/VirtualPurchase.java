/*
 * Represents a purchase paid in virtual currency, adding an item SKU and an optional price to what
 * Purchase holds. toJsonObject lets the base class write its fields first and then adds the SKU
 * and price. fromJson reverses this: it builds the object from the SKU and price and then has the
 * base class fill its own fields from the same JSON object.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of purchase in virtual currency
 */
public class VirtualPurchase extends Purchase {

    private Price mPrice;
    private String mItemSku;

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        super.addToJson(json);
        json.put(JSON_ITEM_PROCESSOR_SKU, mItemSku);
        // When the price is null, org.json's put with a null value leaves the key out, and
        // fromJson's optJSONObject then yields null again.
        json.put(JSON_PRICE, (mPrice != null) ? mPrice.toJsonObject() : null);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    /**
     * Package-private, so only same-package code (such as Purchase's readers) can call it. The
     * private constructor leaves the base fields null until setFieldsFromJson fills them.
     */
    static VirtualPurchase fromJson(JSONObject json) throws JSONException {
        String itemSku = json.getString(JSON_ITEM_PROCESSOR_SKU);
        Price price = Price.fromJsonObject(json.optJSONObject(JSON_PRICE));
        VirtualPurchase purchase = new VirtualPurchase(itemSku, price);
        purchase.setFieldsFromJson(json);
        return purchase;
    }

    private VirtualPurchase(String itemSku, Price price) {
        // Base fields start null and are expected to be set by setFieldsFromJson right after.
        super(null, null, null);
        mItemSku = itemSku;
        mPrice = price;
    }

    public VirtualPurchase(Item item, Price virtualPrice, int quantity) {
        super(item, quantity);
        // The SKU is taken from the item, so the item must be non-null here.
        mItemSku = item.getSku();
        mPrice = virtualPrice;
    }

    public VirtualPurchase(String sku, String itemCode, String variantCode, String name, String description,
                           int quantity, Date timestamp, String developerPayload, JSONObject xData, boolean isRestore, Price virtualPrice) {
        super(description, itemCode, variantCode, name, xData, quantity, timestamp, developerPayload, isRestore);
        mItemSku = sku;
        mPrice = virtualPrice;
    }

    public Price getPrice() {
        return mPrice;
    }

    @Override
    public String getItemSku() {
        return mItemSku;
    }
}
