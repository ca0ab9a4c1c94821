/*
 * Reports Twitter support as true when the device's Android API level is 8 or higher.
 */
package com.meldelix.wfframework;

import android.os.Build;

public class WFFrameworkUtils {

    private static final int FROYO_VERSION_CODE = 8;
    
    public static boolean isTwitterSupported(){
        return (Build.VERSION.SDK_INT >= FROYO_VERSION_CODE);
    }
}
