/*
 * Looks up a user either by numeric ID or by name with a GET to the users endpoint, and parses the
 * XML reply into a WFUser through the framework serializer. The constructor that is used decides
 * which query parameter is sent. Both fields are set at construction and read when getUrl builds
 * the query.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for getting user by ID or by name.
 */
public class WFGetUserRemoteServiceCommand extends WFRemoteServiceCommand<WFUser> {

    /**
     * -1 means no ID. The name constructor leaves it at this value, so getUrl skips the id
     * parameter.
     */
    private long mUserId = -1;
    private String mName;

    /**
     * Construct command using supplied Name
     */
    public WFGetUserRemoteServiceCommand(Context context, String name, WFRemoteServiceCallback<WFUser> callback) {
        super(context, callback);
        mName = name;
    }

    /**
     * Construct command using supplied ID
     */
    public WFGetUserRemoteServiceCommand(Context context, long userId, WFRemoteServiceCallback<WFUser> callback) {
        super(context, callback);
        mUserId = userId;
        mName = null;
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
                // Only positive IDs are sent. An ID of 42 yields id=42, while an ID of 0 or below
                // adds nothing, and if the name is also null the request carries no query
                // parameters.
                if (mUserId > 0) {
                    addParams(params, "id", String.valueOf(mUserId));
                }
                // Only the name constructor can make this non-null, and it leaves the ID at -1. So
                // at most one of id and name is added for a command built through these
                // constructors.
                if (mName != null) {
                    addParams(params, "name", mName);
                }

                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), "users", params);
            }

            @Override
            public BodyType getRequestBodyType() {
                return null;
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
    protected WFUser parseJson(JSONObject json) throws JSONException {
        // json is not supported for this service
        assert false : "JSON not supported by service";
        return null;
    }

    @Override
    protected WFUser parseXml(String data) throws IOException {
        return WFFramework.getSerializer().parseUser(data);
    }
}
