/*
 * Reuses the framework's user-data command but sends it as a bodiless GET to user_data under the
 * configured server URL. It adds game_type and the device's cached proto versions so the server
 * can compare them. Only the request parameters change; the JSON reply is handled by the inherited
 * code.
 */
package com.meldelix.gswf.remoteservice.tasks;

import android.content.Context;
import android.util.Log;

import com.meldelix.gswf.proto.GameshowProtoManager;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.tasks.WFGetUserDataRemoteServiceCommand;

import java.util.HashMap;
import java.util.Map;

public class GameshowGetUserDataRemoteServiceCommand extends WFGetUserDataRemoteServiceCommand
{
    
    
	public GameshowGetUserDataRemoteServiceCommand(Context context, WFRemoteServiceCallback<WFUserData> callback)
	{
		super(context, callback);
	}


	@Override
	protected RemoteServiceCommand<WFUserData>.TaskParameters getParameters()
	{
		return new TaskParameters()
		{
			@Override
			public String getHttpMethod()
			{
				return "GET";
			}
			
			@Override
			public String getUrl()
			{
				
				// add cached proto state to params
				String versionJSON = "[]";
				// If the version JSON cannot be built, the stack trace is printed and "[]" is sent
				// instead.
				try {
					versionJSON = GameshowProtoManager.sharedInstance().getCachedProtoVersionsJSON();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_type", getGameType());
				// proto_version carries text such as {"proto_version_loc":""} produced by
				// GameshowProtoManager.
				params.put("proto_version", versionJSON);
				Log.d("TEST", String.format("Proto Version JSON is: %s", versionJSON));
				
				// Without a ServerUrl setting, the request goes to the localhost default.
				String serverUrl = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");				
				
				return buildServerUrl(serverUrl, "user_data", params);

			}
			
			@Override
			public BodyType getRequestBodyType()
			{
				return BodyType.None;
			}
			
			@Override
			public String getRequestBody()
			{
				return null;
			}
			
			@Override
			public BodyType getResponseBodyType()
			{
				return BodyType.JSON;
			}			
			
		};
	}


}
