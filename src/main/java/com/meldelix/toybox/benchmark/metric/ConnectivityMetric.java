package com.meldelix.toybox.benchmark.metric;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This captures the connectivity type.
 */
public class ConnectivityMetric extends AbstractCollectableMetric {
    public static final String NAME = "Connectivity";

    public static final int CONN_TYPE = 0;

    private static final String[] KEYS = new String[] {
            "Connection Type",
    };

    private Context mContext;

    public ConnectivityMetric(Context pContext) {
        super(ConnectivityMetric.NAME, KEYS);

        mContext = pContext;
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which is reported as "None".
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        String desc;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    desc = "WWAN";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    desc = "Wifi";
                    break;
                default:
                    // Other network types use the platform's own type name.
                    desc = networkInfo.getTypeName();
            }
        } else {
            desc = "None";
        }

        mValues[CONN_TYPE] = desc;
    }
}
