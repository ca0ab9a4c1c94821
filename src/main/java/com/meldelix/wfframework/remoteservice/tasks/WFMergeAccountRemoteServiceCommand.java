/*
 * Sends a PUT request to the server's users/merge.json endpoint, passing the stored email,
 * password and auth token along with the authenticated user's server id, and expects no response
 * body. The constructor only stores the credentials. getParameters returns an anonymous
 * TaskParameters whose getters build the request when they are called. The URL carries the
 * configured server address and the to_user_id query parameter, and the body is form-encoded.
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

public class WFMergeAccountRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

    private String mEmail;
    private String mPassword;
    private String mAuthToken;

    public WFMergeAccountRemoteServiceCommand(Context context, String email, String password, String authToken,
                                              WFRemoteServiceCallback<Void> callback) {
        super(context, callback);

        mEmail = email;
        mPassword = password;
        mAuthToken = authToken;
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
                Map<String, String> params = new HashMap<String, String>();
                // The server id is read on each getUrl call rather than at construction, so
                // mAuthenticatedUser must already be set by then.
                params.put("to_user_id", String.valueOf(mAuthenticatedUser.getServerId()));

                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "users/merge.json", params);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.FormEncoded;
            }

            @Override
            public String getRequestBody() {
                // The credentials go in the body, as for the merge preview, so they stay out of the URL.
                return WFPreviewMergeAccountRemoteServiceCommand.mergeCredentialsBody(mEmail, mPassword, mAuthToken);
            }

            @Override
            public BodyType getResponseBodyType() {
                // With no response body, neither parser below has any data to handle.
                return BodyType.None;
            }
        };
    }

    @Override
    protected Void parseJson(JSONObject json) throws JSONException {
        // With assertions disabled in Java, this and parseXml simply return null.
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected Void parseXml(String data) throws IOException {
        assert false : "XML not supported by service";
        return null;
    }
}
