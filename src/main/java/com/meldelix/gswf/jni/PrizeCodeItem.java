/*
 * Adds to the shared item wrapper the code of the item's first good adjustment, which must exist.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;

public class PrizeCodeItem extends GameshowItem {
  /** Constructor */
  public PrizeCodeItem(Item item) {
    super(item);
    AccountAdjustmentRecord adjRecord = (AccountAdjustmentRecord) item.getGoodAdjustments().get(0);
    mPrizeCode = adjRecord.getCode();
  }
  
  /** prizeCode accessor */
  public String getPrizeCode() {
    return mPrizeCode;
  }

  private String mPrizeCode;
}
