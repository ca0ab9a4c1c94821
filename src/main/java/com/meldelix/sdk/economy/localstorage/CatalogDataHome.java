/*
 * Keeps a local SQLite copy of the catalog in three tables, campaigns, categories and items, and
 * rebuilds Catalog objects from them. setCatalog reads the stored catalog with getCatalog, indexes
 * its entries by code, then walks the incoming catalog to insert new entries, update changed ones
 * and delete stored ones no longer present, all in one transaction. getCatalog rebuilds categories
 * and campaigns and links each item to its category and to campaigns with a matching code. The
 * inherited mDatabase must be opened with openDatabase before either method runs, and the nested
 * helper creates and upgrades the schema.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CatalogDataHome extends DataHome implements LocalStorageConstants{

    private static final String LOG_TAG = CatalogDataHome.class.getSimpleName();

    /**
     * Only creates the helper; mDatabase stays null until openDatabase is called, and every query
     * here needs it.
     */
    public CatalogDataHome(Context context) {
        mDatabaseHelper = new CatalogDbHelper(context);
    }

    /**
     * Returns true when the stored catalog now matches the argument, false when any step threw, in
     * which case the transaction is not marked successful and all changes of this call are rolled
     * back.
     */
    public boolean setCatalog(Catalog catalog) {
        mDatabase.beginTransaction();

        try {

            // Read inside the transaction so the diff below works on the rows as they stand at its
            // start.
            Catalog currentCatalog = getCatalog();

            // Catalog campaigns

            Map<String, Campaign> currentCampaignMap = new HashMap<>();
            Map<String, Category> currentCategoryMap = new HashMap<>();
            Map<String, Item> currentItemMap = new HashMap<>();

            // Keyed by code: entries left in a map after the walk below are the stored ones absent
            // from the new catalog. If two stored rows share a code, the later one wins.
            for(Campaign currentCampaign : currentCatalog.getCampaigns()) {
                currentCampaignMap.put(currentCampaign.getCode(), currentCampaign);
            }

            // The catalog can be null
            if(catalog != null) {
                for (Campaign currentCampaign : catalog.getCampaigns()) {
                    if (currentCampaignMap.containsKey(currentCampaign.getCode())) {
                        // Update
                        if (!currentCampaign.isExactMatch(currentCampaignMap.get(currentCampaign.getCode()))) {
                            updateCampaign(currentCampaign);
                        }
                        // Removed whether or not it changed, so a matched campaign is not deleted
                        // below.
                        currentCampaignMap.remove(currentCampaign.getCode());
                    } else {
                        insertCampaign(currentCampaign);
                    }
                }
            }

            // Campaigns are settled here, before categories and items are looked at.
            for(String code : currentCampaignMap.keySet()) {
                deleteCampaign(code);
            }

            for(Category currentCategory : currentCatalog.getCategories()) {
                currentCategoryMap.put(currentCategory.getCode(), currentCategory);
            }

            for(Item currentItem : currentCatalog.getItems()) {
                currentItemMap.put(currentItem.getCode(), currentItem);
            }


            // The catalog can be null
            if(catalog != null) {
                // Categories
                for (Category currentCategory : catalog.getCategories()) {
                    if (currentCategoryMap.containsKey(currentCategory.getCode())) {
                        // Update
                        if (!currentCategory.isExactMatch(currentCategoryMap.get(currentCategory.getCode()))) {
                            updateCategory(currentCategory);
                        }
                        currentCategoryMap.remove(currentCategory.getCode());
                    } else {
                        insertCategory(currentCategory);
                    }

                    // Items

                    for (Item currentItem : currentCategory.getItems()) {

                        if (currentItemMap.containsKey(currentItem.getCode())) {
                            // Update
                            if (!currentItem.isExactMatch(currentItemMap.get(currentItem.getCode()))) {
                                // Passing the category code also moves an existing item to a new
                                // category. Example: stored items A and B, new catalog with a
                                // changed B and a new C under category K: B is updated, C is
                                // inserted with category_code K, and A is deleted below.
                                updateItem(currentItem, currentCategory.getCode());
                            }
                            currentItemMap.remove(currentItem.getCode());
                        } else {
                            insertItem(currentItem, currentCategory.getCode());
                        }
                    }
                }
            }

            for(String code : currentCategoryMap.keySet()) {
                deleteCategory(code);
            }

            for(String code : currentItemMap.keySet()) {
                deleteItem(code);
            }

            // Reached only when no step threw; endTransaction in the finally block then commits,
            // otherwise it rolls back.
            mDatabase.setTransactionSuccessful();
            return true;
        }
        catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not set catalog in local database", e);
            return false;
        }
        finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Builds a fresh Catalog from all three tables. Campaigns are loaded first so each item can be
     * attached to them as it is read.
     */
    public Catalog getCatalog() {

        List<Category> categories = new ArrayList<>();
        List<Campaign> campaigns = new ArrayList<>();
        List<Item> items = new ArrayList<>();

        Cursor campaignCursor = mDatabase.query("catalog_campaigns", null, null, null, null, null, null);
        Cursor categoryCursor = mDatabase.query("catalog_categories", null, null, null, null, null, null);
        Cursor itemCursor = null;

        try {

            while (campaignCursor.moveToNext()) {
                Campaign campaign = ModelConversionHelper.getCampaign(campaignCursor);
                campaigns.add(campaign);
            }

            final String itemSelection = "category_code = ?";

            while (categoryCursor.moveToNext()) {
                Category category = ModelConversionHelper.getCategory(categoryCursor);

                // Only one item cursor is open at a time; the previous category's cursor is closed
                // before the next query replaces it.
                if (itemCursor != null)
                    itemCursor.close();

                // Items are found only through their category_code, so an item row whose
                // category_code matches no stored category is not returned.
                itemCursor = mDatabase.query("catalog_items", null, itemSelection, new String[]{ category.getCode() }, null, null, null);

                while (itemCursor.moveToNext()) {
                    Item item = ModelConversionHelper.getItem(itemCursor, category);
                    items.add(item);
                    category.addItem(item);

                    // Inefficient, but simple
                    for(Campaign campaign : campaigns) {
                        if(campaign.getCode().equals(item.getCampaignCode())) {
                            campaign.addItem(item);
                        }
                    }
                }

                categories.add(category);

            }
        }
        finally {
            // All cursors are closed even when conversion throws; the item cursor may still be
            // null if no category row exists.
            if(itemCursor != null)
                itemCursor.close();
            categoryCursor.close();
            campaignCursor.close();
        }

        // The items list holds every item that was linked to a category, in category order.
        return new Catalog(categories, campaigns, items);
    }

    private void insertCategory(Category currentCategory) {
        ContentValues values = ModelConversionHelper.getContentValues(currentCategory);
        mDatabase.insert("catalog_categories", null, values);
    }

    private void insertCampaign(Campaign currentCampaign) {
        ContentValues values = ModelConversionHelper.getContentValues(currentCampaign);
        mDatabase.insert("catalog_campaigns", null, values);
    }

    private void insertItem(Item currentItem, String categoryIdentifier) {
        ContentValues values = ModelConversionHelper.getContentValues(currentItem, categoryIdentifier);
        mDatabase.insert("catalog_items", null, values);
    }

    /**
     * Categories and campaigns are matched on the identifier column, items on code; every row with
     * that value is updated.
     */
    private void updateCategory(Category currentCategory) {
        ContentValues values = ModelConversionHelper.getContentValues(currentCategory);
        final String whereClause = "identifier = ?";
        final String[] whereArs = { currentCategory.getCode() };
        mDatabase.update("catalog_categories", values, whereClause, whereArs);
    }

    private void updateCampaign(Campaign currentCampaign) {
        ContentValues values = ModelConversionHelper.getContentValues(currentCampaign);
        final String whereClause = "identifier = ?";
        final String[] whereArs = { currentCampaign.getCode() };
        mDatabase.update("catalog_campaigns", values, whereClause, whereArs);
    }

    private void updateItem(Item currentItem, String categoryIdentifier) {
        ContentValues values = ModelConversionHelper.getContentValues(currentItem, categoryIdentifier);
        final String whereClause = "code = ?";
        final String[] whereArs = { currentItem.getCode() };
        mDatabase.update("catalog_items", values, whereClause, whereArs);
    }

    /**
     * Deletes every row with the given identifier, so duplicate rows for one code all go.
     */
    private void deleteCategory(String categoryCode) {
        final String whereClause = "identifier = ?";
        final String[] whereArgs = { categoryCode };
        mDatabase.delete("catalog_categories", whereClause, whereArgs);
    }

    private void deleteCampaign(String campaignCode) {
        final String whereClause = "identifier = ?";
        final String[] whereArgs = { campaignCode };
        mDatabase.delete("catalog_campaigns", whereClause, whereArgs);
    }

    private void deleteItem(String code) {
        final String whereClause = "code = ?";
        final String[] whereArgs = { code };
        mDatabase.delete("catalog_items", whereClause, whereArgs);
    }

    /**
     * Base schema only; later columns are added by the exec methods below, both for new and
     * upgraded databases.
     */
    private static String getCreateCategoriesTableStatement() {
        return  "CREATE TABLE " + "catalog_categories" + "(" +
                "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "identifier" + " TEXT, " +
                "meta_data" + " TEXT, " +
                "name" + " TEXT, " +
                "description" + " TEXT" +
                ")";
    }

    private static String getCreateCampaignsTableStatement() {
        return  "CREATE TABLE " + "catalog_campaigns" + "(" +
                "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "identifier" + " TEXT, " +
                "meta_data" + " TEXT, " +
                "name" + " TEXT, " +
                "description" + " TEXT, " +
                "releasesAt" + " TEXT, " +
                "expiresAt" + " TEXT" +
                ")";
    }

    /**
     * Items keep category_code and campaign_code as plain text that getCatalog matches against
     * category and campaign codes; no foreign keys are declared.
     */
    private static String getCreateItemsTableStatement() {

        return  "CREATE TABLE " + "catalog_items" + "(" +
                "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + // INTEGER
                "sku" + " TEXT, " + // TEXT
                "real_price" + " TEXT, " + // TEXT
                "default_real_price" + " TEXT, " + // TEXT
                "localized_real_price" + " TEXT, " + // TEXT
                "default_localized_real_price" + " TEXT, " + // TEXT
                "code" + " TEXT, " + // TEXT
                "name" + " TEXT, " + // TEXT
                "description" + " TEXT, " + // TEXT
                "real_purchase_required" + " INTEGER, " + // INTEGER
                "real_purchase_available" + " INTEGER, " + // INTEGER
                "virtual_purchase_required" + " INTEGER, " + // INTEGER
                "virtual_purchase_available" + " INTEGER, " + // INTEGER
                "category_code" + " TEXT, " + // TEXT
                "campaign_code" + " TEXT, " + // TEXT
                "tags" + " TEXT, " + // TEXT
                "user_meta_data" + " TEXT, " + // TEXT
                "adjustments" + " TEXT, " + // TEXT
                "virtual_prices" + " TEXT, " + // TEXT
                "default_virtual_prices" + " TEXT, " + // TEXT
                "free" + " INTEGER, " + // INTEGER
                "priority" + " INTEGER, " + // INTEGER
                "updatedAt" + " TEXT" + // Date (as SQLite TEXT datatype)
                ")";
    }


    /**
     * Adds the stereotype column; run at creation and when upgrading from a version below 5.
     * Running it twice on one table fails, since the column already exists.
     */
    private static void execAlterItemsTableStatement14(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "stereotype" + " TEXT");
    }

    /**
     * Adds variant_code and original_sku; run at creation and when upgrading from a version below
     * 6.
     */
    private static void execAlterItemsTableStatement16(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_code" + " TEXT");
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "original_sku" + " TEXT");
    }

    /**
     * Adds variant_name and variant_description; run at creation and when upgrading from a version
     * below 9.
     */
    private static void execAlterItemsTableStatement18(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_name" + " TEXT");
        db.execSQL("ALTER TABLE " + "catalog_items" + " ADD COLUMN " + "variant_description" + " TEXT");
    }

    private static class CatalogDbHelper extends SQLiteOpenHelper {

        public CatalogDbHelper(Context context) {
            // Schema version 9 of catalog.db; raising it makes onUpgrade run with the stored
            // version as oldVersion.
            super(context, "catalog.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Base tables then every column addition, so a new database ends with the same columns
            // as a fully upgraded one.
            db.execSQL(getCreateCategoriesTableStatement());
            db.execSQL(getCreateCampaignsTableStatement());
            db.execSQL(getCreateItemsTableStatement());

            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if(oldVersion < 4) {
                // Dropping rather than altering discards all cached catalog rows from before
                // version 4.
                dropTable(db, "catalog_categories");
                dropTable(db, "catalog_campaigns");
                dropTable(db, "catalog_items");
                db.execSQL(getCreateCampaignsTableStatement());
                db.execSQL(getCreateCategoriesTableStatement());
                db.execSQL(getCreateItemsTableStatement());
            }

            if(oldVersion < 5)
                execAlterItemsTableStatement14(db);

            if(oldVersion < 6)
                execAlterItemsTableStatement16(db);

            if(oldVersion < 9)
                execAlterItemsTableStatement18(db);

        }

        public void alterTablesOnCreation(SQLiteDatabase db) {
            execAlterItemsTableStatement14(db);
            execAlterItemsTableStatement16(db);
            execAlterItemsTableStatement18(db);
        }
    }
}
