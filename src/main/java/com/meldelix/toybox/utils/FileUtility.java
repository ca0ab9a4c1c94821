/*
 * Reports a path's total and usable storage in bytes through a subclass picked at runtime by API
 * level. On API 9 (Gingerbread) or later it asks java.io.File; below that, both queries return -1.
 */
package com.meldelix.toybox.utils;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.File;

public abstract class FileUtility {
    /**
     * Builds a new instance on every call, with no caching.
     */
    public static FileUtility getInstance() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            return new FileUtility9();
        } else {
            return new FileUtility1();
        }
    }

    public abstract long getTotalSpace(File path);

    public abstract long getUsableSpace(File path);

    @TargetApi(9)
    private static class FileUtility9 extends FileUtility {
        @Override
        public long getTotalSpace(File path) {
            return path.getTotalSpace();
        }

        @Override
        public long getUsableSpace(File path) {
            return path.getUsableSpace();
        }
    }

    private static class FileUtility1 extends FileUtility {
        @Override
        public long getTotalSpace(File path) {
            // -1 marks the size as unavailable, because File.getTotalSpace and getUsableSpace only
            // exist from API 9.
            return -1;
        }

        @Override
        public long getUsableSpace(File path) {
            return -1;
        }
    }
}
