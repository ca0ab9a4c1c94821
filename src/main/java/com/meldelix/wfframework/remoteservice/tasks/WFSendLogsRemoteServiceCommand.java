/*
 * Uploads a list of log lines to the logs resource by POST with an XML body. The lines are joined
 * with commas into one string before serialization. The reply body is not parsed: parseXml returns
 * null, so onComplete receives null on success.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WFSendLogsRemoteServiceCommand extends WFRemoteServiceCommand<Void> {

    private List<String> mLogs;

    public WFSendLogsRemoteServiceCommand(Context context, List<String> logs,
            WFRemoteServiceCallback<Void> callback) {
        super(context, callback);
        mLogs = logs;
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
                return buildServerUrl(Toybox.getConfigManager().getString("ServerUrl", "http://localhost"), LOGS_RESOURCE,
                        null);
            }

            @Override
            public BodyType getRequestBodyType() {
                return BodyType.XML;
            }

            @Override
            public String getRequestBody() {
                // ["a","b"] becomes "a,b" and an empty list becomes "". A null list passes null to
                // serializeLogs.
                return WFFramework.getSerializer().serializeLogs(listToString(mLogs, ","));
            }

            @Override
            public BodyType getResponseBodyType() {
                return BodyType.XML;
            }
        };
    }

    @Override
    protected Void parseJson(JSONObject result) throws JSONException {
        // Fails only with assertions enabled; otherwise yields a null result.
        assert false: "JSON not supported by service";
        return null;
    }

    @Override
    protected Void parseXml(String body) throws IOException {
        return null;
    }

}
