/*
 * Wraps an economy Item and works out its coin cost once, from its stereotype; code, name and
 * description are read from the Item on each call.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.Item;

public class GameshowItem {
  /** Constructor */
  public GameshowItem(Item item) {
    mItem = item;
    // Purchasable items take the "coin" virtual price cut to an int, and spend items negate the
    // "coin" adjustment, so -25 gives a cost of 25; any other stereotype costs 0.
    if (item.getStereotype().equals(Item.Stereotype.PURCHASABLE)) {
      mCost = (int)item.getVirtualPrice("coin").getPriceAsDouble();
    } else if (item.getStereotype().equals(Item.Stereotype.SPEND)) {
      mCost = (int)-item.getAdjustmentAmount("coin");
    } else {
      mCost = 0;
    }
  }
  
  /** code accessor */
  public String getCode() {
    return mItem.getCode();
  }
  
  /** name accessor */
  public String getName() {
    return mItem.getName();
  }
  
  /** description accessor */
  public String getDescription() {
    return mItem.getDescription();
  }
  
  /** cost accessor */
  public int getCost() {
    return mCost;
  }

  protected Item mItem;
  protected int mCost;
}
