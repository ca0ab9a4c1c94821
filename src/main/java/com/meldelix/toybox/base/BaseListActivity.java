/*
 * List-based screen that reports its start and stop to the analytics and performance metric
 * managers, each call made after the framework's own lifecycle handling.
 */
package com.meldelix.toybox.base;

import android.app.ListActivity;

import com.meldelix.toybox.Toybox;

public abstract class BaseListActivity extends ListActivity {

    @Override
    public void onStart() {
        super.onStart();
        Toybox.getAnalyticsManager().onStart(this);
        Toybox.getPerformanceMetricManager().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        Toybox.getAnalyticsManager().onStop(this);
        Toybox.getPerformanceMetricManager().onStop();
    }
}
