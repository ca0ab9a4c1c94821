/*
 * Checks in to watch a game by POSTing to the checkin path, naming the game as a query parameter
 * only when a positive id was given. No body is sent, and the XML reply is ignored. Both parse
 * methods return null, matching the Void result.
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

public class WFStartWatchingGameRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

	/**
	 * The constructor always overwrites this -1 initializer with the id passed in.
	 */
	private long mGameId = -1;
	
	public WFStartWatchingGameRemoteServiceCommand(Context context, long gameId, WFRemoteServiceCallback<Void> callback) {
		super(context, callback);
		
		mGameId = gameId;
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
				Map<String, String> params = new HashMap<String, String>();
				// Only ids above zero are sent. For example, 57 gives game_id=57, while 0 or -1
				// leaves game_id out and posts to checkin with an empty parameter map.
				if (mGameId > 0) {
					params.put("game_id", String.format("%d", mGameId));
				}
				
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
				  		  			  "checkin",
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
				return BodyType.XML;
			}
			
		};
	}


	@Override
	protected Void parseXml(String xml) throws IOException {
		// do nothing
		return null;
	}


	@Override
	protected Void parseJson(JSONObject json) throws JSONException {
		assert(false) : "JSON not supported by service";
		return null;
	}

}
