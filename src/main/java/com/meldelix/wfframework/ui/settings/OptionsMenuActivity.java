/*
 * Shows an options screen by setting one fixed layout as its content; it builds no preferences in
 * code, so everything shown comes from that layout resource.
 */
package com.meldelix.wfframework.ui.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.meldelix.wfframework.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OptionsMenuActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu_activity);
    }
}
