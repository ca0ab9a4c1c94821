/*
 * Item holds one good from the economy service: its SKUs, real-money and virtual prices, purchase
 * flags, tags, metadata and the currency or good adjustments a purchase applies. Instances come
 * from server JSON with snake_case keys through the package-private constructor, from this class's
 * own camelCase JSON written by toJsonObject and read back by fromJsonObject, or from the two
 * public constructors. Virtual prices and currency adjustments arrive as arrays indexed by
 * currency position, so the in-memory cache of LocalStorage must already know the currency codes
 * before server JSON is parsed. Category and Campaign objects are attached later through setters
 * and are never serialized. Identity follows the item code, sorting follows the name, and
 * isExactMatch compares the fields one by one.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Good declared in the Economy Service.
 */
public class Item implements
        Comparable<Item>,
        JsonSerializable,
        JsonSerializingConstants {

    /**
     * Tag passed to EconomyLog.e when a price, adjustment or expiry cannot be parsed and is
     * skipped.
     */
    private static final String LOG_TAG = Item.class.getSimpleName();

    /**
     * Kind of transaction an item takes part in; the lowercase form is used for reading server
     * JSON and the uppercase constant name for this class's own JSON.
     */
    public static enum Stereotype {
        PURCHASABLE,
        REWARD,
        SPEND,
        EXCHANGE;

        /**
         * Both sides are compared in lowercase, so "REWARD", "Reward" and "reward" all give
         * REWARD. A null or unrecognised string such as "gift" falls back to PURCHASABLE instead
         * of failing.
         */
        public static Stereotype fromString(String stereotypeString) {
            if (stereotypeString != null) {
                for (Stereotype stereotype : Stereotype.values()) {
                    if (stereotype.toString().equals(stereotypeString.toLowerCase(Locale.US))) {
                        return stereotype;
                    }
                }
            }
            return Stereotype.PURCHASABLE;
        }

        @Override
        public String toString() {
            // fromString relies on this lowercase form. toJsonObject writes name() instead,
            // because fromJsonObject reads with valueOf, which needs the exact uppercase constant.
            return super.toString().toLowerCase(Locale.US);
        }

        /**
         * Get the string that describes the "Reason" of a transaction of this stereotype.
         */
        public String toReasonString() {
            // The four branches cover every constant that exists now, so the exception is reached
            // only if a constant is added without a mapping here.
            String returnValue = null;
            if (this == Item.Stereotype.PURCHASABLE) {
                returnValue = "purchase";
            } else if (this == Item.Stereotype.REWARD) {
                returnValue = "reward";
            } else if (this == Item.Stereotype.SPEND) {
                returnValue = "spend";
            } else if (this == Item.Stereotype.EXCHANGE) {
                returnValue = "exchange";
            } else {
                throw new IllegalStateException("Unknown Reason String: " + this);
            }
            return returnValue;
        }
    }

    /**
     * Each constructor assigns it; server JSON without a stereotype yields PURCHASABLE.
     */
    protected Stereotype
            mStereotype;
    protected String mSku;
    /**
     * Filled from original_processor_sku or originalProcessorSku; the three-argument constructor
     * leaves it null.
     */
    protected String mOriginalSku;
    /**
     * Every constructor assigns these four prices again, so the defaults never survive
     * construction. The server constructor sets all four to null when real purchase is not
     * available, so callers of the price getters must allow null.
     */
    protected Price mPrice = Price.getDefaultPriceObject();
    protected Price mLocalizedPrice = Price.getDefaultPriceObject();
    protected Price mOriginalPrice = Price.getDefaultPriceObject();
    protected Price mOriginalLocalizedPrice = Price.getDefaultPriceObject();
    protected String mCode;
    protected String mName;
    protected String mDescription;
    /**
     * Kept alongside mOriginalVirtualPrices, the prices before auto-change. The server constructor
     * builds both from per-currency arrays and always leaves a list, empty when virtual purchase
     * is not available.
     */
    protected List<Price> mVirtualPrices;
    protected List<Price> mOriginalVirtualPrices;
    /**
     * Holds currency adjustments and good adjustments in one list. getGoodAdjustments,
     * getCurrencyAdjustments and getAdjustmentAmount loop over it without a null check, so it must
     * be set before they are called.
     */
    protected List<AccountAdjustmentRecord> mAdjustments;
    protected boolean mRealPurchaseRequired;
    protected boolean mRealPurchaseAvailable;
    protected boolean mVirtualPurchaseRequired;
    protected boolean mVirtualPurchaseAvailable;
    protected String mCategoryCode;
    protected String mCampaignCode;
    protected String mVariantCode;
    protected String mVariantName;
    protected String mVariantDescription;
    /**
     * Null when server JSON has no tags array; hasTag treats null as having no tags.
     */
    protected Set<String> mTags;
    /**
     * Free-form metadata from x_data or xData; it is compared in isExactMatch and carried through
     * serialization.
     */
    protected JSONObject mXData;
    protected boolean mFree;
    protected String mUpdatedAt;
    /**
     * Server JSON without a priority gets Integer.MAX_VALUE.
     */
    protected int mPriority;
    /**
     * Not set by any constructor and not written by toJsonObject; it stays null until setCategory
     * is called, and the same holds for mCampaign.
     */
    protected Category mCategory;
    protected Campaign mCampaign;

    /**
     * An item made here has no tags, adjustments or virtual prices and, like an item the server
     * sends without a stereotype, is purchasable. The original prices share the same instances as
     * the current prices.
     */
    public Item(String sku, Price realMoneyPrice, Price localizedPrice){
        mSku = sku;
        mStereotype = Stereotype.PURCHASABLE;
        mAdjustments = new ArrayList<>();
        mTags = new HashSet<>();
        mVirtualPrices = new ArrayList<>();
        mOriginalVirtualPrices = new ArrayList<>();
        mPrice = realMoneyPrice;
        mOriginalPrice = realMoneyPrice;
        mLocalizedPrice = localizedPrice;
        mOriginalLocalizedPrice = localizedPrice;
    }

    /**
     * Each argument is stored as the given reference with no copying, so later changes to the
     * passed lists or set show through this item. fromJsonObject is the caller that fills every
     * field.
     */
    public Item(
            List<AccountAdjustmentRecord> adjustments,
            String processorSku,
            String originalProcessorSku,
            Stereotype stereotype,
            Price price,
            Price defaultPrice,
            Price localizedPrice,
            Price defaultLocalizedPrice,
            String code,
            String name,
            String description,
            List<Price> virtualPrices,
            List<Price> defaultAutoChangeVirtualPrices,
            boolean realPurchaseRequired,
            boolean realPurchaseAvailable,
            boolean virtualPurchaseRequired,
            boolean virtualPurchaseAvailable,
            String categoryCode,
            String campaignCode,
            String variantCode,
            String variantName,
            String variantDescription,
            Set<String> tags,
            JSONObject userMetaData,
            boolean free,
            String updatedAtStr,
            int priority) {
        mAdjustments = adjustments;
        mSku = processorSku;
        mOriginalSku = originalProcessorSku;
        mStereotype = stereotype;
        mPrice = price;
        mOriginalPrice = defaultPrice;
        mLocalizedPrice = localizedPrice;
        mOriginalLocalizedPrice = defaultLocalizedPrice;
        mCode = code;
        mName = name;
        mDescription = description;
        mVirtualPrices = virtualPrices;
        mOriginalVirtualPrices = defaultAutoChangeVirtualPrices;
        mRealPurchaseRequired = realPurchaseRequired;
        mRealPurchaseAvailable = realPurchaseAvailable;
        mVirtualPurchaseRequired = virtualPurchaseRequired;
        mVirtualPurchaseAvailable = virtualPurchaseAvailable;
        mCategoryCode = categoryCode;
        mCampaignCode = campaignCode;
        mVariantCode = variantCode;
        mVariantName = variantName;
        mVariantDescription = variantDescription;
        mTags = tags;
        mXData = userMetaData;
        mFree = free;
        mUpdatedAt = updatedAtStr;
        mPriority = priority;
    }

    /**
     * Constructor for when we have a JSONObject from the server
     */
    Item(JSONObject item) throws JSONException {
        // A null object becomes an empty one, so the first required getString below throws
        // JSONException rather than a NullPointerException.
        if (item == null) {
            item = new JSONObject();
        }

        // processor_sku, original_processor_sku, item_code, name and category_code are required;
        // if any is missing, org.json's getString throws and no Item is built.
        mSku = item.getString("processor_sku");
        mOriginalSku = item.getString("original_processor_sku");
        mStereotype = Stereotype.fromString(item.optString("stereotype", Stereotype.PURCHASABLE.toString()));
        mCode = item.getString("item_code");
        mName = item.getString("name");
        mDescription = item.optString("description", "");
        mCategoryCode = item.getString("category_code");
        mCampaignCode = item.optString("campaign_code", null);
        mVariantCode = item.optString("variant_code", null);
        mVariantName = item.optString("variant_name", null);
        mVariantDescription = item.optString("variant_description", null);
        // Without a default, optString gives an empty string when updated_at is absent, not null.
        mUpdatedAt = item.optString("updated_at");

        mRealPurchaseRequired = item.optBoolean("real_purchase_required", false);
        mRealPurchaseAvailable = item.optBoolean("real_purchase_available", false);
        mVirtualPurchaseRequired = item.optBoolean("virtual_purchase_required", false);
        mVirtualPurchaseAvailable = item.optBoolean("virtual_purchase_available", false);
        mFree = item.optBoolean("free", false);

        // A missing priority becomes Integer.MAX_VALUE.
        mPriority = item.optInt("priority", Integer.MAX_VALUE);

        // Prices are read only when real purchase is available. parseIAPPrice turns a missing or
        // unparseable pair into null, so one bad pair does not stop the other three from being
        // read.
        if (mRealPurchaseAvailable) {
            mPrice = parseIAPPrice(item, "unit_price_currency_code", "unit_price_amount");
            mOriginalPrice = parseIAPPrice(item, "original_unit_price_currency_code", "original_unit_price_amount");
            mLocalizedPrice = parseIAPPrice(item, "localized_unit_price_currency_code", "localized_unit_price_amount");
            mOriginalLocalizedPrice = parseIAPPrice(item, "original_localized_unit_price_currency_code", "original_localized_unit_price_amount");
        } else {
            mPrice = null;
            mOriginalPrice = null;
            mLocalizedPrice = null;
            mOriginalLocalizedPrice = null;
        }
        // Both virtual price arrays are mapped to currencies by position through the in-memory
        // cache.
        if (mVirtualPurchaseAvailable) {
            mVirtualPrices = parseVirtualPrices(item.optJSONArray("virtual_prices"));
            mOriginalVirtualPrices = parseVirtualPrices(item.optJSONArray("original_virtual_prices"));
        } else {
            mVirtualPrices = new ArrayList<>();
            mOriginalVirtualPrices = new ArrayList<>();
        }

        // optJSONArray gives null for an absent or non-array value, so here parseAdjustments
        // always gets arrays or null for goods and expiries.
        mAdjustments = parseAdjustments(item.optJSONArray("virtual_currency_adjustments"), item.optJSONArray("good_adjustments"), item.optJSONArray("good_adjustment_expiries"));

        // Tags are null when the key is absent, and hasTag then answers false.
        // Duplicate tags collapse into one entry because of the set.
        JSONArray tagsArray = item.optJSONArray("tags");
        // The loop runs from the end, but the order does not matter for a set.
        if (tagsArray != null) {
            mTags = new HashSet<>();
            for (int i = tagsArray.length() - 1; 0 <= i; i--) {
                String tag = tagsArray.optString(i);
                if (tag != null) {
                    mTags.add(tag);
                }
            }
        }

        // The helper is given the whole object and the x_data key.
        mXData = EconomyHelper.parseJsonMetaData(item, "x_data");
    }

    /*
	 * Implement JsonSerializable
	 */

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Keys here are the camelCase names that fromJsonObject reads. With org.json, putting a
        // null value leaves the key out, so null prices, codes or variant fields are simply absent
        // from the output.
        JSONObject data = new JSONObject();
        // Records the runtime class name alongside the fields.
        data.put("class", this.getClass().getName());
        data.put("stereotype", mStereotype.name());
        data.put("processorSku", mSku);
        data.put("originalProcessorSku", mOriginalSku);
        // When the item is free, all four real-money prices are written as null and so omitted,
        // even if they are set on the object.
        data.put("price", (mPrice != null && isFree() == false ? mPrice.toJsonObject() : null));
        data.put("variantCode", mVariantCode);
        data.put("variantName", mVariantName);
        data.put("variantDescription", mVariantDescription);
        data.put("originalPrice", (mOriginalPrice != null && isFree() == false ? mOriginalPrice.toJsonObject() : null));
        data.put("localizedPrice", (mLocalizedPrice != null && isFree() == false ? mLocalizedPrice.toJsonObject() : null));
        data.put("originalLocalizedPrice", (mOriginalLocalizedPrice != null && isFree() == false ? mOriginalLocalizedPrice.toJsonObject() : null));
        data.put("code", mCode);
        data.put("name", mName);
        data.put("description", mDescription);
        data.put("realPurchaseAvailable", mRealPurchaseAvailable);
        data.put("realPurchaseRequired", mRealPurchaseRequired);
        data.put("virtualPurchaseAvailable", mVirtualPurchaseAvailable);
        data.put("virtualPurchaseRequired", mVirtualPurchaseRequired);
        data.put("categoryCode", mCategoryCode);
        data.put("campaignCode", mCampaignCode);
        data.put("tags", JsonSerializingHelper.tagsToJsonArray(mTags));
        data.put("xData", mXData);
        // Adjustments and both virtual price lists go through the same helper; fromJsonObject
        // reads them back with objectsFromJsonArray.
        data.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(mAdjustments));
        data.put("virtualPrices", JsonSerializingHelper.jsonArrayFromObjects(mVirtualPrices));
        data.put("originalVirtualPrices", JsonSerializingHelper.jsonArrayFromObjects(mOriginalVirtualPrices));
        data.put("free", mFree);
        data.put("updatedAt", mUpdatedAt);
        data.put("priority", mPriority);

        return data;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Same content as toJsonObject, rendered as text.
        return toJsonObject().toString();
    }

    /**
     * Attempts to deserialize a JSONObject into a new Item instance. The JSON will be checked
     * for a corresponding property for each constructor field. For whichever fields present
     * the value will be parsed into the proper type and used to instantiate the new object;
     * otherwise, the default value (if any) will be used.
     *
     * @param json the JSONObject to deserialize into an Item
     * @return the deserialized Item object
     * @throws JSONException if the provided JSONObject cannot be deserialized into an object or
     *                       any of its properties cannot be parsed into the required type
     */
    public static Item fromJsonObject(JSONObject json) throws JSONException {
        // valueOf needs the uppercase constant name written by toJsonObject; an unknown name
        // throws IllegalArgumentException, not JSONException.
        Stereotype stereotype = Stereotype.valueOf(json.getString("stereotype"));
        String sku = json.getString("processorSku");
        // optString with no default gives an empty string for an absent key, so an original SKU or
        // variant field that was null when written reads back as empty. description, categoryCode,
        // campaignCode and updatedAt pass null as the default and stay null.
        String originalSku = json.optString("originalProcessorSku");
        String variantCode = json.optString("variantCode");
        String variantName = json.optString("variantName");
        String variantDescription = json.optString("variantDescription");
        Price price = Price.fromJsonObject(json.optJSONObject("price"));
        Price originalPrice = Price.fromJsonObject(json.optJSONObject("originalPrice"));
        Price localizedPrice = Price.fromJsonObject(json.optJSONObject("localizedPrice"));
        Price originalLocalizedPrice = Price.fromJsonObject(json.optJSONObject("originalLocalizedPrice"));
        String code = json.getString("code");
        String name = json.getString("name");
        String description = json.optString("description", null);
        // The four purchase flags, tags, adjustments, free and priority are read with get methods
        // and must be present, or JSONException is thrown.
        boolean rmpAvailable = json.getBoolean("realPurchaseAvailable");
        boolean rmpRequired = json.getBoolean("realPurchaseRequired");
        boolean vmpAvailable = json.getBoolean("virtualPurchaseAvailable");
        boolean vmpRequired = json.getBoolean("virtualPurchaseRequired");
        String categoryCode = json.optString("categoryCode", null);
        String campaignCode = json.optString("campaignCode", null);
        Set<String> tags = JsonSerializingHelper.tagsFromJsonArray(json.getJSONArray("tags"));
        JSONObject userMetaData = json.optJSONObject("xData");
        // The helper's result is cast without a check, so the element types rest on what was
        // written by toJsonObject.
        List<AccountAdjustmentRecord> adjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(json.getJSONArray("adjustments"));
        List<Price> virtualPrices = (List<Price>) JsonSerializingHelper.objectsFromJsonArray(json.optJSONArray("virtualPrices"));
        List<Price> originalVirtualPrices = (List<Price>) JsonSerializingHelper.objectsFromJsonArray(json.optJSONArray("originalVirtualPrices"));
        boolean free = json.getBoolean("free");
        String updatedAtStr = json.optString("updatedAt", null);
        int priority = json.getInt("priority");
        // The order follows the full constructor: adjustments come first, then the SKUs, and the
        // required flag precedes the available flag for both real and virtual purchase.
        return new Item(adjustments, sku, originalSku, stereotype, price, originalPrice, localizedPrice, originalLocalizedPrice, code, name, description, virtualPrices, originalVirtualPrices, rmpRequired, rmpAvailable, vmpRequired, vmpAvailable, categoryCode, campaignCode, variantCode, variantName, variantDescription, tags, userMetaData, free, updatedAtStr, priority);
    }

    /**
     * Attempts to deserialize a JSON string into a new Item instance.
     *
     * @param jsonString the JSON string to deserialize into an Item
     * @return the deserialized Item object
     * @throws JSONException if the provided String cannot be deserialized into a JSONObject or the JSONObject cannot be deserialized into an Item object
     * @see {@link Item#fromJsonObject(JSONObject)} for more info
     */
    public static Item fromJsonString(String jsonString) throws JSONException {
        // Parses the text into a JSONObject and hands it to fromJsonObject.
        return fromJsonObject(new JSONObject(jsonString));
    }

    /*
	 * Parsing methods
	 */

    private Price parseIAPPrice(JSONObject item, String currencyCodeJsonKey, String amountJsonKey) {
        // Both keys are required. A comma is swapped for a dot before parsing, so "4,99" becomes
        // 4.99. Any failure, such as a missing key or non-numeric text, is logged and gives null.
        Price returnPriceObj = null;
        try {
            String currencyCode = item.getString(currencyCodeJsonKey);
            String realMoneyPriceStr = item.getString(amountJsonKey).replace(',', '.');
            double realMoneyPriceDouble = Double.parseDouble(realMoneyPriceStr);
            returnPriceObj = new Price(realMoneyPriceDouble, currencyCode, true);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse real money price!", e);
        }
        return returnPriceObj;
    }

    /**
     * Array position i is priced in the currency the cache holds at index i. Null cells are
     * skipped without shifting later ones, so [null, 50] gives a single price of 50 in the
     * currency at index 1. A cell that is not numeric is logged and skipped, and a null array
     * gives an empty list.
     */
    private List<Price> parseVirtualPrices(JSONArray valuesArray) {
        List<Price> virtualPrices = new ArrayList<>();

        if (valuesArray != null) {
            for (int i = 0; i < valuesArray.length(); i++) {
                try {
                    if (!valuesArray.isNull(i)) {
                        double priceNum = valuesArray.getDouble(i);
                        String currencyCode = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                        Price price = new Price(priceNum, currencyCode, false);
                        virtualPrices.add(price);
                    }
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Could not parse price at index " + i, e);
                }
            }
        }
        return virtualPrices;
    }

    /**
     * Parses the currency and good adjustments of an item.
     *
     * @param vcValuesArray  -- An array of currency adjustment amounts, indexed like the tracked currencies.
     * @param goodValuesData -- A JSONObject (or JSONArray of JSONObjects) mapping good codes to adjustment amounts.
     * @param expiryData     -- A JSONObject (or JSONArray of JSONObjects) mapping good codes to expiry values.
     * @return -- A List of AccountAdjustmentRecord objects which contain the amount,
     * the code of the currency or good it relates to, and for goods possibly
     * an expiry value.
     */
    public static List<AccountAdjustmentRecord> parseAdjustments(JSONArray vcValuesArray, Object goodValuesData, Object expiryData) {
        // Currency adjustments are added first and good adjustments after, so callers that take
        // the first matching record, such as getAdjustmentAmount, see currencies before goods.
        // Expiries are read before goods because each good record needs its expiry.
        List<AccountAdjustmentRecord> result = new ArrayList<>();
        Map<String, Long> goodExpiries = new HashMap<>();
        if (vcValuesArray != null) {
            for (int i = 0; i < vcValuesArray.length(); i++) {
                try {
                    if (!vcValuesArray.isNull(i)) {
                        long numValue = vcValuesArray.getLong(i);
                        // Zero amounts and indexes the cache has no currency code for produce no
                        // record. For example, [5, 0, -3] with cached codes c0, c1, c2 yields a
                        // grant of 5 in c0 and a reduction of 3 in c2.
                        if (numValue != 0) {
                            String currencyCode = LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i);
                            if (currencyCode != null) {
                                // Positive amounts grant currency, negative amounts reduce it.
                                AccountAdjustmentRecord fundAdjustmentObj = new AccountAdjustmentRecord((numValue) > 0 ? AccountAdjustmentRecord.Type.GRANT_CURRENCY : AccountAdjustmentRecord.Type.REDUCE_CURRENCY, currencyCode, Math.abs(numValue));
                                result.add(fundAdjustmentObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not parse currency grant at index " + i, e);
                }
            }
        }

        // A single JSONObject contributes only its first key. Because one try covers the whole
        // block, an error in an array cell stops later cells, but expiries already stored are
        // kept. An empty object makes iterator.next throw, and that is logged like any other
        // failure.
        if (expiryData != null) {
            try {
                if (expiryData instanceof JSONObject) {
                    JSONObject expiryJson = (JSONObject) expiryData;
                    Iterator iterator = expiryJson.keys();
                    String goodKey = (String) iterator.next();
                    goodExpiries.put(goodKey, expiryJson.getLong(goodKey));
                } else if (expiryData instanceof JSONArray) {
                    JSONArray expiryJson = (JSONArray) expiryData;

                    for (int i = 0; i < (expiryJson.length()); i++) {
                        if (!expiryJson.isNull(i)) {
                            Iterator iterator = expiryJson.getJSONObject(i).keys();
                            //Since each expirydata array cell is its own JSONObject,
                            //there should only be one good for every JSONObject, so extract the 1st key.
                            String goodKey = (String) iterator.next();
                            goodExpiries.put(goodKey, expiryJson.getJSONObject(i).getLong(goodKey));
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse adjustment expiries", e);
            }
        }

        // A failure reading an array cell ends the loop for the remaining cells, while a bad value
        // inside one cell is caught per key in the helper.
        if (goodValuesData != null) {
            try {
                if (goodValuesData instanceof JSONObject) {
                    addGoodGrantsFromJsonToAdjustmentsList((JSONObject) goodValuesData, goodExpiries, result);
                } else if (goodValuesData instanceof JSONArray) {
                    JSONArray goodValuesJson = (JSONArray) goodValuesData;
                    for (int i = 0; i < goodValuesJson.length(); i++) {
                        if (!goodValuesJson.isNull(i)) {
                            // Each array cell is its own JSONObject, so add each one's good grants
                            JSONObject goodValuesObject = goodValuesJson.getJSONObject(i);
                            addGoodGrantsFromJsonToAdjustmentsList(goodValuesObject, goodExpiries, result);
                        }
                    }
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
            }
        }

        return result;
    }


    /**
     * Every key is taken as a good code. Its expiry comes from goodExpiries, or 0 when absent, and
     * only that key is skipped if its value is not a number. For example, {"sword": 2, "shield":
     * -1} with expiries {"sword": 3600} adds GRANT_GOOD sword 2 with 3600 and REMOVE_GOOD shield 1
     * with 0.
     */
    private static void addGoodGrantsFromJsonToAdjustmentsList(JSONObject goodsJson, Map<String, Long> goodExpiries, List<AccountAdjustmentRecord> result) {
        Iterator iterator = goodsJson.keys();
        while (iterator.hasNext()) {
            String goodKey = (String) iterator.next();
            try {
                long numValue = goodsJson.getLong(goodKey);
                long goodDuration;
                if (goodExpiries.containsKey(goodKey)) {
                    goodDuration = goodExpiries.get(goodKey);
                } else {
                    goodDuration = 0;
                }

                if (numValue != 0) {
                    // Positive amounts grant the good, negative amounts remove it.
                    AccountAdjustmentRecord goodFundAdjustmentObj = new AccountAdjustmentRecord((numValue) > 0 ? AccountAdjustmentRecord.Type.GRANT_GOOD : AccountAdjustmentRecord.Type.REMOVE_GOOD, goodKey, Math.abs(numValue), goodDuration);
                    result.add(goodFundAdjustmentObj);
                }
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse good grant with identifier " + goodKey, e);
            }
        }
    }


    /**
     * Getters
     */

    public boolean hasTag(String tag) {
        // Null-safe: an item without tags has no tag. The match is exact and case-sensitive as in
        // the set.
        boolean result = false;
        if (getTags() != null && getTags().contains(tag)) {
            result = true;
        }
        return result;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isRealPurchaseRequired() {
        return mRealPurchaseRequired;
    }

    public boolean isRealPurchaseAvailable() {
        return mRealPurchaseAvailable;
    }

    public boolean isVirtualPurchaseRequired() {
        return mVirtualPurchaseRequired;
    }

    public boolean isVirtualPurchaseAvailable() {
        return mVirtualPurchaseAvailable;
    }

    public String getCategoryCode() {
        return mCategoryCode;
    }

    public String getCampaignCode() {
        return mCampaignCode;
    }

    public String getVariantCode() {
        return mVariantCode;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public String getVariantDescription() {
        return mVariantDescription;
    }

    public Set<String> getTags() {
        return mTags;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public Stereotype getStereotype() {
        return mStereotype;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalSku() {
        return mOriginalSku;
    }

    public Price getPrice() {
        return mPrice;
    }

    public Price getOriginalPrice() {
        return mOriginalPrice;
    }

    public Price getLocalizedPrice() {
        return mLocalizedPrice;
    }

    public Price getOriginalLocalizedPrice() {
        return mOriginalLocalizedPrice;
    }

    /**
     * Returns all the adjustments related to this Item.
     * This includes both Currency and Good adjustments.
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        // The wrapper blocks changes through this reference but reflects later changes to the list
        // it wraps.
        return (mAdjustments == null) ? null : Collections.unmodifiableList(mAdjustments);
    }

    /**
     * Returns a list of only AccountAdjustmentRecords which affect Goods.
     * Returns an empty List if no such adjustments exist.
     */
    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        // A new list is built on each call, holding the records in the same order as mAdjustments.
        List<AccountAdjustmentRecord> goodRewards = new ArrayList<>();

        for (AccountAdjustmentRecord rew : mAdjustments) {
            if (rew.isGoodAdjustment()) {
                goodRewards.add(rew);
            }
        }

        return goodRewards;
    }

    /**
     * Returns a list of only AccountAdjustmentRecords which affect Currencies.
     * Returns an empty List if no such adjustments exist.
     */
    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        List<AccountAdjustmentRecord> currencyRewards = new ArrayList<>();

        for (AccountAdjustmentRecord rew : mAdjustments) {
            if (rew.isCurrencyAdjustment()) {
                currencyRewards.add(rew);
            }
        }

        return currencyRewards;
    }

    /**
     * Get a list of the current virtual prices for this Good, or null if there are none.
     */
    public List<Price> getVirtualPrices() {
        // Like getAllAdjustments, this returns a read-only view rather than a copy.
        return (mVirtualPrices == null) ? null : Collections.unmodifiableList(mVirtualPrices);
    }


    /**
     * Get a list of the original virtual prices for this Good (before any possible auto-change
     * is applied), or null if there are none.
     */
    public List<Price> getOriginalVirtualPrices() {
        return (mOriginalVirtualPrices == null) ? null : Collections.unmodifiableList(mOriginalVirtualPrices);
    }

    /**
     * Returns the current virtual price of this good for a specified currency.
     *
     * @param currencyCode the unique identifier of the currency
     * @return the virtual price for the specified currency
     */
    public Price getVirtualPrice(String currencyCode) {
        // Returns the first price whose currency code equals the argument exactly, with case
        // counting, or null when none matches or the list is null.
        if (mVirtualPrices != null) {
            for (Price price : mVirtualPrices) {
                if (price.getCurrencyCode().equals(currencyCode)) {
                    return price;
                }
            }
        }
        return null;
    }

    /**
     * Returns the original virtual price of this good for a specified currency.
     *
     * @param currencyCode the unique identifier of the currency
     * @return the virtual price for the specified currency
     */
    public Price getOriginalVirtualPrice(String currencyCode) {
        // Same lookup as getVirtualPrice, run over the prices before auto-change.
        if (mOriginalVirtualPrices != null) {
            for (Price price : mOriginalVirtualPrices) {
                if (price.getCurrencyCode().equals(currencyCode)) {
                    return price;
                }
            }
        }
        return null;
    }

    public boolean isFree() {
        return mFree;
    }

    public String getUpdatedAtAsString() {
        return mUpdatedAt;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * The stored string is parsed again on every call.
     */
    public Date getUpdatedAt() {
        return DateUtils.dateFromISO8601(mUpdatedAt);
    }

    /*
     * Allows sorting Items by name.
     */
    @Override
    public int compareTo(Item good) {
        // A null argument puts this item after it. Items equal by code compare as 0 whatever their
        // names, and otherwise the names decide.
        int comparison;

        if (good == null) {
            comparison = 1;
        } else if (good.equals(this)) {
            comparison = 0;
        } else if (getName() == null) {
            comparison = -1;
        } else if (good.getName() == null) {
            comparison = 1;
        } else {
            // A null name sorts first, unless the other item is equal by code.
            comparison = getName().compareTo(good.getName());
        }

        return comparison;
    }


    public Category getCategory() {
        return mCategory;
    }

    /**
     * Set from outside after construction; neither constructor nor toJsonObject touches it, and
     * setCampaign works the same way.
     */
    public void setCategory(Category mCategory) {
        this.mCategory = mCategory;
    }

    public Campaign getCampaign() {
        return mCampaign;
    }

    public void setCampaign(Campaign mCampaign) {
        this.mCampaign = mCampaign;
    }

    /**
     * Returns the signed amount of the first record whose code matches, or 0 when none does.
     * Currency and good records share one list with currency records first, so if a currency and a
     * good share a code, the currency amount is returned.
     */
    public long getAdjustmentAmount(String adjustmentCode) {
        long returnValue = 0;

        for (AccountAdjustmentRecord adjustment : mAdjustments) {
            if (adjustment.getCode().equals(adjustmentCode)) {
                returnValue = adjustment.getAmountPlusOrMinus();
                break;
            }
        }

        return returnValue;
    }


    /**
     * Two <code>Item</code> objects are equal when they are the same object or
     * their codes match, ignoring case.
     */
    @Override
    public boolean equals(Object comparingObject) {
        boolean isEqual = false;

        if (comparingObject != null && comparingObject instanceof Item) {
            if (this == comparingObject) {
                isEqual = true;
            } else {
                Item comparingGood = (Item) comparingObject;
                // Equality is the item code compared case-insensitively, so two items with codes
                // "abc" and "ABC" are equal. An item without a code equals only itself.
                isEqual = comparingGood.getCode() != null && comparingGood.getCode().equalsIgnoreCase(this.getCode());
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Built from the item code with seed 23 through HashCodeUtils.
        return HashCodeUtils.hash(23, this.getCode());
    }

    @Override
    public String toString() {
        // Fields are joined with no separator, for example "Name:GemCode:g1Description:Shiny".
        return "Name:" + mName + "Code:" + mCode + "Description:" + mDescription;
    }


    /**
     * Adjustments count as matching when both lists are null, or when both have the same size and
     * match position by position; the other fields are then compared with EqualsUtils. Stereotype,
     * original SKU, the free flag, update time, priority, category and campaign are not part of
     * this comparison.
     */
    public boolean isExactMatch(Item o) {
        if (this.mAdjustments != null || o.mAdjustments != null) {
            if (this.mAdjustments == null || o.mAdjustments == null ||
                    this.mAdjustments.size() != o.mAdjustments.size()) {
                return false;
            }

            for (int i = 0; i < this.mAdjustments.size(); i++) {
                // The comparison is by position, so the same records in a different order make the
                // items not match.
                if (!o.mAdjustments.get(i).isExactMatch(this.mAdjustments.get(i))) {
                    return false;
                }
            }
        }


        return EqualsUtils.areEqual(mSku, o.mSku)
                && EqualsUtils.areEqual(mPrice, o.mPrice)
                && EqualsUtils.areEqual(mOriginalPrice, o.mOriginalPrice)
                && EqualsUtils.areEqual(mLocalizedPrice, o.mLocalizedPrice)
                && EqualsUtils.areEqual(mOriginalLocalizedPrice, o.mOriginalLocalizedPrice)
                && EqualsUtils.areEqual(mCode, o.mCode)
                && EqualsUtils.areEqual(mName, o.mName)
                && EqualsUtils.areEqual(mDescription, o.mDescription)
                && EqualsUtils.areEqual(mVariantCode, o.mVariantCode)
                && EqualsUtils.areEqual(mVariantName, o.mVariantName)
                && EqualsUtils.areEqual(mVariantDescription, o.mVariantDescription)
                && EqualsUtils.areEqual(mVirtualPrices, o.mVirtualPrices)
                && EqualsUtils.areEqual(mOriginalVirtualPrices, o.mOriginalVirtualPrices)
                && EqualsUtils.areEqual(mRealPurchaseRequired, o.mRealPurchaseRequired)
                && EqualsUtils.areEqual(mRealPurchaseAvailable, o.mRealPurchaseAvailable)
                && EqualsUtils.areEqual(mVirtualPurchaseRequired, o.mVirtualPurchaseRequired)
                && EqualsUtils.areEqual(mVirtualPurchaseAvailable, o.mVirtualPurchaseAvailable)
                && EqualsUtils.areEqual(mTags, o.mTags)
                && EqualsUtils.areEqual(mCategoryCode, o.mCategoryCode)
                && EqualsUtils.areEqual(mCampaignCode, o.mCampaignCode)
                && EqualsUtils.areEqual(mXData, o.mXData);
    }

}
