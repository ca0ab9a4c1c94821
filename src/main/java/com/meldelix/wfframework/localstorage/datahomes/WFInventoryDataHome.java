/*
 * Keeps a flat inventory of key and count pairs in the "inventory" table, mirrored by a map from
 * key to item that is created lazily. replaceInventory rebuilds the map and then rewrites the
 * whole table through performTransaction. find fills the map from the database on its first call
 * and afterwards answers from the map. getInventoryItemByItemKey reads only the map, so it returns
 * null until find or replaceInventory has run. Every access after the map's creation synchronizes
 * on the map itself.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFInventoryDataHome extends WFDatabaseDataHome<WFInventoryItem>
{
    /**
     * Null until first filled. Keys are inventory keys, so if a list has duplicate keys, the last
     * item wins.
     */
    private Map<String, WFInventoryItem>    mInventoryItemCache;

    @Override
    public void createTable()
    {
        getDbManager().createTable(getTableName());
        getDbManager().addColumn("inventory_key", getTableName(), 5, true);
        getDbManager().addColumn("count", getTableName(), 7, false);
    }

    @Override
    protected WFInventoryItem loadFromCursor(Cursor cursor)
    {
        // pk is the local primary key. it helps us identify objects before we get a server id.
        int pk = getInt(cursor, "pk");

        String key = getString(cursor, "inventory_key");
        int count = getInt(cursor, "count");

        WFInventoryItem invItem = new WFInventoryItem(pk, key, count);
        return invItem;
    }

    @Override
    protected ContentValues getContentValues(WFInventoryItem object)
    {
        ContentValues cv = new ContentValues();
        cv.put("inventory_key", object.getKey());
        cv.put("count", object.getCount());

        return cv;
    }

    @Override
    protected String getTableName()
    {
        return "inventory";
    }

    @Override
    protected String[] getColumns()
    {
        return WFLocalStorageConstants.COLUMNS_INVENTORY_ALL;
    }

    @Override
    protected String getServerKeyColumnName()
    {
        return null;
    }

    /**
     * A null list does nothing, not even clearing the cache. Otherwise the map is refilled before
     * the transaction that deletes all rows and inserts the new ones.
     */
    public void replaceInventory(final List<WFInventoryItem> inventory)
    {
        if (inventory != null)
        {
            if (mInventoryItemCache == null)
            {
                mInventoryItemCache = new HashMap<String, WFInventoryItem>();
            }
            else
            {
                synchronized (mInventoryItemCache)
                {
                    mInventoryItemCache.clear();
                }
            }

            synchronized (mInventoryItemCache)
            {
                for (WFInventoryItem invItem : inventory)
                {
                    mInventoryItemCache.put(invItem.getKey(), invItem);
                }
            }

            Runnable transactionRunnable = new Runnable() {
                @Override
                public void run() {
                deleteAll();

                // create copy to break any references to the external inventory
                List<WFInventoryItem> copyInventory = new ArrayList<WFInventoryItem>(inventory.size());
                for (WFInventoryItem i : inventory)
                {
                    // Built from key and count alone, so the pk of each given item is not carried
                    // into the new row.
                    WFInventoryItem invItem = new WFInventoryItem(i.getKey(), i.getCount());
                    copyInventory.add(invItem);
                }

                for (WFInventoryItem invItem : copyInventory)
                {
                    create(invItem);
                }
                }
            };

            WFFramework.getLocalStorage().performTransaction(transactionRunnable);
        }
    }

    public WFInventoryItem getInventoryItemByItemKey(String inventoryItemKey)
    {
        WFInventoryItem invItem = null;

        // The cache is created lazily, so it may not exist yet.
        if (mInventoryItemCache == null)
        {
            return null;
        }

        synchronized (mInventoryItemCache)
        {
            if (mInventoryItemCache.containsKey(inventoryItemKey))
            {
                invItem = mInventoryItemCache.get(inventoryItemKey);
            }
        }

        return invItem;
    }

    @Override
    public void upgradeTable(int from, int to)
    {
        super.upgradeTable(from, to);

        if (from < 110)
        {
            createTable();
        }

        // Reads through the base class's find, leaving the cache as it is.
        super.find();
    }

    /**
     * The first call loads the rows and passes them to replaceInventory, which fills the cache and
     * rewrites the table with those same items. Later calls return a new list of the cached values
     * in HashMap order, not table order. If the base find returns null, the map stays empty and
     * later calls return an empty list.
     */
    @Override
    public List<WFInventoryItem> find()
    {
        List<WFInventoryItem> result = null;
        if (mInventoryItemCache == null)
        {
            mInventoryItemCache = new HashMap<String, WFInventoryItem>();
            result = super.find();
            replaceInventory(result);
        }
        else
        {
            synchronized (mInventoryItemCache)
            {
                result = new ArrayList<WFInventoryItem>(mInventoryItemCache.values());
            }
        }

        return result;
    }
}
