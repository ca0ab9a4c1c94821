package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.MapUtils;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Previews merging two accounts and returns both users, the current one first and the secondary
 * one second.
 */
public class WFPreviewMergeAccountRemoteServiceCommand extends WFRemoteServiceCommand<List<WFUser>> {

    private String mEmail;
    private String mPassword;
    private String mAuthToken;

    public WFPreviewMergeAccountRemoteServiceCommand(Context context, String email, String password, String authToken, WFRemoteServiceCallback<List<WFUser>> callback) {
        super(context, callback);
        mEmail = email;
        mPassword = password;
        mAuthToken = authToken;
    }

    @Override
    protected RemoteServiceCommand.TaskParameters getParameters() {
        return new RemoteServiceCommand.TaskParameters() {
            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getUrl() {
                String server = Toybox.getConfigManager().getString("ServerUrl", "http://localhost");

                String serverUrl = buildServerUrl(server, "users/preview_merge.json", null);
                return serverUrl;
            }

            @Override
            public RemoteServiceCommand.BodyType getRequestBodyType() {
                return BodyType.FormEncoded;
            }

            @Override
            public String getRequestBody() {
                return mergeCredentialsBody(mEmail, mPassword, mAuthToken);
            }

            @Override
            public RemoteServiceCommand.BodyType getResponseBodyType() {
                // The response is a bare JSON array, so parseJsonArray handles it and not
                // parseJson.
                return BodyType.JSONArray;
            }
        };
    }

    /**
     * The form body naming the account to merge, for the preview and the merge itself. Each
     * credential is sent only when it is non-null, so a caller can identify the account to merge by
     * login and password, by token, or by both.
     */
    static String mergeCredentialsBody(String email, String password, String authToken) {
        Map<String, String> bodyParams = new HashMap<String, String>();
        if (email != null) {
            bodyParams.put("merge_login", email);
        }
        if (password != null) {
            bodyParams.put("merge_password", password);
        }
        if (authToken != null) {
            bodyParams.put("merge_token", authToken);
        }
        return URLEncodedUtils.format(MapUtils.convertMapToNameValuePairList(bodyParams), "UTF-8");
    }

    /**
     * Parse the JSONArray that is returned for an account merge as it is not formatted like all of our other return objects
     * @param jsonArray
     * @return
     * @throws org.json.JSONException
     */
    @Override
    protected ArrayList<WFUser> parseJsonArray(JSONArray jsonArray) throws JSONException {
        // Expects at least two objects, each with id, login and name; fewer entries or a missing
        // key throws JSONException.
        JSONObject currentUserObj = (JSONObject)jsonArray.get(0);
        long id = (currentUserObj.getLong("id"));
        String login = (currentUserObj.getString("login"));
        String usrName = (currentUserObj.getString("name"));
        // Only id, login and name are filled; the remaining fields are null, with 0 and -1 in the
        // numeric slots.
        WFUser currentUser = new WFUser(id, login, usrName, null, null, null, null, 0, null, null, null, null, null,
                null, null, -1, null);

        JSONObject secondaryUserObj = (JSONObject)jsonArray.get(1);
        id = (secondaryUserObj.getLong("id"));
        login = (secondaryUserObj.getString("login"));
        usrName = (secondaryUserObj.getString("name"));
        WFUser secondaryUser = new WFUser(id, login, usrName, null, null, null, null, 0, null, null, null, null, null,
                null, null, -1, null);

        // Capacity 2 matches the fixed pair; any entries after the second are ignored.
        ArrayList<WFUser> userList= new ArrayList<WFUser>(2);
        userList.add(currentUser);
        userList.add(secondaryUser);
        return userList;
    }

    /**
     * This service returns a JSONArray only
     * @param json
     * @return ArrayList of Users
     * @throws org.json.JSONException
     */
    @Override
    protected ArrayList<WFUser> parseJson(JSONObject json) throws JSONException {
        assert (false) : "JSON Obj not supported by service";
        return null;
    }

    /**
     * PreviewMergeAccount does not support XML. Ever.
     * @param root   The root node of the XML
     * @return
     * @throws java.io.IOException
     */
    @Override
    protected ArrayList<WFUser> parseXml(String root) throws IOException {
        assert (false) : "XML not supported by service";
        return null;
    }

    @Override
    protected WFRemoteServiceErrorCode translateServerErrorCode(int httpStatusCode) {

        WFRemoteServiceErrorCode serverErrorCode;

        // Both 401 and 412 map to ValidationFailed, so the caller cannot tell them apart.
        if (httpStatusCode == 401 || httpStatusCode == 412) {
            serverErrorCode = WFRemoteServiceErrorCode.ValidationFailed;
        } else {
            //Unknown error. Probably a failure to connect.
            serverErrorCode = super.translateServerErrorCode(httpStatusCode);
        }
        return serverErrorCode;
    }
}
