/*
 * Signs a user in with an email address and password. getUrl adds login parameters built from the
 * context and the email, and the body is an XML document of both fields produced by the
 * serializer. The XML reply is parsed into a WFUser, and before it is returned parseXml stores
 * encoded credentials on that user. HTTP error codes are mapped to login-specific errors.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WFLoginUserRemoteServiceCommand extends WFRemoteServiceCommand<WFUser> {
    private String mEmailAddress;
    private String mPassword;

    public WFLoginUserRemoteServiceCommand(Context context, String emailAddress, String password, WFRemoteServiceCallback<WFUser> callback ) {
        super(context, callback);
        mEmailAddress = emailAddress;
        mPassword = password;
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
                // The email goes into the query through buildLoginParams and also into the request
                // body together with the password.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"),
                        "sessions/create", buildLoginParams(mContext, mEmailAddress));
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                return WFFramework.getSerializer().serializeLoginFields(mEmailAddress, mPassword);
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    @Override
    protected WFUser parseJson(JSONObject json) throws JSONException {
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected WFUser parseXml(String data) throws IOException {
        // The result of parseUser is dereferenced immediately, so a null user here throws
        // NullPointerException.
        WFUser user = WFFramework.getSerializer().parseUser(data);
        // The stored credentials pair the email read back from the server's reply, not the address
        // given to the constructor, with the password given to the constructor.
        user.setEncodedAuthentication(user.getEmailAddress(), mPassword);
        return user;
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        // This uses the same mapping as the token login for 404, 412, 401, 409 and 400, and adds
        // 417 for PasswordNotSet. For example, 401 becomes IncorrectPassword, and any unlisted
        // code goes to the base mapping.
        if (serverErrorCode == 404) {
            return WFRemoteServiceErrorCode.UserNotFound;
        }
        else if (serverErrorCode == 412) {
            return WFRemoteServiceErrorCode.UsernameAlreadyExists;
        }
        else if (serverErrorCode == 401) {
            return WFRemoteServiceErrorCode.IncorrectPassword;
        }
        else if (serverErrorCode == 409) {
            return WFRemoteServiceErrorCode.UnactivatedAccount;
        }
        else if (serverErrorCode == 400) {
            return WFRemoteServiceErrorCode.LoginFailed;
        }
        else if (serverErrorCode == 417) {
            return WFRemoteServiceErrorCode.PasswordNotSet;
        }
        else {
            return super.translateServerErrorCode(serverErrorCode);
        }
    }
}
