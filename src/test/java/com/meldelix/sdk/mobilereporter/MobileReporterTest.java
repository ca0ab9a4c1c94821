/*
 * Checks that an uncaught exception handed to the process's default handler leaves exactly one
 * file ending in .zcrash in the app's cache directory. That file must hold the exception's class
 * and message.
 */
package com.meldelix.sdk.mobilereporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.core.util.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileReporterTest {

    @Test
    public void uncaughtExceptionIsWrittenToACrashFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Application's start installed the reporter as the default handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("board lost"));

        // Only names ending in .zcrash are counted, so other files in the cache directory don't
        // affect the check.
        File[] crashes = context.getCacheDir().listFiles((dir, name) -> name.endsWith(".zcrash"));
        assertEquals(1, crashes.length);
        assertTrue(FileUtils.readTextFile(crashes[0]).contains("IllegalStateException: board lost"));
    }
}
