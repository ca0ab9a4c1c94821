/*
 * Updates a user's stored profile with a PUT to users/<id>, sending email, password, name and
 * phone number as a form-encoded body built by the framework serializer. The XML reply is accepted
 * but not read, because parseXml returns null. parseJson asserts, since this request declares an
 * XML response type.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSetUserInfoRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

	private long			mUserId;
	private String 			mEmailAddress;
	private String 			mPassword;
	private String 			mName;
	private String 			mPhoneNumber;
	
	public WFSetUserInfoRemoteServiceCommand(Context context, long userId, String emailAddress, String password, String name, String phoneNumber, WFRemoteServiceCallback<Void> callback) {
		super(context, callback);
		
		mUserId = userId;
		mEmailAddress = emailAddress;
		mPassword = password;		
		mName = name;
		mPhoneNumber = phoneNumber;
	}

	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() {

			@Override
			public String getHttpMethod() {
				return "PUT";
			}

			@Override
			public String getUrl() {
				// The user id is appended to the path, so id 42 gives users/42. No query
				// parameters are passed.
				return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
				  		  			  "users/" + mUserId,
				  		  			  null);
			}

			@Override
			public BodyType getRequestBodyType() {
				return BodyType.FormEncoded;
			}

			@Override
			public String getRequestBody() {
				// The body is rebuilt by the serializer each time it is requested, from the four
				// fields set in the constructor. Null fields are passed through as given, and
				// their encoding is decided by the serializer.
				return WFFramework.getSerializer().serializeUserFields(mEmailAddress, mPassword, mName, mPhoneNumber);
			}

			@Override
			public BodyType getResponseBodyType() {
				return BodyType.XML;
			}
			
		};
	}

	@Override
	protected Void parseXml(String xml) throws IOException {
		return null;
	}

	@Override
	protected Void parseJson(JSONObject json) throws JSONException {
		assert(false) : "JSON not supported by service";
		return null;
	}

}
