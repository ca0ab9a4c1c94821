package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.datamodel.WFInventoryItem;

import java.util.List;

/**
 * This class serves as the primary interface to the inventory system.
 */
public abstract interface WFInventoryCenter {

    /**
     * Sets up the inventory state.
     *
     * @param context Context to operate in.
     */
    public void init(Context context);


    /**
     * Returns a list of all inventory items.
     *
     * @return A list of all inventory items.
     */
    public List<WFInventoryItem> getInventoryItems();

    /**
     * Returns whether or not the given inventory item is available to use.
     *
     * @param pUid UID of the inventory item.
     *
     * @return True if the inventory item is available.
     */
    public abstract boolean isInventoryItemAvailable(String pUid);

    /**
     * Uses one of the given inventory item, if it has any remaining.
     *
     * @param pUid UID of the inventory item.
     *
     * @param pLevel Selected level of the inventory item.
     *
     * @param pCallback Callback to execute on success (true) or on failure (false).
     */
    public abstract void useInventoryItem(String pUid, long pLevel, WFCallback<Boolean> pCallback);

    /**
     * Returns the number of remaining uses for the inventory item.
     *
     * @param pUid UID of the inventory item.
     *
     * @return Number of remaining uses for the inventory item.
     */
    public abstract int getInventoryItemCount(String pUid);

    /**
     * Returns whether ads are disabled for the user.
     *
     * @return Whether ads are disabled for the user.
     */
    public boolean hasNoAds();
}
