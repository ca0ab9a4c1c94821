/*
 * Holds downloaded proto data, which are named JSON blobs with a version hash, and hands it out by
 * type. setProtoDatabaseFromArray writes each entry to the framework's transient data store.
 * getCachedProtoVersionsJSON reads the stored loc hash back so a request can report which version
 * the device holds. getProtoDataForType serves loc from that store, while the global, spinner and
 * spinner-block types come from economy catalog items instead. The shared instance is created
 * lazily under a class-wide lock and keeps no fields of its own; all state lives in the transient
 * store.
 */
package com.meldelix.gswf.proto;

import android.util.Log;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFTransientData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameshowProtoManager
{
	private static final String LOG_TAG = GameshowProtoManager.class.getSimpleName();
	
	public static final int PROTO_TYPE_LOC = 0;
	public static final int PROTO_TYPE_GLOBAL = 1;
	public static final int PROTO_TYPE_SPINNER = 2;
	public static final int PROTO_TYPE_SPINNER_BLOCK = 3;

	
	private static GameshowProtoManager _sharedManager = null;
	
	public synchronized static GameshowProtoManager sharedInstance()
	{
		if (_sharedManager == null)
		{
			_sharedManager = new GameshowProtoManager();
		}
		return _sharedManager;				
	}

	
	/**
	 * Stores the retrieved proto database in *transient* storage.
	 * @param inArray
	 */
	public void setProtoDatabaseFromArray(JSONArray inArray)
	{
		
		try {
			// Entries are stored in array order. A missing data, key or hash field throws, ends
			// the loop, and keeps only what was already written; an entry missing only its hash
			// keeps its data without a version.
			for (int i = 0; i < inArray.length(); i++) {
				
				JSONObject currProto = (JSONObject)inArray.get(i);
				
				// data
				String dataStr = currProto.getString("data");
				String key = currProto.getString("key");
				// Key "loc" stores its data under "proto_loc" and its hash under
				// "proto_version_loc".
				WFFramework.getTransientDataHome().insertOrUpdate(String.format("proto_%s", key), dataStr);
			
				// hash
				String protoKey = String.format("proto_version_%s", key);
				String hash = currProto.getString("hash");
				WFFramework.getTransientDataHome().insertOrUpdate(protoKey, hash);
				Log.d("TEST", String.format("Storing hash %s for %s", hash, protoKey));
				
			}
		} catch (JSONException je) {
			Log.d("TEST", String.format("setProtoDatabaseFromArray failed: %s", je.getMessage()));
		}
	}
	
	
	public String getCachedProtoVersionsJSON()
		throws JSONException
	{
		
		Map<String, String> retMap = new HashMap<String, String>();
		WFTransientData data = null;
		String protoName = "loc";
		String protoKey = String.format("proto_version_%s", protoName);
		String hashValue = null;
		
		data = WFFramework.getTransientDataHome().get(protoKey);
		if (data != null)
			hashValue = data.getValue();
		// With no stored hash the result is {"proto_version_loc":""}, so the key is always
		// present.
		if (hashValue == null) {
			hashValue = "";
		}
		Log.d("TEST", String.format("Found hash %s for %s", hashValue, protoKey));
		retMap.put(protoKey.toLowerCase(), hashValue);
		
		JSONObject resultObj = new JSONObject(retMap);
		return resultObj.toString();
		
	}
	

	
	public String getProtoDataForType(int protoType)
	{
		
		String toRet = null;
		
		switch (protoType)
		{
			case PROTO_TYPE_LOC:
				
				try {
					
					WFTransientData loc = WFFramework.getTransientDataHome().get(String.format("proto_%s", "loc"));
					// When nothing is stored under proto_loc, get returns null here. The resulting
					// exception is logged, leaving null as the result.
					toRet = loc.getValue();


				} catch (Exception ex) {
					Log.e(LOG_TAG, "Could not load proto data of type " + protoType, ex);
				}
				
				break;
			case PROTO_TYPE_GLOBAL:
				
				// get the real one from store
				try {
					EconomyManager em = EconomyManager.getSharedManager();
					// Any missing manager, catalog or item throws, is logged, and yields null, as
					// do unknown types.
					toRet = em.getCatalog().getItemByCode("com.meldelix.gswf.data.proto_global").getXData().toString();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Could not load proto data of type " + protoType, ex);
				}

				break;
			case PROTO_TYPE_SPINNER:
				
				try {
					
					EconomyManager em = EconomyManager.getSharedManager();
					toRet = em.getCatalog().getItemByCode("com.meldelix.gswf.data.proto_spinner").getXData().toString();
					
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Could not load proto data of type " + protoType, ex);
				}
				
				break;
			case PROTO_TYPE_SPINNER_BLOCK:
				
				try {
					EconomyManager em = EconomyManager.getSharedManager();
					toRet = em.getCatalog().getItemByCode("com.meldelix.gswf.data.proto_spinner_block").getXData().toString();
					
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Could not load proto data of type " + protoType, ex);
				}
				
				break;
			default:
				break;
		}
		
		return toRet;
	}

}
