/*
 * Wraps an economy Good and reads its category and promo settings from the Good's extra JSON data
 * once, when the object is built, into fields that the getters return. Code and name are read from
 * the Good on each call, while the other values are fixed at construction. Without extra data, the
 * strings and the translation map stay null, the numbers stay 0 and the flags stay false.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.Good;

import java.util.Map;

import org.json.JSONObject;

public class CategoryGood {
  /** Constructor */
  public CategoryGood(Good good) {
    mGood = good;
    JSONObject xData = mGood.getXData();
    // Each opt call returns a default instead of failing when a key is missing: an empty string
    // for text, 0 for numbers and false for flags.
    if (xData != null) {
      mMasteryCategoryCode = xData.optString("mastery_category_code");
      mMasteryXP = xData.optInt("mastery_xp");
      mCategoryID = xData.optInt("category_id");      
      mIsPublicCategory = xData.optBoolean("public_category");
      mIsPromoCategory = xData.optBoolean("promo_category");
      mPromoFrequency = xData.optInt("promo_frequency");
      mPromoFill = xData.optString("promo_fill");
      mPromoFillBG = xData.optString("promo_fill_bg");
      mPromoSubMsg = xData.optString("promo_sub_msg");
      mPromoBG = xData.optString("promo_bg");
      mPromoCenterImg = xData.optString("promo_center_img");
      // Builds a new map from the "loc" entries; the map is empty, not null, when the extra data
      // has no "loc" object.
      mTranslatedDict = XDataHelper.getTranslatedDict(xData);
    }
  }
  
  /** code accessor */
  public String getCode() {
    // Reads the code from the wrapped Good, so it follows that object rather than a stored copy.
    return mGood.getCode();
  }
  
  /** name accessor */
  public String getName() {
		return mGood.getName();
	}
  
  /** masteryCategoryCode accessor */
  public String getMasteryCategoryCode() {
    return mMasteryCategoryCode;
  }
  
  /** masteryXP accessor */
  public int getMasteryXP() {
    return mMasteryXP;
  }

  /** categoryId accessor */
  public int getCategoryID() {
    return mCategoryID;
  }

  /** isPublicCategory accessor */
  public boolean isPublicCategory() {
    return mIsPublicCategory;
  }

  /** isPromoCategory accessor */
  public boolean isPromoCategory() {
    return mIsPromoCategory;
  }

  /** promoFrequency accessor */
  public int getPromoFrequency() {
    return mPromoFrequency;
  }

  /** promoFill accessor */
  public String getPromoFill() {
    return mPromoFill;
  }
  
  /** promoFillBG accessor */
  public String getPromoFillBG() {
    return mPromoFillBG;
  }
  
  /** promoSubMsg accessor */
  public String getPromoSubMsg() {
    return mPromoSubMsg;
  }

  /** promoBG accessor */
  public String getPromoBG() {
    return mPromoBG;
  }

  /** promoCenterImg accessor */
  public String getPromoCenterImg() {
    return mPromoCenterImg;
  }

  /** translatedDict accessor */
  public Map<String, String> getTranslatedDict() {
    return mTranslatedDict;
  }
  
	private Good	mGood;
  private String mMasteryCategoryCode;
  private int mMasteryXP;
  private int mCategoryID;
  private boolean mIsPublicCategory;
  private boolean mIsPromoCategory;
  private int mPromoFrequency;
  private String mPromoFill;
  private String mPromoFillBG;
  private String mPromoSubMsg;
  private String mPromoBG;
  private String mPromoCenterImg;
  private Map<String, String> mTranslatedDict;
}
