/*
 * Compile-time boolean flags; they are inlined into every class that reads them, so changing one
 * means recompiling those classes.
 */
package com.meldelix.wfframework;

public interface BuildConstants {
    public static final boolean RESET_DB_ON_LAUNCH = false;
    public static final boolean OFFLINE_DEBUG_MODE = false;
    
    public static final boolean PAID_VERSION = true;
    
    public static final boolean ADS_ENABLED = false;
}
