/*
 * Holds a user's mastery, loc and pending-gift JSON objects and an integer point balance; each
 * setter stores the given reference as is.
 */
package com.meldelix.gswf.datamodel;

import org.json.JSONObject;

public class GameshowUserExtendedData {
    protected JSONObject _masteryData;
    
    public JSONObject getMasteryData() { return _masteryData; }
    public void setMasteryData(JSONObject masteryData) { _masteryData = masteryData; }
    
    protected JSONObject _locData;
    
    public JSONObject getLocData() { return _locData; }
    public void setLocData(JSONObject locData) { _locData = locData; }
    
    /**
     * Starts at 0 until set, while the three JSON fields start as null.
     */
    protected int _pointBalance;
    
    public int getPointBalance() { return _pointBalance; }
    public void setPointBalance(int pointBalance) { _pointBalance = pointBalance; }
    
    protected JSONObject _pendingGifts;
    
    public void setPendingGifts(JSONObject pendingGiftsData) { _pendingGifts = pendingGiftsData; }
    public JSONObject getPendingGiftsData() { return _pendingGifts; }
}
