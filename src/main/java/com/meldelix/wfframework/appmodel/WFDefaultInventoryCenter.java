/*
 * Answers inventory questions from local storage and spends items through the remote service.
 * Counts come from the locally stored item for a key, with a missing item counting as zero, and ad
 * removal is that same check applied to the app's ad-removal product id. Spending an item sends a
 * request to the remote service; when the server reports success the current user's data is
 * fetched again, and the server's result is passed to the caller's callback.
 */
package com.meldelix.wfframework.appmodel;

import android.content.Context;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.util.List;

public class WFDefaultInventoryCenter extends WFBaseAppModelCenter implements WFInventoryCenter
{
    @Override
    public void init(Context context)
    {
        super.init(context);
    }

    @Override
    public boolean hasNoAds()
    {
        String noAdsId = WFApplication.getAdRemovalProductId(getContext());

        // With no ad-removal product id set, this returns false without checking the inventory.
        if (noAdsId == null)
        {
            return false;
        }

        return isInventoryItemAvailable(noAdsId);
    }

    @Override
    public boolean isInventoryItemAvailable(String inventoryItemKey)
    {
        return getInventoryItemCount(inventoryItemKey) > 0;
    }

    @Override
    public int getInventoryItemCount(String inventoryItemKey)
    {
        WFInventoryItem wfInventoryItem = WFFramework.getLocalStorage().getInventoryItemByItemKey(inventoryItemKey);
        return (wfInventoryItem == null ? 0 : wfInventoryItem.getCount());
    }

    @Override
    public void useInventoryItem(String item, long gameId, WFCallback<Boolean> callback)
    {
        // A missing item or a game id of 0 is answered with false at once, without contacting the
        // server.
        if (item == null || gameId == 0)
        {
            callback.onComplete(false);
            return;
        }

        WFRemoteServiceCallback<Boolean> remoteServiceCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(getContext(),
                callback)
        {
            @Override
            public void onPostExecute(int requestId, Boolean result)
            {
                if (result)
                {
                    // Refresh the current user's data.
                    WFDefaultInventoryCenter.this.getCurrentUserData(ThreadMode.CurrentThread);
                }
            }

            @Override
            public void onComplete(int requestId, Boolean result)
            {
                // The caller gets the server's result whether or not a refresh was started.
                mCallback.onComplete(result);
            }
        };
        WFFramework.getRemoteService().useInventoryItem(getContext(), item, gameId, remoteServiceCallback, ThreadMode.BackgroundThreadCallbackToUI);
    }

    @Override
    public List<WFInventoryItem> getInventoryItems()
    {
        return WFFramework.getLocalStorage().getInventoryItems();
    }
}
