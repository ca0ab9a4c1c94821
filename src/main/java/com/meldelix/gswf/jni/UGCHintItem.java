/*
 * Adds to the shared item wrapper a category id and translated strings read from the item's extra
 * JSON data.
 */
package com.meldelix.gswf.jni;

import com.meldelix.sdk.economy.model.Item;

import java.util.Map;

import org.json.JSONObject;

public class UGCHintItem extends GameshowItem {
  /** Constructor */
	public UGCHintItem(Item item) {
	  super(item);
	  
	  // Uses mItem, which the superclass constructor has already set; without extra data, the id
	  // stays 0 and the map stays null.
	  JSONObject xData = mItem.getXData();
	  if (xData != null) {
	    mCategoryId = xData.optInt("category_id");
	    mTranslatedDict = XDataHelper.getTranslatedDict(xData);
	  }
	}
	
	/** categoryId accessor */
	public int getCategoryId() {
	  return mCategoryId;
	}
	
	/** translatedDict accessor */
	public Map<String, String> getTranslatedDict() {
	  return mTranslatedDict;
	}
	
	private int mCategoryId;
	private Map<String, String> mTranslatedDict;
}
