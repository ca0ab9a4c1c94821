/*
 * Uses a coin product from the user's inventory on a game by POSTing the game id and product
 * identifier as query parameters to inventory_items/use, with no body. The reply is declared as
 * JSON, but its contents are never read. Both parse methods return true, whatever the reply holds.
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

public class WFUseCoinProductCommand  extends WFRemoteServiceCommand<Boolean> {
	/**
	 * Both fields are final and set once in the constructor, so each instance always targets one
	 * product and one game.
	 */
	private final String mProductId;
	private final long mGameId;

	public WFUseCoinProductCommand(Context context, String productId, long gameId,
								   WFRemoteServiceCallback<Boolean> callback) {
		super(context, callback);

		this.mProductId = productId;
		this.mGameId = gameId;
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
				// Long.toString gives plain decimal, so 1234 gives game_id=1234. Unlike the
				// start-watching command, this code makes no check on the sign of the id.
				params.put("game_id", Long.toString(mGameId));
				params.put("product_identifier", mProductId);
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
					  		  			  "inventory_items/use",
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
	protected Boolean parseJson(JSONObject json) throws JSONException {
		return true;
	}

	@Override
	protected Boolean parseXml(String xml) throws IOException {
		return true;
	}
}
