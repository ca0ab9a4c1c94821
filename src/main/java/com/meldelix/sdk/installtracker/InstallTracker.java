/*
 * Sends tracking events to a server named in the manifest. Each public method builds its extra
 * fields and hands them to track. track adds the game id, device id, referral string and client
 * clock time, then queues a JSON POST on a client it creates on first use. The singleton keeps the
 * application context and reads the server URL once, when it is created; without that URL, events
 * are built and logged but never queued. Replies come back through a listener that only logs
 * whether the event was accepted.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.UuidManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the app's life events (launch, open, close, network mapping, tutorial done, payment) to
 * the install tracking server, each with the device id and the install referrer. Each event is a
 * JSON POST to the server's base URL followed by the event name; the reply is
 * {"result": "success"|..., "data": ..., "msg": ...}. The base URL is the manifest meta-data
 * SERVER_URL_META_DATA; without it events are only logged.
 */
public class InstallTracker {
    private static final String TAG = InstallTracker.class.getSimpleName();

    public static final String SERVER_URL_META_DATA = "com.meldelix.sdk.installtracker.SERVER_URL";

    private static InstallTracker sInstance;

    private final Context mContext;
    private final String mServerUrl;
    private TrackerClient mClient;

    /**
     * Synchronized so that two first callers on different threads share one instance; it keeps the
     * application context, so the singleton never holds a caller's activity.
     */
    public static synchronized InstallTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    private InstallTracker(Context context) {
        mContext = context;
        // Read only here, so the URL stays fixed for the life of the singleton; it is null when
        // the meta-data is missing or cannot be read.
        mServerUrl = readServerUrl(context);
    }

    private static String readServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(SERVER_URL_META_DATA);
        } catch (Exception e) {
            Log.e(TAG, "Could not read the install tracker URL from the manifest", e);
            return null;
        }
    }

    public void appLaunch(String gameId) {
        track("app_launch", gameId, null);
    }

    public void appOpen(String gameId) {
        track("app_open", gameId, null);
    }

    public void appClose(String gameId) {
        track("app_close", gameId, null);
    }

    public void networkMap(String gameId, String snid, String snuid) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("snid", snid);
        fields.put("snuid", snuid);
        track("network_map", gameId, fields);
    }

    public void ftueComplete(String gameId, String step, String detail) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("step", step);
        fields.put("detail", detail);
        track("ftue_complete", gameId, fields);
    }

    /**
     * A NaN or infinite amount makes JSONObject.put throw, so track logs the failure and drops the
     * event.
     */
    public void paymentReceived(String gameId, double amount) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("amount", amount);
        track("payment_received", gameId, fields);
    }

    /**
     * Synchronized so that concurrent callers cannot both create mClient.
     */
    private synchronized void track(final String event, String gameId, Map<String, Object> fields) {
        JSONObject body = new JSONObject();
        try {
            body.put("game_id", gameId);
            body.put("device_id", UuidManager.getUuid(mContext));
            body.put("referrer", ReferralReceiver.getReferralString(mContext));
            // Milliseconds since the epoch on the device clock, taken when the event is built.
            body.put("client_time", System.currentTimeMillis());
            // Extra fields go in after the common ones, so a field named game_id, device_id,
            // referrer or client_time would replace the common value.
            if (fields != null) {
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    body.put(field.getKey(), field.getValue());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not build " + event, e);
            return;
        }

        // Checked after the body is built, so the log line shows exactly what would have been
        // sent.
        if (mServerUrl == null) {
            Log.d(TAG, "No install tracker server, not sent: " + event + " " + body);
            return;
        }
        // Created only for the first event that is actually sent, so an app without a server URL
        // never makes a client.
        if (mClient == null) {
            mClient = new TrackerClient(mContext);
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // No separator is added, so the server URL must already end where an event name can
        // follow; for example, a base ending in '/' gives that base followed by app_open.
        mClient.addRequestToQueue(new HttpPostRequest(mServerUrl + event, headers, body.toString().getBytes(), new ResponseListener<HttpEntity>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, HttpEntity data) {
                InstallTrackerResponse response;
                try {
                    // A body that cannot be read or is not JSON falls back to an empty response
                    // object instead of escaping the callback.
                    response = new InstallTrackerResponse(EntityUtils.toString(data));
                } catch (JSONException e) {
                    response = new InstallTrackerResponse();
                } catch (IOException e) {
                    response = new InstallTrackerResponse();
                }
                if (response.isSuccess()) {
                    Log.d(TAG, event + " tracked");
                } else {
                    Log.w(TAG, event + " not tracked: " + response.getMsg());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, HttpEntity data) {
                // Transport and HTTP failures are only logged; the event is not retried here.
                Log.w(TAG, event + " not tracked: " + errorCode + " " + errorMessage);
            }
        }));
    }

    private static class TrackerClient extends BaseClient {
        TrackerClient(Context context) {
            super(context);
        }

        @Override
        public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queuedRequests) {
            return queuedRequests;
        }
    }
}
