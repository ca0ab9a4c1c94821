/*
 * Wraps an economy Good and copies prize settings from its extra JSON data when built: asset
 * names, prize id, wildcard flag, category codes and translated strings. Code and name are read
 * from the Good on each call. Without extra data, each copied field keeps its default of null, 0
 * or false.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.Good;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrizeGood {
	/** Constructor */
	public PrizeGood(Good good) {
		mGood = good;
		JSONObject xData = mGood.getXData();
		if (xData != null) {
		  mAssetNameSmall = xData.optString("asset_name_sm");
		  mAssetNameMulti = xData.optString("asset_name_multi");
      mPrizeID = xData.optInt("prize_id");
      mWildcard = xData.optBoolean("wild_card");
      JSONArray codesArr = xData.optJSONArray("category_codes");
      // The codes stay null when the key is absent or not an array; an empty array gives an empty
      // String array, and entries keep their array order.
      if (codesArr != null) {
        mCategoryCodes = new String[codesArr.length()];
        for (int i = 0; i < codesArr.length(); i++) {
          mCategoryCodes[i] = codesArr.optString(i);
        }
      }
      // Yields an empty map, not null, when there is no "loc" object.
      mLocDict = XDataHelper.getTranslatedDict(xData);
	  }
	}
	
	/** code accessor */
	public String getCode() {
		return mGood.getCode();
	}
	
	/** name accessor */
	public String getName() {
		return mGood.getName();
	}
  
  /** assetNameMulti accessor */
  public String getAssetNameMulti() {
    return mAssetNameMulti;
  }

  /** assetNameSmall accessor */
  public String getAssetNameSmall() {
    return mAssetNameSmall;
  }
  
  /** prizeID accessor */
  public int getPrizeID() {
    return mPrizeID;
  }
  
  /** wildcard accessor */
  public boolean isWildcard() {
    return mWildcard;
  }
  
  /** categoryCodes accessor */
  public String[] getCategoryCodes() {
    return mCategoryCodes;
  }
  
  /** translatedDict accessor */
  public Map<String, String> getTranslatedDict() {
    return mLocDict;
  }
	
	private Good	mGood;
  private String mAssetNameMulti;
  private String mAssetNameSmall;
  private int mPrizeID;
  private boolean mWildcard;
  private String[] mCategoryCodes;
  private Map<String, String> mLocDict;
}
