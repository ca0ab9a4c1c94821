/*
 * Polls the server for changes with a GET to the games path. The request sends the newest known
 * game date, move id and chat message id, an optional game to observe, and flags asking for
 * invitations and the current user. A poll_type header names what triggered the request. The XML
 * reply is parsed by the framework serializer into a WFRemoteServiceSyncResult, using the
 * authenticated user's id. JSON replies are not expected.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.DateUtils;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFRemoteServicePollType;
import com.meldelix.wfframework.datamodel.WFRemoteServiceSyncResult;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class WFSyncRemoteServiceCommand extends WFRemoteServiceCommand<WFRemoteServiceSyncResult> {

	/**
	 * These are cursor values for an incremental sync, and each one becomes a *_since query
	 * parameter in getUrl.
	 */
	private Date 					   	mLastGameDate;
	private long						mLastMoveId;
	private long						mLastChatMessageId;
	private WFRemoteServicePollType 	mPollType;
	/**
	 * A negative value means no game is observed; zero or above is sent as the observe parameter.
	 */
	private long 						mObserveGameId;
	
	public WFSyncRemoteServiceCommand(Context context, Date lastGameDate, long lastMoveId, long lastChatMessageId, WFRemoteServicePollType pollType, long observeGameId, WFRemoteServiceCallback<WFRemoteServiceSyncResult> callback) {
		super(context, callback);
		
		mLastGameDate 		= lastGameDate;
		mLastMoveId			= lastMoveId;
		mLastChatMessageId 	= lastChatMessageId;
		mPollType 			= pollType;
		mObserveGameId 		= observeGameId;
	}

	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() {
			
			@Override
			public String getHttpMethod() {
				return "GET";
			}
			
			@Override
			public String getUrl() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_type", getGameType());
				params.put("include_invitations", "true");
				params.put("get_current_user", "true");
				// The date is sent as ISO 8601 text produced by DateUtils.
				params.put("games_since", DateUtils.dateToISO8601(mLastGameDate));
				params.put("moves_since", String.valueOf(mLastMoveId));
				params.put("chat_messages_since", String.valueOf(mLastChatMessageId));
				// Zero counts as a real id here, unlike the start-watching command, which needs an
				// id above zero. So -1 omits observe, while 0 sends observe=0.
				if (mObserveGameId >= 0)
				{
					params.put("observe", String.valueOf(mObserveGameId));	
				}
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
			  		  			      "games",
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
	protected void addCustomHeaders(HttpRequest request) {
		// The base class's headers are added first, and poll_type is added on top of them.
		super.addCustomHeaders(request);
		
		// Any poll type the switch does not list falls back to timer. mPollType must not be null,
		// because switching on a null enum throws NullPointerException.
		String pollTypeString = "timer";
		switch (mPollType)
		{
		case EmptyDB:
			pollTypeString = "empty_db";
			break;
		case Game:
			pollTypeString = "poll";
			break;
		case Load:
			pollTypeString = "load";
			break;
		}
		
		request.addHeader("poll_type", pollTypeString);
	}
	

	@Override
	protected WFRemoteServiceSyncResult parseXml(String xml) throws IOException {
		// The raw XML and the authenticated user's id are both handed to the serializer, so
		// mAuthenticatedUser must be non-null when the reply is parsed.
		return WFFramework.getSerializer().parseSyncData(xml, mAuthenticatedUser.getUserId());
	}

	@Override
	protected WFRemoteServiceSyncResult parseJson(JSONObject json) throws JSONException {
		assert(false) : "JSON not supported by service";
		return null;
	}

	@Override
	protected boolean requiresAuthorizedAccess() {
		return false;
	}

	
}
