/*
 * Stores the connection-type string that ApplicationUtils returns for the kept context as its only
 * value on each collection. Start and stop do nothing.
 */
package com.meldelix.toybox.benchmark.metric;

import android.content.Context;

import com.meldelix.toybox.utils.ApplicationUtils;

/**
 * This captures the connectivity type.
 */
public class ConnectivityMetric extends AbstractCollectableMetric {
    public static final String NAME = "Connectivity";

    public static final int CONN_TYPE = 0;

    private static final String[] KEYS = new String[] {
            "Connection Type",
    };

    /**
     * Held for the metric's lifetime and passed to the helper on every collection.
     */
    private Context mContext;

    public ConnectivityMetric(Context pContext) {
        super(ConnectivityMetric.NAME, KEYS);

        mContext = pContext;
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        mValues[CONN_TYPE] = ApplicationUtils.getConnectionType(mContext);
    }
}
