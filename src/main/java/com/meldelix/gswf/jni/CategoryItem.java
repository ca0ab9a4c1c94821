/*
 * Adds to the shared item wrapper the code of each of the item's good adjustments, stored in an
 * array in list order.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;

import java.util.List;

public class CategoryItem extends GameshowItem {
  /** Constructor */
  public CategoryItem(Item item) {
    super(item);
    List<AccountAdjustmentRecord> goodAdjustments = item.getGoodAdjustments();
    // An item with no good adjustments yields an empty array, and two adjustments yield a
    // two-element array.
    mCategoryCodes = new String[goodAdjustments.size()];
    for (int i = 0; i < goodAdjustments.size(); i++) {
      AccountAdjustmentRecord adjRecord = goodAdjustments.get(i);
      mCategoryCodes[i] = adjRecord.getCode();
    }
  }
  
  /** categoryCodes accessor */
  public String[] getCategoryCodes() {
    return mCategoryCodes;
  }
  
  private String[] mCategoryCodes;
}
