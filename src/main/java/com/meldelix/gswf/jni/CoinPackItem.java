/*
 * Turns a store Item into display strings for a coin pack: a price in currency format, an icon
 * file name and a coin count label.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;

import java.text.NumberFormat;

import org.json.JSONObject;

public class CoinPackItem {
  /** Constructor */
  public CoinPackItem(Item item, int idx) {
    mItem = item;
    
    NumberFormat nf = NumberFormat.getCurrencyInstance();
    mPrice = nf.format(item.getLocalizedPrice().getPriceAsDouble());
    
    JSONObject xData = item.getXData();
    if (xData != null) {
      mIcon = xData.optString("icon");
    }
    // Falls back when there is no extra data or no icon key; idx counts from zero, so idx 2 gives
    // iap_item_03.png.
    if (mIcon == null || mIcon.length() == 0) {
      mIcon = "iap_item_0" + (idx+1) + ".png";
    }

    // Reads only the first currency adjustment, so the item needs at least one; an amount of 500
    // gives the label "500 Coins".
    AccountAdjustmentRecord adjustmentRecord = (AccountAdjustmentRecord) item.getCurrencyAdjustments().get(0);
    long coinAmount = adjustmentRecord.getAmount();
    mCoins = coinAmount + " Coins";
  }

  /** code accessor */
  public String getCode() {
    return mItem.getCode();
  }
  
  /** name accessor */
  public String getName() {
    return mItem.getName();
  }
  
  /** price accessor */
  public String getPrice() {
    return mPrice;
  }

  /** icon accessor */
  public String getIcon() {
    return mIcon;
  }
  
  /** coins accessor */
  public String getCoins() {
    return mCoins;
  }
  
  private Item mItem;
  private String mPrice;
  private String mIcon;
  private String mCoins;
}
