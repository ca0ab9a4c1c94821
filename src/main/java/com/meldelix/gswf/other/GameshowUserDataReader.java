/*
 * Copies the current user's extended data into the Gameshow extended-data model and the proto
 * store; that data is a JSON text held on the framework user. parseExtendedUserData reads three
 * nested JSON objects, the point balance and the proto array. It hands the proto array to
 * GameshowProtoManager, which writes it to transient storage. Both private helpers re-read and
 * re-parse the whole extended data text on every call, so each key costs one full parse.
 */
package com.meldelix.gswf.other;

import android.annotation.SuppressLint;
import android.util.Log;

import com.meldelix.gswf.appmodel.GameshowUserCenter;
import com.meldelix.gswf.datamodel.GameshowUserExtendedData;
import com.meldelix.gswf.proto.GameshowProtoManager;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GameshowUserDataReader
{
		
	private static List<String> _protoNames = new ArrayList<String>();
	static {
		_protoNames.add("category");
		_protoNames.add("gift");
		_protoNames.add("loc");
		_protoNames.add("spinner");
		_protoNames.add("global");
	}

	
	private static WFUser getUser()
	{
		return WFFramework.getUserCenter().getCurrentUser();
	}
	
	
	public static void parseExtendedUserData()
	{

		GameshowUserExtendedData gsUED = ((GameshowUserCenter)WFFramework.getUserCenter()).getGameshowUserExtendedData();
		
		gsUED.setMasteryData(			    getJSONObjectFromExtendedData("mastery"));
		gsUED.setLocData(					getJSONObjectFromExtendedData("loc"));
		gsUED.setPendingGifts(			    getJSONObjectFromExtendedData("pending_gifts"));
		
		String pointBalance = getDataStringFromExtendedData("point_balance");
		// Only a non-empty balance is applied; otherwise the model keeps its previous value. A
		// non-numeric text makes Integer.parseInt throw NumberFormatException, which is not caught
		// here.
		if (!pointBalance.isEmpty() && pointBalance != null)
			gsUED.setPointBalance(Integer.parseInt(pointBalance));
		
		String protoString = getDataStringFromExtendedData("proto");
		// An empty string means the key is missing, null or unreadable. An empty or malformed
		// array leaves the stored protos as they were.
		if (protoString.length() > 0) {
			JSONArray arr;
			try {
				arr = new JSONArray(protoString);
				if (arr != null && arr.length() > 0)
				{
					GameshowProtoManager.sharedInstance().setProtoDatabaseFromArray(arr);
				}
				
			}
			catch (JSONException e) { }
		}
		
		
	}
	

	private static String getDataStringFromExtendedData(String key) {
		
		WFUser user = getUser();
		String ret = "";
		
		if (user.getExtendedData() == null)
			return ret;
		
		JSONObject extendedJSON = new JSONObject(user.getExtendedData());
		// A missing key and an explicit JSON null both return the empty string.
		if (extendedJSON.isNull(key))
			return ret;
				
		try {
			ret = extendedJSON.getString(key);
		} catch (JSONException je) {
			Log.d("TEST", String.format("getDataStringFromExtendedData with key %s failed, %s", key, je.getMessage()));
		}
		
		return ret;
		
	}
	
	/** retrieve json object from extended data in json format *only*
	 */
	private static JSONObject getJSONObjectFromExtendedData(String key) {
				
		WFUser user = getUser();
		JSONObject ret = null;
						
		if (user.getExtendedData() == null)
			return ret;
		
		JSONObject extendedJSON = new JSONObject(user.getExtendedData());
		
		if (extendedJSON.isNull(key))
			return ret;
		
		try {
			// The value must be a string that itself holds JSON. The result is null when extended
			// data or the key is absent, or when parsing fails.
			String dataString = extendedJSON.getString(key);
			Log.d("X_TAG", String.format("I got ExtendedData for key: %s : %s", key, dataString));
			ret = new JSONObject(dataString);
		} catch (JSONException je) {
			Log.d("TEST", String.format("getJSONObjectFromExtendedData with key %s failed, %s", key, je.getMessage()));
		}
		
		return ret;
		
	}
		
}
