/*
 * Sends one POST of batched stats to the server URL plus "/stats/batch", using Gson to serialize
 * the payload as the JSON body. The request is described to the base RemoteServiceCommand through
 * getParameters and addCustomHeaders. The headers identify the app, device and platform, turn off
 * caching, and are then open to the optional detailer. Nothing is parsed from the response, and
 * after execution the only action is to log an error when the base reports a nonzero error code.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.MapUtils;
import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts batched analytics stats to the analytics server.
 */

public class AnalyticsRemoteServiceCommand extends RemoteServiceCommand<Void>{

    private static final String ANDROID = "Android";
    private static final String ANDROID_HD = "AndroidHD";
    protected static final String STATS_RESOURCE = "stats/batch";
    private static final String LOG_TAG = AnalyticsRemoteServiceCommand.class.getSimpleName();
    private AnalyticsDetailer mDetailer;
    /**
     * Names map to lists of string records, which Gson writes as a JSON object whose values are
     * arrays of objects, for example {"counts":[{"k":"v"}]}.
     */
    private Map<String,List<Map<String, String>>> mPayload;
    private String mServerUrl;

    protected AnalyticsRemoteServiceCommand(
            final Context context,
            final String serverUrl,
            final Map<String,List<Map<String, String>>> payload,
            final AnalyticsDetailer detailer) {
        super(context);
        mPayload = payload;
        mServerUrl = serverUrl;
        mDetailer = detailer;
    }

    /**
     * Devices on Honeycomb or later report AndroidHD, and older ones report Android.
     */
    private static String getPlatform(){
        return CurrentDevice.isHoneycombOrHigher() ? ANDROID_HD : ANDROID;
    }

    /**
     * With software name "Game" and version "1.2", User-Agent becomes "GameAndroid/1.2" and
     * X-Product becomes "Game/1.2". Spaces in the OS version and model are replaced by %20, so "A
     * B" is sent as "A%20B".
     */
    @Override
    protected void addCustomHeaders(HttpRequest httpRequest) {
        // Add User-Agent
        httpRequest.setHeader("User-Agent",Toybox.getConfigManager().getSoftwareName() + "Android/" + Toybox.getConfigManager().getSoftwareVersion());

        // Add Device-OS
        httpRequest.setHeader("Device-OS",CurrentDevice.getOSVersion().replace(" ", "%20"));

        //Add Device-Id
        httpRequest.setHeader("Device-Id",CurrentDevice.getDeviceId(mContext));

        //Add Device-Model
        httpRequest.setHeader("Device-Model",CurrentDevice.getModel().replace(" ", "%20"));

        //Add Device-Platform
        httpRequest.setHeader("Device-Platform",getPlatform());

        //Add X-Product
        httpRequest.setHeader("X-Product", Toybox.getConfigManager().getSoftwareName() + "/" + Toybox.getConfigManager().getSoftwareVersion());

        // Add httpRequest cache headers
        httpRequest.setHeader("Cache-Control", "no-cache");
        httpRequest.setHeader("Pragma", "no-cache");

        // Runs last, so a detailer can replace any header set above, because setHeader overwrites
        // an existing header of the same name.
        if (mDetailer != null) {
            mDetailer.addCustomHeaders(httpRequest);
        }
    }

    /**
     * With base "S" and resource "stats/batch" the result is "S/stats/batch". A non-null map such
     * as {a="b c"} appends "?a=b+c", because URLEncodedUtils form-encodes spaces as plus signs.
     */
    protected String buildServerUrl(String serverUrl, String resourceLocation, Map<String, String> parameters) {
        StringBuilder urlBuilder = new StringBuilder(serverUrl);
        urlBuilder.append("/").append(resourceLocation);

        if (parameters != null) {
            urlBuilder.append("?").
            append(URLEncodedUtils.format(MapUtils.convertMapToNameValuePairList(parameters), "UTF-8"));
        }
        return urlBuilder.toString();
    }

    @Override
    public void postExecuteOnCallbackThread() {
    }

    @Override
    public void postExecuteOnCurrentThread() {
        // A failure is only logged here; nothing is retried or handed back to callers.
        if (mErrorCode != 0) {
            Log.e(LOG_TAG, "Error posting the analytics to the server: " + mErrorMessage);
        }
    }

    @Override
    public void preExecute() {
    }

    @Override
    protected void readCustomHeaders(HttpResponse httpResponse) {
    }

    @Override
    protected void parseXmlErrors(String xmlDocument) throws IOException {
    }

    @Override
    protected void parseJsonErrors(JSONObject json) throws JSONException {
    }

    /**
     * The result type is Void, so every parse hook returns null even though the response is
     * declared as JSON.
     */
    @Override
    protected Void parseJson(JSONObject jsonObject) throws JSONException {
        // This method is not implemented.
        return null;
    }

    @Override
    protected Void parseJsonArray(JSONArray jsonObject) throws JSONException {
        // This method is not implemented.
        return null;
    }

    @Override
    protected Void parseXml(String xmlDocument) throws IOException {
        // This method is not implemented.
        return null;
    }

    @Override
    protected void parseJsonArrayErrors(JSONArray jsonArray) throws JSONException {
        // This method is not implemented.
    }

    @Override
    protected RemoteServiceCommand<Void>.TaskParameters getParameters() {
        return new TaskParameters() {

            @Override
            public String getHttpMethod() {
                return "POST";
            }

            @Override
            public String getUrl() {
                // Passes null parameters, so the stats URL never carries a query string.
                return buildServerUrl(mServerUrl, STATS_RESOURCE, null);
            }

            @Override
            public RemoteServiceCommand.BodyType getRequestBodyType() {
                return RemoteServiceCommand.BodyType.JSON;
            }

            @Override
            public String getRequestBody() {
                // Serializes mPayload when the body is requested, not at construction, so changes
                // made to the map before sending are included.
                Gson gson = new Gson();
                return gson.toJson(mPayload);
            }

            @Override
            public RemoteServiceCommand.BodyType getResponseBodyType() {
                return RemoteServiceCommand.BodyType.JSON;
            }
        };
    }
}
