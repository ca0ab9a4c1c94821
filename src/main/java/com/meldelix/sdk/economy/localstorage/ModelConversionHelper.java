/*
 * Converts the economy model objects to Android ContentValues rows for local storage, and builds
 * them back from Cursor rows. Each getContentValues overload writes one model's columns, and the
 * matching getX(Cursor) reads those columns back into a new model object. Nested values such as
 * prices, adjustment lists, tags and extra data are stored as JSON text. Private helpers handle
 * that JSON in pairs (jsonFromX and xFromJson), and most of them log failures and return null
 * rather than throw. Booleans are stored as 1 or 0, dates as ISO 8601 strings, and enums by
 * name(), which are passed back through toUppercaseWithUnderscores before lookup.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* package */class ModelConversionHelper implements LocalStorageConstants {

    /**
     * Tag for every EconomyLog error in this class, taken from the simple class name so it reads
     * "ModelConversionHelper".
     */
    private final static String LOG_TAG = ModelConversionHelper.class.getSimpleName();

    /**
     * Builds the category row. Extra data goes into meta_data as JSON text, or null when the
     * category has none, and getCategory reads it back through jsonObjectOrNull.
     */
    static ContentValues getContentValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("identifier", category.getCode());
        values.put("meta_data", category.getXData() != null ? category.getXData().toString() : null);
        values.put("name", category.getName());
        values.put("description", category.getDescription());
        return values;
    }

    /**
     * Campaign dates are written as the strings returned by the AsString getters. getCampaign
     * hands those strings back to the Campaign constructor unparsed, so both sides must agree on
     * that format.
     */
    static ContentValues getContentValues(Campaign campaign) {
        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getCode());
        values.put("meta_data", campaign.getXData() != null ? campaign.getXData().toString() : null);
        values.put("name", campaign.getName());
        values.put("description", campaign.getDescription());
        values.put("releasesAt", campaign.getReleasesAtAsString());
        values.put("expiresAt", campaign.getExpiresAtAsString());
        return values;
    }

    /**
     * Builds an item row. The category code comes from the caller rather than from the item.
     * Prices, price lists, adjustments and tags are stored as JSON text through the private
     * helpers, so any of those columns can be null when the value is null or fails to convert.
     */
    public static ContentValues getContentValues(Item item, String categoryCode) {
        ContentValues values = new ContentValues();

        values.put("sku", item.getSku());
        values.put("original_sku", item.getOriginalSku());
        // Calling toString on the stereotype means a null stereotype throws here instead of
        // storing null. getItem turns the text back with Item.Stereotype.fromString.
        values.put("stereotype", item.getStereotype().toString());
        values.put("real_price", jsonFromPrice(item.getPrice()));
        values.put("default_real_price", jsonFromPrice(item.getOriginalPrice()));
        values.put("localized_real_price", jsonFromPrice(item.getLocalizedPrice()));
        values.put("default_localized_real_price", jsonFromPrice(item.getOriginalLocalizedPrice()));
        values.put("code", item.getCode());
        values.put("name", item.getName());
        values.put("description", item.getDescription());
        // The four availability flags and free are stored as 1 or 0. getItem treats any non-zero
        // value as true.
        values.put("real_purchase_required", item.isRealPurchaseRequired() ? 1 : 0);
        values.put("real_purchase_available", item.isRealPurchaseAvailable() ? 1 : 0);
        values.put("virtual_purchase_required", item.isVirtualPurchaseRequired() ? 1 : 0);
        values.put("virtual_purchase_available", item.isVirtualPurchaseAvailable() ? 1 : 0);
        // A null tag set makes jsonFromTags throw inside its own try block, so the column is
        // stored as null.
        values.put("tags", jsonFromTags(item.getTags()));
        values.put("user_meta_data", item.getXData() != null ? item.getXData().toString() : null);
        values.put("adjustments", jsonFromAdjustmentsList(item.getAllAdjustments()));
        values.put("virtual_prices", jsonFromPriceList(item.getVirtualPrices()));
        values.put("default_virtual_prices", jsonFromPriceList(item.getOriginalVirtualPrices()));
        values.put("free", item.isFree() ? 1 : 0);
        values.put("updatedAt", item.getUpdatedAtAsString());
        values.put("priority", item.getPriority());
        // getItem does not read this column back. It takes the code from the Category object it is
        // given.
        values.put("category_code", categoryCode);
        values.put("campaign_code", item.getCampaignCode());
        values.put("variant_code", item.getVariantCode());
        values.put("variant_name", item.getVariantName());
        values.put("variant_description", item.getVariantDescription());

        return values;
    }

    /**
     * The goods row stores extra data under x_data rather than meta_data, and durable as 1 or 0.
     */
    public static ContentValues getContentValues(Good good) {
        ContentValues values = new ContentValues();
        values.put("code", good.getCode());
        values.put("name", good.getName());
        values.put("type", good.getType());
        values.put("x_data", good.getXData() != null ? good.getXData().toString() : null);
        values.put("durable", good.isDurable() ? 1 : 0);
        return values;
    }

    /**
     * The ordinal is supplied by the caller and is stored beside the code.
     * currencyAdjustmentsFromJsonArray also depends on currency positions, because it asks the
     * in-memory cache for a code by index.
     */
    public static ContentValues getContentValues(Currency currency, int ordinal) {
        ContentValues values = new ContentValues();
        values.put("ordinal", ordinal);
        values.put("identifier", currency.getCode());
        values.put("singular_name", currency.getNameSingular());
        values.put("plural_name", currency.getNamePlural());
        return values;
    }

    /**
     * The date is written as ISO 8601 text and the status as the enum name(). getTransactionRecord
     * reverses both, with DateUtils.dateFromISO8601 and Status.valueOf.
     */
    public static ContentValues getContentValues(TransactionRecord transactionRecord) {
        ContentValues values = new ContentValues();
        values.put("guid", transactionRecord.getTransactionIdentifier());
        values.put("date", DateUtils.dateToISO8601(transactionRecord.getDate()));
        values.put("status", transactionRecord.getStatus().name());
        values.put("reason", transactionRecord.getReason());
        values.put("checkpoint", transactionRecord.getCheckpoint());
        values.put("receiver_snid", transactionRecord.getReceiverSnid());
        values.put("receiver_zid", transactionRecord.getReceiverZid());
        values.put("transfer", transactionRecord.isTransfer() ? 1 : 0);
        values.put("economy_digest", transactionRecord.getEconomyDigest());
        return values;
    }

    /**
     * Writes the columns that every purchase shares, then adds the extra columns of whichever
     * subtype the object is. Columns for the other subtype are left out of the ContentValues.
     */
    public static ContentValues getContentValues(Purchase purchase) {
        ContentValues values = new ContentValues();

        values.put("transaction_guid", purchase.getTransactionIdentifier());
        values.put("item_sku", purchase.getItemSku());
        values.put("item_identifier", purchase.getItemCode());
        values.put("item_name", purchase.getItemName());
        values.put("item_descripiton", purchase.getItemDescription());
        values.put("quantity", purchase.getQuantity());
        values.put("timestamp", DateUtils.dateToISO8601(purchase.getTimestamp()));
        values.put("item_user_meta_data", purchase.getItemXData() != null ? purchase.getItemXData().toString() : null);
        values.put("is_restore", purchase.isRestore() ? 1 : 0);

        // Only real-money purchases fill item_real_price. getPurchase uses a non-null value in
        // that column as its sign that the row is a real-money purchase.
        if (purchase instanceof RealMoneyPurchase) {
            RealMoneyPurchase realMoneyPurchase = (RealMoneyPurchase) purchase;

            values.put("item_real_price", jsonFromPrice(realMoneyPurchase.getItemPrice()));
            values.put("item_localized_real_price", jsonFromPrice(realMoneyPurchase.getItemLocalizedPrice()));

            values.put("receipt_data", realMoneyPurchase.getReceiptData());
            values.put("receipt_signature", realMoneyPurchase.getReceiptSignature());
            values.put("developer_payload", realMoneyPurchase.getDeveloperPayload());
            values.put("notification_id", realMoneyPurchase.getNotificationId());
            values.put("purchase_state", realMoneyPurchase.getPurchaseState());
            values.put("receipt_user", realMoneyPurchase.getReceiptUser());
        }

        // A virtual purchase stores only its virtual price as extra data. Its item_real_price
        // column stays absent, so getPurchase reads the row back as virtual.
        if (purchase instanceof VirtualPurchase) {
            VirtualPurchase virtualPurchase = (VirtualPurchase) purchase;

            values.put("virtual_price", jsonFromPrice(virtualPurchase.getPrice()));
        }

        return values;
    }

    /**
     * The transaction guid ties this adjustment row to its transaction row. Only type, code and
     * amount are written, and getAdjustmentRecord rebuilds the record with the three-argument
     * constructor.
     */
    public static ContentValues getContentValues(AccountAdjustmentRecord adjustmentRecord, String transactionGuid) {
        ContentValues values = new ContentValues();
        values.put("transaction_guid", transactionGuid);
        values.put("type", adjustmentRecord.getType().name());
        values.put("identifier", adjustmentRecord.getCode());
        values.put("amount", adjustmentRecord.getAmount());
        return values;
    }

    /**
     * The two adjustment lists are stored as JSON arrays of JSON strings. A null list turns into a
     * null column, because jsonFromAdjustmentsList catches the failure.
     */
    public static ContentValues getContentValues(PlayerMessage playerMessage) {
        ContentValues values = new ContentValues();
        values.put("code", playerMessage.getCode());
        values.put("type", playerMessage.getType().name());
        values.put("date", DateUtils.dateToISO8601(playerMessage.getDate()));
        values.put("title", playerMessage.getTitle());
        values.put("message", playerMessage.getMessage());
        values.put("sender_zid", playerMessage.getSenderZid());
        values.put("sender_snid", playerMessage.getSenderSnid());
        values.put("acknowledged", playerMessage.isAcknowledged() ? 1 : 0);
        values.put("currency_adjustments", jsonFromAdjustmentsList(playerMessage.getCurrencyAdjustments()));
        values.put("good_adjustments", jsonFromAdjustmentsList(playerMessage.getGoodAdjustments()));
        return values;
    }

    /**
     * The cursor must already be positioned on a category row. getColumnIndex returns -1 for a
     * missing column, and reading index -1 fails.
     */
    public static Category getCategory(Cursor cursor) {
        final String code = cursor.getString(cursor.getColumnIndex("identifier"));
        final JSONObject xData = ModelConversionHelper.jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String description = cursor.getString(cursor.getColumnIndex("description"));
        return new Category(code, xData, name, description);
    }

    /**
     * releasesAt and expiresAt come back as the same strings that getContentValues(Campaign)
     * stored.
     */
    public static Campaign getCampaign(Cursor cursor) {
        final String code = cursor.getString(cursor.getColumnIndex("identifier"));
        final JSONObject xData = ModelConversionHelper.jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String description = cursor.getString(cursor.getColumnIndex("description"));
        final String releasesAt = cursor.getString(cursor.getColumnIndex("releasesAt"));
        final String expiresAt = cursor.getString(cursor.getColumnIndex("expiresAt"));

        return new Campaign(code, xData, name, description, releasesAt, expiresAt);
    }

    /**
     * The Category argument supplies the item's category code, and nothing else about the category
     * is used. A caller that passes null gets a NullPointerException when the Item is built.
     */
    public static Item getItem(Cursor cursor, Category category) {

        // Yields null when the column is null or is not a JSON array. A single element that cannot
        // be parsed becomes a null entry in the list.
        final List<AccountAdjustmentRecord> adjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("adjustments")));

        final String sku = cursor.getString(cursor.getColumnIndex("sku"));
        final String originalSku = cursor.getString(cursor.getColumnIndex("original_sku"));
        final Item.Stereotype stereotype = Item.Stereotype.fromString(cursor.getString(cursor.getColumnIndex("stereotype")));

        // Each price column decodes independently. A null or malformed column gives a null Price
        // without stopping the rest of the row.
        final Price realPrice = ModelConversionHelper.priceFromJson(cursor.getString(cursor.getColumnIndex("real_price")));
        final Price originalRealPrice = ModelConversionHelper.priceFromJson(cursor.getString(cursor.getColumnIndex("default_real_price")));
        final Price localizedRealPrice = ModelConversionHelper.priceFromJson(cursor.getString(cursor.getColumnIndex("localized_real_price")));
        final Price defaultLocalizedRealPrice = ModelConversionHelper.priceFromJson(cursor.getString(cursor.getColumnIndex("default_localized_real_price")));
        final String code = cursor.getString(cursor.getColumnIndex("code"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String description = cursor.getString(cursor.getColumnIndex("description"));
        // These lists are null when the column is null or unreadable. Elements that fail to parse
        // are dropped, so the list can come back shorter than it was written.
        List<Price> virtualPrices = ModelConversionHelper.priceListFromJson(cursor.getString(cursor.getColumnIndex("virtual_prices")));
        List<Price> defaultVirtualPrices = ModelConversionHelper.priceListFromJson(cursor.getString(cursor.getColumnIndex("default_virtual_prices")));
        // Any non-zero integer counts as true, which matches the 1 or 0 written by
        // getContentValues(Item).
        final boolean isRealPurchaseRequired = cursor.getInt(cursor.getColumnIndex("real_purchase_required")) != 0;
        final boolean isRealPurchaseAvailable = cursor.getInt(cursor.getColumnIndex("real_purchase_available")) != 0;
        final boolean isVirtualPurchaseRequired = cursor.getInt(cursor.getColumnIndex("virtual_purchase_required")) != 0;
        final boolean isVirtualPurcahseAvailable = cursor.getInt(cursor.getColumnIndex("virtual_purchase_available")) != 0;
        // Decodes into a HashSet, so tag order is not kept and duplicate tags collapse into one.
        final Set<String> tags = ModelConversionHelper.tagsFromJson(cursor.getString(cursor.getColumnIndex("tags")));
        final JSONObject data = ModelConversionHelper.jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("user_meta_data")));
        final boolean isFree = cursor.getInt(cursor.getColumnIndex("free")) != 0;
        final String updatedAt = cursor.getString(cursor.getColumnIndex("updatedAt"));
        final int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String campaignCode = cursor.getString(cursor.getColumnIndex("campaign_code"));
        final String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
        final String variantName = cursor.getString(cursor.getColumnIndex("variant_name"));
        final String variantDescription = cursor.getString(cursor.getColumnIndex("variant_description"));

        // The argument order must match the Item constructor exactly. The category code is slotted
        // in between the purchase flags and the campaign code.
        return new Item(adjustments, sku, originalSku, stereotype, realPrice,
                originalRealPrice, localizedRealPrice, defaultLocalizedRealPrice, code, name, description, virtualPrices, defaultVirtualPrices,
                isRealPurchaseRequired, isRealPurchaseAvailable, isVirtualPurchaseRequired, isVirtualPurcahseAvailable, category.getCode(),
                campaignCode, variantCode, variantName, variantDescription, tags, data, isFree, updatedAt, priority);
    }

    /**
     * The Good constructor takes its arguments as code, name, data, durable, type, which is not
     * the order the columns are read in.
     */
    public static Good getGood(Cursor cursor) {
        final String code = cursor.getString(cursor.getColumnIndex("code"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final boolean durable = cursor.getInt(cursor.getColumnIndex("durable")) != 0;
        final String data = cursor.getString(cursor.getColumnIndex("x_data"));
        final JSONObject jsonData = jsonObjectOrNull(data);
        return new Good(code, name, jsonData, durable, type);
    }

    public static Currency getCurrency(Cursor cursor) {
        final String code = cursor.getString(cursor.getColumnIndex("identifier"));
        final String nameSingular = cursor.getString(cursor.getColumnIndex("singular_name"));
        final String namePlural = cursor.getString(cursor.getColumnIndex("plural_name"));
        return new Currency(code, nameSingular, namePlural);
    }

    /**
     * receiver_snid is read as an int and receiver_zid as a long, matching the accessor widths
     * used when the row was written.
     */
    public static TransactionRecord getTransactionRecord(Cursor cursor) {
        final String guid = cursor.getString(cursor.getColumnIndex("guid"));
        final Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));
        // Status is stored by name(), so it is already upper case with underscores and passes
        // through the conversion unchanged. For example, "PENDING" stays "PENDING". A camelCase
        // value such as "inProgress" would become "IN_PROGRESS" before valueOf, and an unknown
        // value throws IllegalArgumentException.
        final TransactionRecord.Status status = TransactionRecord.Status.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("status"))));
        final String reason = cursor.getString(cursor.getColumnIndex("reason"));
        final String checkpoint = cursor.getString(cursor.getColumnIndex("checkpoint"));
        final int receiverSnid = cursor.getInt(cursor.getColumnIndex("receiver_snid"));
        final long receiverZid = cursor.getLong(cursor.getColumnIndex("receiver_zid"));
        final boolean transfer = cursor.getInt(cursor.getColumnIndex("transfer")) != 0;
        final String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));

        // The fourth constructor argument is always null on this read path, because no column for
        // it is stored.
        return new TransactionRecord(guid, date, status, null, reason, checkpoint, receiverSnid, receiverZid, transfer, economyDigest);
    }

    /**
     * Builds either a RealMoneyPurchase or a VirtualPurchase. The choice depends only on whether
     * item_real_price is null, and no separate type column is consulted.
     */
    public static Purchase getPurchase(Cursor cursor) {

        final String itemSku = cursor.getString(cursor.getColumnIndex("item_sku"));
        final String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
        final String itemCode = cursor.getString(cursor.getColumnIndex("item_identifier"));
        final String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
        final String itemDescription = cursor.getString(cursor.getColumnIndex("item_descripiton"));
        final int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        final Date timestamp = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("timestamp")));
        final String transactionIdentifier = cursor.getString(cursor.getColumnIndex("transaction_guid"));
        final JSONObject data = ModelConversionHelper.jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("item_user_meta_data")));
        final boolean isRestore = cursor.getInt(cursor.getColumnIndex("is_restore")) != 0;

        // This null check is the discriminator between the two purchase types. A row whose real
        // price was stored as null is read back as a VirtualPurchase.
        final String itemRealPriceString = cursor.getString(cursor.getColumnIndex("item_real_price"));
        final Purchase purchase;
        if (itemRealPriceString != null) {
            //real purchase
            final Price itemRealPrice = priceFromJson(itemRealPriceString);
            final Price itemLocalizedRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("item_localized_real_price")));
            final String receiptData = cursor.getString(cursor.getColumnIndex("receipt_data"));
            final String receiptSignature = cursor.getString(cursor.getColumnIndex("receipt_signature"));
            final String developerPayload = cursor.getString(cursor.getColumnIndex("developer_payload"));
            final String notificationId = cursor.getString(cursor.getColumnIndex("notification_id"));
            // The stored purchase state is normalised to upper case with underscores. For example,
            // "purchased" becomes "PURCHASED" and "someState" becomes "SOME_STATE".
            final String purchaseState = toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("purchase_state")));
            final String receiptUser = cursor.getString(cursor.getColumnIndex("receipt_user"));

            purchase = new RealMoneyPurchase(itemCode, variantCode, itemName, itemDescription, quantity,
                    timestamp, transactionIdentifier, data, isRestore, itemSku, itemRealPrice, itemLocalizedRealPrice,
                    receiptData, receiptSignature, developerPayload, notificationId, purchaseState, receiptUser);
        } else {
            //virtual purchase
            Price virtualPrice = null;
            // A virtual purchase can have no price, and then null is passed to the constructor. An
            // unparsable price also ends as null, because priceFromJson logs the error and returns
            // null.
            final String virtualPriceString = cursor.getString(cursor.getColumnIndex("virtual_price"));
            if (virtualPriceString != null) {
                virtualPrice = priceFromJson(virtualPriceString);
            }
            purchase = new VirtualPurchase(itemSku, itemCode, variantCode, itemName, itemDescription, quantity,
                    timestamp, transactionIdentifier, data, isRestore, virtualPrice);
        }

        return purchase;
    }

    /**
     * Reads one adjustment row written by getContentValues(AccountAdjustmentRecord, String). The
     * type is converted back from its name(), and a null type column throws NullPointerException.
     */
    public static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        final AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("type"))));
        final String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        final long amount = cursor.getLong(cursor.getColumnIndex("amount"));
        return new AccountAdjustmentRecord(type, identifier, amount);
    }

    /**
     * The message type is passed to valueOf without conversion, so the stored text must equal an
     * enum name() exactly. Any other value throws IllegalArgumentException.
     */
    public static PlayerMessage getPlayerMessage(Cursor cursor) throws JSONException {
        final String code = cursor.getString(cursor.getColumnIndex("code"));
        final PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.valueOf(cursor.getString(cursor.getColumnIndex("type")));

        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));

        final boolean isAcknowledged = cursor.getInt(cursor.getColumnIndex("acknowledged")) != 0;
        final int senderSnid = cursor.getInt(cursor.getColumnIndex("sender_snid"));
        final long senderZid = cursor.getLong(cursor.getColumnIndex("sender_zid"));

        // Either list can be null if its column is null or fails to parse. Unparsable elements
        // stay in the list as null entries.
        final List<AccountAdjustmentRecord> currencyAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("currency_adjustments")));
        final List<AccountAdjustmentRecord> goodAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("good_adjustments")));

        PlayerMessage playerMessage = new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, isAcknowledged);
        return playerMessage;
    }

    /**
     * Each array element is an amount, and its position selects the currency through the in-memory
     * cache. For example, [5, 0, 20] yields three GRANT_CURRENCY records: 5, 0 and 20 for the
     * currencies at indexes 0, 1 and 2. Zero amounts are kept.
     */
    public static List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // getLong throws JSONException for an element that is not numeric. That exception
            // leaves the method, so no partial list is returned.
            AccountAdjustmentRecord record = new AccountAdjustmentRecord(
                    AccountAdjustmentRecord.Type.GRANT_CURRENCY,
                    LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i),
                    json.getLong(i));
            adjustments.add(record);
        }

        return adjustments;
    }

    /**
     * Each array element is an object that maps good codes to amounts, and every key becomes its
     * own GRANT_GOOD record. For example, [{"sword":2}] yields one record with code "sword" and
     * amount 2. Keys within one object follow the JSONObject's iteration order.
     */
    public static List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray json) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject adjustment = json.getJSONObject(i);
            // keys() returns a raw Iterator, so each key is cast to String. Keys are always
            // strings in org.json objects.
            Iterator<?> keys = adjustment.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                long price = adjustment.getLong(key);
                AccountAdjustmentRecord record = new AccountAdjustmentRecord(
                        AccountAdjustmentRecord.Type.GRANT_GOOD,
                        key,
                        price);

                adjustments.add(record);
            }
        }

        return adjustments;
    }

    /**
     * A null input returns null without logging. Malformed JSON is logged and also returns null,
     * so callers cannot tell the two cases apart.
     */
    private static JSONObject jsonObjectOrNull(String string) {
        JSONObject json = null;
        if (string != null) {
            try {
                json = new JSONObject(string);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse json", e);
            }
        }
        return json;
    }

    /**
     * Takes Object because list elements arrive either as JSONObject or as the JSON strings that
     * jsonFromPriceList writes. Any other type fails the String cast, is logged, and gives null.
     */
    private static Price priceFromJson(Object json) {
        try {
            if (json != null) {
                JSONObject jsonObject;

                if (json instanceof JSONObject) {
                    jsonObject = (JSONObject) json;
                } else {
                    jsonObject = new JSONObject((String) json);
                }

                // All three keys are required. A missing key throws JSONException, which the catch
                // turns into a logged null.
                String currencyCode = jsonObject.getString("currencyIdentifier");
                double priceAsDouble = jsonObject.getDouble("price");
                boolean isRealMoney = jsonObject.getBoolean("isRealMoney");

                return new Price(priceAsDouble, currencyCode, isRealMoney);
            }
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Price from json: " + json, e);
        }
        return null;
    }

    /**
     * Writes one price as JSON text and returns null for a null price or a failed conversion.
     */
    private static String jsonFromPrice(Price price) {
        String json = null;
        if (price != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("currencyIdentifier", price.getCurrencyCode());
                // displayPrice is written, but priceFromJson never reads it back. Only the code,
                // the numeric price and the real-money flag survive a round trip.
                jsonObject.put("displayPrice", price.getPriceDisplayString());
                jsonObject.put("price", price.getPriceAsDouble());
                jsonObject.put("isRealMoney", price.isRealMoney());

                json = jsonObject.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert Price to json: " + price, e);
            }
        }
        return json;
    }

    /**
     * Returns null for a null string or an array that fails to parse. Elements that decode to null
     * are skipped rather than kept.
     */
    private static List<Price> priceListFromJson(String jsonString) {
        if (jsonString != null) {

            try {
                List<Price> priceList = new ArrayList<Price>();
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {

                    // jsonArray.get returns whatever the element holds. The writer stores strings,
                    // so priceFromJson usually takes its String branch.
                    Price price = priceFromJson(jsonArray.get(i));
                    if (price != null) {
                        priceList.add(price);
                    }
                }

                return priceList;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse Price list from json: " + jsonString, e);
            }

        }

        return null;
    }

    /**
     * Each element goes in as a JSON string, not a nested object, so the text is encoded twice, as
     * in ["{\"currencyIdentifier\":...}"]. The readers accept that because they parse String
     * elements themselves.
     */
    private static String jsonFromPriceList(List<Price> priceList) {
        if (priceList != null) {

            try {
                JSONArray jsonArray = new JSONArray();

                for (Price price : priceList) {
                    jsonArray.put(jsonFromPrice(price));
                }

                return jsonArray.toString();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert Price list to json: " + priceList, e);
            }

        }

        return null;
    }

    /**
     * Unlike priceFromJson, this method has no null check. A null input fails inside the try, is
     * logged, and returns null.
     */
    private static AccountAdjustmentRecord adjustmentFromJson(Object json) {
        try {
            JSONObject jsonObject;

            if (json instanceof JSONObject) {
                jsonObject = (JSONObject) json;
            } else {
                jsonObject = new JSONObject((String) json);
            }

            // The type goes through the same camelCase conversion, so both "GRANT_GOOD" and
            // "grantGood" map to GRANT_GOOD.
            AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(jsonObject.getString("type")));
            String identifier = jsonObject.getString("identifier");
            long amount = jsonObject.getLong("amount");
            // optLong returns 0 when duration is absent, so older entries without that key load
            // with a duration of 0.
            long duration = jsonObject.optLong("duration");

            return new AccountAdjustmentRecord(type, identifier, amount, duration);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord from json: " + json, e);
        }
        return null;
    }

    /**
     * Writes type by name() together with identifier, amount and duration. adjustmentFromJson
     * reads back exactly these four keys.
     */
    private static String jsonFromAdjustment(AccountAdjustmentRecord adjustmentRecord) {
        String json = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", adjustmentRecord.getType().name());
            jsonObject.put("identifier", adjustmentRecord.getCode());
            jsonObject.put("amount", adjustmentRecord.getAmount());
            jsonObject.put("duration", adjustmentRecord.getDuration());

            json = jsonObject.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord to json: " + adjustmentRecord, e);
        }
        return json;
    }

    /**
     * A failed element is appended as a null entry instead of being skipped, so the list length
     * matches the stored array. A null or malformed string gives a logged null for the whole list.
     */
    private static List<AccountAdjustmentRecord> adjustmentListFromJson(String jsonString) {
        try {
            List<AccountAdjustmentRecord> adjustmentList = new ArrayList<AccountAdjustmentRecord>();
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                adjustmentList.add(adjustmentFromJson(jsonArray.get(i)));
            }

            return adjustmentList;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord list from json: " + jsonString, e);

        }

        return null;
    }

    /**
     * A null list makes the for loop throw inside the try block, so the result is a logged null
     * rather than an exception.
     */
    private static String jsonFromAdjustmentsList(List<AccountAdjustmentRecord> adjustmentList) {
        String json = null;
        try {
            JSONArray jsonArray = new JSONArray();

            for (AccountAdjustmentRecord adjustmentRecord : adjustmentList) {
                jsonArray.put(jsonFromAdjustment(adjustmentRecord));
            }

            json = jsonArray.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord list to json: " + adjustmentList, e);
        }

        return json;
    }

    /**
     * A HashSet removes duplicate tags and does not keep their order. A null or malformed string
     * is logged and gives null.
     */
    private static Set<String> tagsFromJson(String jsonString) {
        try {
            Set<String> tags = new HashSet<String>();
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                tags.add(jsonArray.getString(i));
            }

            return tags;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse tags from json: " + jsonString, e);
        }

        return null;
    }

    /**
     * A null tag set makes the loop throw inside the try block. That failure is logged and the
     * column value becomes null.
     */
    private static String jsonFromTags(Set<String> tags) {
        String json = null;
        try {
            JSONArray jsonArray = new JSONArray();

            for (String tag : tags) {
                jsonArray.put(tag);
            }

            json = jsonArray.toString();
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert tags to json: " + tags, e);
        }

        return json;
    }

    // Turns camelCase into CAMEL_CASE for enum lookups.
    private static String toUppercaseWithUnderscores(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            // An underscore goes only where an upper-case letter follows a lower-case one. For
            // example, "grantCurrency" becomes "GRANT_CURRENCY", while names that are already
            // upper case, like "GRANT_CURRENCY", pass through unchanged. A null input throws
            // NullPointerException.
            if (i > 0 && Character.isUpperCase(s.charAt(i)) && Character.isLowerCase(s.charAt(i - 1))) {
                result.append('_');
            }
            result.append(Character.toUpperCase(s.charAt(i)));
        }
        return result.toString();
    }
}
