/*
 * Reads the last battery-changed broadcast on each collection, with no receiver registered, and
 * stores charge percent, temperature and voltage as strings. The context passed in is kept and
 * used on every collection.
 */
package com.meldelix.toybox.benchmark.metric;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMetric extends AbstractCollectableMetric {
    public static final String NAME = "Battery Level";

    public static final int LEVEL = 0;
    public static final int TEMPERATURE = 1;
    public static final int VOLTAGE = 2;

    private static final String[] KEYS = new String[] {
            "Battery %",
            "Battery Temp (0.1 C)",
            "Battery Voltage (mV or V)"
    };

    private Context mContext;

    public BatteryMetric(Context pContext) {
        super(BatteryMetric.NAME, KEYS);

        mContext = pContext;
    }

    @Override
    protected void updateValues(long timeSinceLastCollection) throws Exception {
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Missing extras default to 0 for level and 100 for scale, so absent data reads as 0
        // percent.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Multiplying before dividing keeps integer precision: level 45 with scale 50 gives
        // 4500/50 = 90. A scale of 0 throws, which collectMetric catches and logs.
        level *= 100;
        level /= scale;
        mValues[LEVEL] = Integer.toString(level);         // Battery level from 0 - 100.

        int temperature = batteryIntent.getIntExtra (BatteryManager.EXTRA_TEMPERATURE, 0);
        mValues[TEMPERATURE] = Integer.toString(temperature);      // Battery temp in 0.1 C.

        int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        mValues[VOLTAGE] = Integer.toString(voltage);              // Battery voltage in mV.
    }
}
