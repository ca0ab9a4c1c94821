/*
 * Holds one friend record: ids, a name and a free-form params object, built from fields or from
 * JSON that uses the same keys. toString writes the record back as JSON with those keys, and
 * hasParameter tests the params object for a non-empty string value.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
	
	private static final String KEY_ZID = "zid";
	private static final String KEY_SNUID = "snUid";
	private static final String KEY_NAME = "name";
	private static final String KEY_PARAMS = "params";
	public static final String KEY_PICUTRE_URL = "pictureUrl";
	public static final String KEY_TIMESTAMP = "timestamp";
	
	private static final String TAG = "Friend";
	
	public String mZid = null;
	public String mSNUID;
	public String mName;
	public JSONObject mParams = null;
	
	public Friend(String zid) {
		mZid = zid;
	}
	
	public Friend(String zid, String snuid) {
		mZid = zid;
		mSNUID = snuid;
	}
	
	public Friend(String zid, String snuid, String name, JSONObject params) {
		mZid = zid;
		mSNUID = snuid;
		mName = name;
		mParams = params;
	}
	
	/**
	 * optString returns "" for absent keys, so missing ids and names become empty rather than
	 * null. mParams stays null when "params" is absent or not an object. A null json throws
	 * NullPointerException.
	 */
	public Friend(JSONObject json) {
		mZid = json.optString(KEY_ZID);
		mSNUID = json.optString(KEY_SNUID);
		mName = json.optString(KEY_NAME);
		mParams = json.optJSONObject(KEY_PARAMS);
	}
	
	public boolean hasPicture() {
		return hasParameter(KEY_PICUTRE_URL);
	}
	
	public boolean hasTimeStamp() {
		return hasParameter(KEY_TIMESTAMP);
	}
	
	public boolean hasParameter(String key) {
		boolean hasKey = false;
		try {
			// getString throws when the key is missing; that is caught and logged, and the method
			// returns false.
			if(mParams != null && !TextUtils.isEmpty(mParams.getString(key))) {
				hasKey = true;
			}
		} catch(JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		return hasKey;
	}
	
	@Override
	public String toString() {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			// Empty or null fields are left out, so an object read by the JSON constructor writes
			// back without blank keys.
			if(!TextUtils.isEmpty(mZid)) {
				json.put(KEY_ZID, mZid);
			}
			if(!TextUtils.isEmpty(mSNUID)) {
				json.put(KEY_SNUID, mSNUID);
			}
			if(!TextUtils.isEmpty(mName)) {
				json.put(KEY_NAME, mName);
			}
			if(mParams != null) {
				json.put(KEY_PARAMS, mParams);
			}
			
			result = json.toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Returns null only if building the JSON throws.
		return result;
	}
}
