package com.meldelix.toybox.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.UuidManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Facts about the device, and the on-device cache of downloaded files (patched assets and other
 * downloads), kept under one root directory by relative name.
 */
public final class CurrentDevice {

    /**
     * The folder name under the storage base, used by both internal and external storage.
     */
    private static final String CACHE_ROOT = "asset_cache";
    private static final String OPERATING_SYSTEM = "Android";

    private CurrentDevice() {
    }

    public static boolean hasActiveNetwork(Context context) {
        return Reachability.hasActiveNetwork(context);
    }

    /**
     * The stable id of this installation sent to the servers (core's persisted UUID).
     */
    public static String getDeviceId(Context context) {
        return UuidManager.getUuid(context);
    }

    public static String getModel() {
        // Empty instead of null, so getModelAndVersion never shows "null".
        return Build.MODEL != null ? Build.MODEL : "";
    }

    /**
     * The model followed by the OS version, e.g. "Nexus S 4.0.4".
     */
    public static String getModelAndVersion() {
        return getModel() + " " + getOSVersion();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    public static String getOperatingSystem() {
        return OPERATING_SYSTEM;
    }

    /**
     * The line-1 number, or null when unknown or when the app may not read the phone state.
     */
    public static String getMyPhoneNumber(Context context) {
        // Checked first, so a denied permission returns null without touching TelephonyManager.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm != null ? tm.getLine1Number() : null;
            // An empty number is reported as null, so callers only need to test for null.
            return (number != null && number.length() > 0) ? number : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isHoneycombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static int getDevicePixelDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getDeviceScreenLayout(Context context) {
        return context.getResources().getConfiguration().screenLayout;
    }

    /**
     * The absolute path of the cache root: on external storage when asked for and mounted,
     * otherwise in the app's private files.
     */
    public static String getDefaultStorageLocation(Context context, boolean preferExternal) {
        File base = null;
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalFilesDir may still return null, and that falls back to the private files
            // below.
            base = context.getExternalFilesDir(null);
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        File root = new File(base, CACHE_ROOT);
        // Runs on every call. When the root already exists it does nothing.
        root.mkdirs();
        return root.getAbsolutePath();
    }

    /**
     * The cache file for a relative name (it need not exist); null for a name that would leave the
     * cache root.
     */
    public static File getCacheFile(Context context, String relativeName) {
        if (relativeName == null) {
            return null;
        }
        // Lookups always use the private root, never external storage.
        File root = new File(getDefaultStorageLocation(context, false));
        File file = new File(root, relativeName);
        try {
            // Canonical paths resolve ".." and links, so "../x" is refused. The separator suffix
            // stops a sibling folder such as "asset_cache2" from passing, and it also refuses a
            // name that resolves to the root itself.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return null;
        }
        return file;
    }

    public static boolean doesCacheFileExist(Context context, String relativeName) {
        File file = getCacheFile(context, relativeName);
        // isFile, so a directory with the same name does not count as cached.
        return file != null && file.isFile();
    }

    /**
     * An open stream on the cached file, or null when it is not cached.
     */
    public static InputStream getCacheFileInputStream(Context context, String relativeName) throws IOException {
        File file = getCacheFile(context, relativeName);
        if (file == null || !file.isFile()) {
            return null;
        }
        return new FileInputStream(file);
    }

    /**
     * Writes (replaces) the cached file, creating its folders; false when it could not be written.
     */
    public static boolean writeCacheDataAsBytes(Context context, String relativeName, byte[] data) throws IOException {
        File file = getCacheFile(context, relativeName);
        if (file == null || data == null) {
            return false;
        }
        File dir = file.getParentFile();
        // Throws rather than returning false, so a storage failure can be told apart from a
        // rejected name or null data.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        return FileUtils.saveToFile(dir, file.getName(), data, false);
    }
}
