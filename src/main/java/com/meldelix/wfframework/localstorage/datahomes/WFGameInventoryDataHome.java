/*
 * Stores inventory items per game in the "game_inventory" table, with an in-memory cache from game
 * id to that game's full item list. replaceInventoryForGame updates the cache first, then deletes
 * and re-inserts the game's rows through performTransaction. getGameInventory answers from the
 * cache when the game is cached, filtering by user in memory. Otherwise it queries by game, and by
 * user too when one is given, and caches the result only when no user filter was used. NO_USER
 * marks the unfiltered case.
 */
package com.meldelix.wfframework.localstorage.datahomes;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFGameInventoryItem;
import com.meldelix.wfframework.localstorage.WFLocalStorageConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFGameInventoryDataHome extends WFDatabaseDataHome<WFGameInventoryItem>
{
    /**
     * Sentinel for "no user filter". A caller whose real user id is Long.MAX_VALUE would get the
     * unfiltered list.
     */
    private static long     NO_USER                 = Long.MAX_VALUE;
    /**
     * Holds only whole-game lists: either the list object passed to replaceInventoryForGame or the
     * list loaded from the database.
     */
    private Map<Long, List<WFGameInventoryItem>>    mInventoryItemCache;

    public WFGameInventoryDataHome()
    {
        mInventoryItemCache = new HashMap<Long, List<WFGameInventoryItem>>();
    }

    @Override
    public void createTable()
    {
        getDbManager().createTable(getTableName());
        getDbManager().addColumn("inventory_key", getTableName(), 5, true);
        getDbManager().addColumn("game_id", getTableName(), 7, true);
        getDbManager().addColumn("user_id", getTableName(), 7, true);
        getDbManager().addColumn("type", getTableName(), 5, true);
        getDbManager().addColumn("platform", getTableName(), 5, true);
    }

    @Override
    protected WFGameInventoryItem loadFromCursor(Cursor cursor)
    {
        // pk is the local primary key. it helps us identify objects before we get a server id.
        int pk = getInt(cursor, "pk");

        String productId = getString(cursor, "inventory_key");
        long gameId = getLong(cursor, "game_id");
        long userId = getLong(cursor, "user_id");
        String type = getString(cursor, "type");
        String platform = getString(cursor, "platform");

        WFGameInventoryItem invItem = new WFGameInventoryItem(pk, productId, gameId, userId, type, platform);
        return invItem;
    }

    @Override
    protected ContentValues getContentValues(WFGameInventoryItem object)
    {
        ContentValues cv = new ContentValues();
        cv.put("inventory_key", object.getProductId());
        cv.put("game_id", object.getGameId());
        cv.put("user_id", object.getUserId());
        cv.put("type", object.getType());
        cv.put("platform", object.getPlatform());

        return cv;
    }

    @Override
    protected String getTableName()
    {
        return "game_inventory";
    }

    @Override
    protected String[] getColumns()
    {
        return WFLocalStorageConstants.COLUMNS_GAME_INVENTORY_ALL;
    }

    @Override
    protected String getServerKeyColumnName()
    {
        return null;
    }

    /**
     * A null list or a negative id does nothing. The whole cache is cleared, not just this game,
     * so afterwards only this game stays cached and other games are reloaded from the database on
     * their next lookup.
     */
    public void replaceInventoryForGame(final List<WFGameInventoryItem> inventory, final long gameId)
    {
        if (inventory == null || gameId < 0)
        {
            return;
        }

        mInventoryItemCache.clear();
        mInventoryItemCache.put(gameId, inventory);

        Runnable transactionRunnable = new Runnable() {
            @Override
            public void run() {
                // Delete the old inventory.
                StringBuilder query = new StringBuilder();
                query.append("DELETE FROM ");
                query.append(getTableName());
                query.append(" WHERE ");
                query.append("game_id");
                query.append(" = ?");
                // The old rows must be deleted before the inserts, or the game's items would
                // appear twice.
                getDbManager().executeSqlStatement(query.toString(),
                        new String[] {Long.toString(gameId)});

                for (WFGameInventoryItem invItem : inventory)
                {
                    create(invItem);
                }
            }
        };

        WFFramework.getLocalStorage().performTransaction(transactionRunnable);
    }

    public List<WFGameInventoryItem> getGameInventory(long gameId)
    {
        return getGameInventory(gameId, NO_USER);
    }

    public List<WFGameInventoryItem> getGameInventory(long gameId, long userId)
    {
        List<WFGameInventoryItem> inventoryItems = null;

        // Check cache first.
        if (mInventoryItemCache.containsKey(gameId))
        {
            inventoryItems = mInventoryItemCache.get(gameId);

            // The cached list holds the whole game's inventory. A user-filtered request gets the
            // items of that user from it.
            if (userId == NO_USER || // No user filter, use the cached list.
                    inventoryItems == null || // Nothing cached for this game.
                    inventoryItems.size() <= 0 // The cached list is empty.
                    ) {
                return inventoryItems;
            }
            // For example, cached items for users 5, 5 and 9, with userId 9, give a new one-item
            // list, while the cached list itself stays whole.
            List<WFGameInventoryItem> userItems = new ArrayList<WFGameInventoryItem>();
            for (WFGameInventoryItem item : inventoryItems)
            {
                if (item.getUserId() == userId)
                {
                    userItems.add(item);
                }
            }
            return userItems;
        }

        // Check database.
        String where;
        String[] whereArgs;
        // Values go in as bound arguments, and the second form adds the user as a further filter.
        if (userId == NO_USER)
        {
            where = String.format("%s = ?",
                    "game_id");
            whereArgs = new String[] {Long.toString(gameId)};
        }
        else
        {
            where = String.format("%s = ? AND %s = ?",
                    "game_id",
                    "user_id");
            whereArgs = new String[] {Long.toString(gameId), Long.toString(userId)};
        }

        Cursor cursor = getDbManager().getCursorWithWhereClause(getTableName(),
                WFLocalStorageConstants.COLUMNS_GAME_INVENTORY_ALL,
                where, whereArgs);

        if (!cursor.moveToFirst())
        {
            // There are no rows.
            cursor.close();
            inventoryItems = new ArrayList<WFGameInventoryItem>(0);
            // Empty unfiltered results are cached as well, so repeated lookups of a game with no
            // inventory skip the database.
            if (userId == NO_USER)
            {
                mInventoryItemCache.put(gameId, inventoryItems);
            }

            return inventoryItems;
        }
        else
        {
            inventoryItems = loadListFromCursor(cursor);
            cursor.close();
            // The cache is keyed by game only, so only unfiltered loads are cached.
            if (userId == NO_USER)
            {
                mInventoryItemCache.put(gameId, inventoryItems);
            }
        }

        return inventoryItems;
    }

    @Override
    public void upgradeTable(int from, int to)
    {
        super.upgradeTable(from, to);

        if (from < 110)
        {
            // Databases below version 110 have no such table, so it is created with the current
            // schema.
            createTable();
        }
    }
}
