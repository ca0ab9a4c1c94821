/*
 * Sends a POST that sets the current user's avatar, carrying the avatar id and the game type only
 * as URL query parameters, with no request body and a response body type of None. The result type
 * is Void, and both parse methods return null without reading their input.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSetCurrentUserAvatarRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

	private String mAvatarId;
	
	public WFSetCurrentUserAvatarRemoteServiceCommand(Context context, String avatarId, WFRemoteServiceCallback<Void> callback) {
		super(context, callback);
		
		mAvatarId = avatarId;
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
				// Both values go into the query map handed to buildServerUrl with the avatars
				// path. mAvatarId is put in as given.
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_type", getGameType());
				params.put("avatar", mAvatarId);
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
				  		  			  "avatars",
				  		  			  params);

			}

			@Override
			public BodyType getRequestBodyType() {
				// No body is sent, so the avatar choice travels entirely in the URL built above.
				return BodyType.None;
			}

			@Override
			public String getRequestBody() {
				return null;
			}

			@Override
			public BodyType getResponseBodyType() {
				return BodyType.None;
			}
			
		};
	}

	@Override
	protected Void parseXml(String xml) throws IOException {
		return null;
	}

	@Override
	protected Void parseJson(JSONObject json) throws JSONException {
 		return null;
	}

}
