package com.meldelix.wfframework.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.datamodel.WFAppConfig;

import java.util.List;

/**
 * All checks must pass for C2DM to be used; any failing check makes the device fall back to
 * whatever non-push behaviour callers provide.
 */
public class C2dmAvailability {

    private static final String LOG_TAG = C2dmAvailability.class.getSimpleName();

    /**
     * Returns true if C2DM is supported by this device, the application being run is
     * from the Google Play store, C2DM is enabled in the app config, the appropriate permissions
     * are set and the C2DM receiver is registered.  False otherwise
     *
     * @param pContext
     * @return true if C2DM is supported and permissions are set, false otherwise
     */
    public static boolean isC2dmSupported(Context pContext) {
        // Checks are ordered cheapest first, and && short-circuits, so the package manager is only
        // queried once the SDK level, install source and config flag all allow push.
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO
                && WFApplication.getAppSku(pContext).getInstallationSource() == WFApplication.InstallationSource.GooglePlayStore
                && WFAppConfig.isC2dmEnabled()
                && hasC2dmPermissions(pContext)
                && isReceiverRegistered(pContext);
    }

    /**
     * Returns true if this application has the required permissions defined for it to access C2DM, false otherwise.
     *
     * @param pContext
     * @return true if this application has the required C2DM permissions defined, false otherwise.
     */
    private static boolean hasC2dmPermissions(Context pContext) {

        boolean hasCorrectPermissionsDefined = true;

        // Get the context's package name
        String packageName = pContext.getPackageName();

        PackageManager pm = pContext.getPackageManager();

        // Check that com.google.android.c2dm.permission.RECEIVE and the app's C2D_MESSAGE permission are granted
        int random_perm = pm.checkPermission("com.google.android.c2dm.permission.RECEIVE", packageName);
        int c2dm_perm = pm.checkPermission(packageName + ".permission.C2D_MESSAGE", packageName);

        // Both permissions must be granted; either one missing makes the whole check false.
        if (random_perm != PackageManager.PERMISSION_GRANTED
                || c2dm_perm != PackageManager.PERMISSION_GRANTED) {

            hasCorrectPermissionsDefined = false;
        }

        return hasCorrectPermissionsDefined;
    }

    private static boolean isReceiverRegistered(Context context) {

        String packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();

        // Check that the c2dm receiver is used by the application
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The package name is added as a category so only receivers filtering on this app's own
        // category match, not other apps' C2DM receivers.
        intent.addCategory(packageName);

        Intent intentReg = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intentReg.addCategory(packageName);

        List<ResolveInfo> receives = pm.queryBroadcastReceivers(intent, 0);
        List<ResolveInfo> registers = pm.queryBroadcastReceivers(intentReg, 0);
        // Both the RECEIVE and REGISTRATION actions need a matching receiver; an empty result for
        // either means push messages or registration replies would have nowhere to go.
        return !receives.isEmpty() && !registers.isEmpty();
    }
}
