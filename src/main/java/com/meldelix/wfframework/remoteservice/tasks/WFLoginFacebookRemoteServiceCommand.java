/*
 * Signs a user in with an access token. It POSTs an XML body, built by the serializer from the
 * token, to the sessions/create endpoint and parses the XML reply into a WFUser. No query
 * parameters are supplied. Failing HTTP status codes are mapped to login-specific error codes
 * before falling back to the base mapping.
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

public class WFLoginFacebookRemoteServiceCommand extends WFRemoteServiceCommand<WFUser> {
    private final String mAccessToken;

    public WFLoginFacebookRemoteServiceCommand(Context context, String accessToken, WFRemoteServiceCallback<WFUser> callback) {
        super(context, callback);
        mAccessToken = accessToken;
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            @Override
            public String getUrl() {
                // The format call joins the two pieces into sessions/create. Null is passed as the
                // parameter map, so this command adds no query parameters.
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), String.format("%s%s", "sessions", "/create"), null);
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                // The body is built from the final token field each time it is requested.
                return WFFramework.getSerializer().serializeLoginFacebookFields(mAccessToken);
            }

            @Override
            public String getHttpMethod() {
                return "POST";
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
        return WFFramework.getSerializer().parseUser(data);
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int serverErrorCode) {
        // Each listed code maps to one login error: for example, 409 becomes UnactivatedAccount
        // and 400 becomes LoginFailed. Any other code, such as 500, goes to the base class
        // mapping.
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
        else {
            return super.translateServerErrorCode(serverErrorCode);
        }
    }
}
