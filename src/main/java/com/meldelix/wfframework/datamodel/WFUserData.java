/*
 * Mutable holder for a player's progression values, inventory, extended data and recent opponents,
 * all set at once by the constructor. Xp, level, coin and inventory can be replaced afterwards
 * through setters, while both maps stay as constructed.
 */
package com.meldelix.wfframework.datamodel;

import java.util.List;
import java.util.Map;

public class WFUserData
{
    private long mXp;
    private long mLevel;
    private long mCoin;
    private List<WFInventoryItem> mInventory;
    private Map<String, String> mExtendedData;
    private Map<String, String> mRecentOpponents;
    
    /**
     * Keeps the list and maps passed in as references, so later changes made by the caller show
     * through the getters.
     */
    public WFUserData(long xp, long level, long coin, List<WFInventoryItem> inventory, Map<String,String> extendedData, Map<String, String> recentOpponents)
    {
        mXp = xp;
        mLevel = level;
        mCoin = coin;
        mInventory = inventory;
        mExtendedData = extendedData;
        mRecentOpponents = recentOpponents;
    }

    public long getXp()
    {
        return mXp;
    }

    public long getLevel()
    {
        return mLevel;
    }

    public long getCoin()
    {
        return mCoin;
    }
    
    public void setXp(long xp)
    {
        mXp = xp;
    }

    public void setLevel(long level)
    {
        mLevel = level;
    }

    public void setCoin(long coin)
    {
        mCoin = coin;
    }
    
    public List<WFInventoryItem> getInventory()
    {
        return mInventory;
    }
    
    public void setInventory(List<WFInventoryItem> inventory)
    {
        mInventory = inventory;
    }

    public Map<String,String> getExtendedData()
    {
        return mExtendedData;
    }
    
    @Override
    public String toString()
    {
        // Recent opponents are not included in this output.
        StringBuilder sb = new StringBuilder();
        sb.append("USER DATA").append('\n');
        sb.append("XP = ").append(mXp).append('\n');
        sb.append("LEVEL = ").append(mLevel).append('\n');
        sb.append("COIN = ").append(mCoin).append('\n');
        sb.append("INVENTORY = ").append(mInventory).append('\n');
        sb.append("EXTENDED DATA = ").append(mExtendedData).append('\n');
        return sb.toString();
    }

    public Map<String,String> getRecentOpponents()
    {
        return mRecentOpponents;
    }
}
