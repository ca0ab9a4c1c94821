/*
 * Reports experience points for the current user with a POST to the xp path that carries xp,
 * level, move id and game type as query parameters and has no body. The JSON reply is turned into
 * a WFUserData by the framework serializer, and that object becomes the command's result. XML
 * replies are not expected, so parseXml asserts and returns null.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSetXpToCurrentUserRemoteServiceCommand extends
	WFRemoteServiceCommand<WFUserData> {
	
	private int mXp;
	private int mLevel;
	private long mMoveId;
	
	public WFSetXpToCurrentUserRemoteServiceCommand(Context context,
		int xp, int level, long moveId,
		WFRemoteServiceCallback<WFUserData> callback) {
		
		super(context, callback);
		
		this.mXp = xp;
		this.mLevel = level;
		this.mMoveId = moveId;
	}

	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() {

			@Override
			public String getHttpMethod() {
				return "POST";
			}

			@Override
			public String getUrl() {
				// Numbers become decimal strings, so xp 150, level 3 and move 9876 give xp=150,
				// level=3 and move_id=9876. A HashMap keeps no key order, so this code does not
				// fix the order of the parameters in the URL.
				Map<String, String> params = new HashMap<String, String>();
				params.put("xp", String.valueOf(mXp));
				params.put("move_id", String.valueOf(mMoveId));
				params.put("level", String.valueOf(mLevel));
				params.put("game_type", getGameType());
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
				  		  			  "xp",
				  		  			  params);
			}

			@Override
			public BodyType getRequestBodyType() {
				return BodyType.None;
			}

			@Override
			public String getRequestBody() {
				return null;
			}

			@Override
			public BodyType getResponseBodyType() {
				return BodyType.JSON;
			}
			
		};
	}

	@Override
	protected WFUserData parseXml(String xml) throws IOException {
		assert(false) : "XML not supported by service";
		return null;
	}

	@Override
	protected WFUserData parseJson(JSONObject json) throws JSONException {
		// Any JSONException raised while parsing propagates out of this method rather than being
		// caught here.
		return WFFramework.getSerializer().parseUserData(json);
	}

}
