/*
 * Sends a DELETE to the checkin path, the same path the start-watching command POSTs to, with no
 * query parameters and no request body. The XML reply is not read, and both parse methods yield
 * null. parseJson asserts, since only XML is expected.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFStopWatchingGamesRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

	public WFStopWatchingGamesRemoteServiceCommand(Context context, WFRemoteServiceCallback<Void> callback) {
		super(context, callback);
	}

	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() {

			@Override
			public String getHttpMethod() {
				return "DELETE";
			}

			@Override
			public String getUrl() {
				// Null is passed as the parameter map, unlike the start-watching command, which
				// always passes a map even when it is empty.
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
				  		  			  "checkin",
				  		  			  null);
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
