/*
 * Caches bitmaps as PNG files on external storage, keyed by a numeric id and a folder name.
 * getPath builds the file path, and the load, save and delete methods act only while external
 * storage is mounted. Loading returns null when the file is missing or storage is unavailable, and
 * saving never replaces an existing file.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.meldelix.toybox.ToyboxConstants;

import java.io.File;
import java.io.FileOutputStream;

public class SDUtils {
    private static final String LOG_TAG = SDUtils.class.getSimpleName();

    public static String getPath(Context xiContext, long xiFbid, String xiBaseName) {
        // For example, id 42 with base name "avatars" gives <external root>/<SD_CARD_LOC>/<package
        // name>/cache/avatars/42.png.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ToyboxConstants.SD_CARD_LOC + File.separator + ApplicationUtils.getPackageName(xiContext) + File.separator + "cache" + File.separator + xiBaseName + File.separator + xiFbid + ".png";
        return filePath;
    }

    public static Bitmap checkSDForBitmap(Context xiContext, long xiFbid, String xiBaseName) {
        Bitmap retVal = null;

        String filePath = getPath(xiContext, xiFbid, xiBaseName);

        String cardState = Environment.getExternalStorageState();
        // When storage is not mounted, the method returns null without touching the file system.
        if (cardState.equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(filePath);
            if (f.exists()) {
                // decodeFile returns null if the file cannot be decoded, so callers get null both
                // for a miss and for an unreadable file.
                retVal = BitmapFactory.decodeFile(filePath);
            }
        }
        return retVal;
    }

    public static void saveBitmapToSD(Context xiContext, android.graphics.Bitmap xiImage, long xiFbid, String xiBaseName) {
        String filePath = getPath(xiContext, xiFbid, xiBaseName);
        String cardState = Environment.getExternalStorageState();
        if (cardState.equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(filePath);

            // An existing file is kept, so writing a new image for the same id needs
            // deleteFBImageFromSD first.
            if (!f.exists()) {
                File dirs = f.getParentFile();
                // Missing parent folders are created; if that fails, nothing is written and no
                // error is reported.
                if (dirs.exists() || dirs.mkdirs()) {
                    try {
                        FileOutputStream stream = new FileOutputStream(filePath);
                        // PNG is lossless, so Android ignores the quality value of 90.
                        xiImage.compress(Bitmap.CompressFormat.PNG, 90, stream);
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public static void deleteFBImageFromSD(Context xiContext, long xiFbid, String xiBaseName) {
        String cardState = Environment.getExternalStorageState();
        if (cardState.equals(Environment.MEDIA_MOUNTED)) {
            String filePath = getPath(xiContext, xiFbid, xiBaseName);
            File f = new File(filePath);
            if (f.exists()) {
                // The result of delete is not checked, so a failed delete goes unnoticed.
                f.delete();
            }
        }
    }
}
