package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Background task to register an account
 */
public class WFRegisterUserRemoteServiceCommand extends WFRemoteServiceCommand<WFUser> {

    /**
     * Used only to choose between the two meanings of a 412 response; the client does not enforce
     * it before sending.
     */
    private static final int MAX_USERNAME_LENGTH = 40;

    private String mEmailAddress;
	private String mPassword;
    private String mName;
    private String mPhoneNumber;

    /**
     * Registers a new user with the specified information.
     * @param context
     * @param emailAddress
     * @param name
     * @param password
     * @param phoneNumber
     * @param callback Callback that is fired upon error or successful login. Is called on the UI thread.
     */
	public WFRegisterUserRemoteServiceCommand(Context context, String emailAddress, String name, String password
            , String phoneNumber, WFRemoteServiceCallback<WFUser> callback) {
		super(context, callback);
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
                return "POST";
            }

            @Override
            public String getUrl() {
                String resourceURI = "users";
                String server = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");

                // The login parameters are built from the email address and sent in the query
                // string, while the registration fields go in the XML body.
                String serverUrl = buildServerUrl(server, resourceURI, buildLoginParams(mContext, mEmailAddress));

                return serverUrl;
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                return WFFramework.getSerializer().serializeRegistrationFields(mEmailAddress, mName, mPassword, mPhoneNumber);
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    /**
     * JSON responses are not supported for this query
     * @param json
     * @return null
     * @throws JSONException
     */
    @Override
    protected WFUser parseJson(JSONObject json) throws JSONException {
        assert(false) : "JSON not supported by service" ;
        return null;
    }

    /**
     * The server supports XML responses for this query
     * @param root   The root node of the XML
     * @return The updated user information
     * @throws IOException
     */
    @Override
    protected WFUser parseXml(String root) throws IOException {
        // The serializer result is dereferenced at once, so it must not return null.
        WFUser user = WFFramework.getSerializer().parseUser(root);
        // And we save the password there since none is returned from the server
        user.setEncodedAuthentication(user.getEmailAddress(), mPassword);

        return user;
    }


    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int httpStatusCode) {

        WFRemoteServiceErrorCode serverErrorCode;

        // Each status maps to exactly one error code; unlisted statuses go to the shared
        // translation.
        if (httpStatusCode == 404) {
            //User isn't in Words With Friends, i.e. Wrong address
            serverErrorCode = WFRemoteServiceErrorCode.UserNotFound;
        } else if(httpStatusCode == 412) {
            //Username is too long or already taken
            if ((!mName.isEmpty()) && (mName.length() > MAX_USERNAME_LENGTH))
                serverErrorCode = WFRemoteServiceErrorCode.UsernameTooLong;
            else
                serverErrorCode = WFRemoteServiceErrorCode.UsernameAlreadyExists;
        } else if (httpStatusCode == 401) {
            //Password isn't correct, i.e. Wrong password
            serverErrorCode = WFRemoteServiceErrorCode.IncorrectPassword;
        } else if (httpStatusCode == 409) {
            //Account is in-activated
            serverErrorCode = WFRemoteServiceErrorCode.UnactivatedAccount;
        } else if (httpStatusCode == 400) {
            //LoginFailed means the user didn't match basic auth, and their login_token was not authorized
            serverErrorCode = WFRemoteServiceErrorCode.LoginFailed;
        } else {
            //Unknown error. Probably a failure to connect.
            serverErrorCode = super.translateServerErrorCode(httpStatusCode);
        }

        return serverErrorCode;
    }
}
