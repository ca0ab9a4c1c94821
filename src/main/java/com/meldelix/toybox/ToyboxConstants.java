/*
 * Holds compile-time constants shared across the library: build and debug switches, network
 * limits, a relative storage path, configuration key names and feature names.
 */
package com.meldelix.toybox;

import java.io.File;

public class ToyboxConstants 
{

   /**
    * As static final primitives, these flags are inlined into the classes that read them, so
    * changing one means recompiling those classes.
    */
   public static final boolean PAID_VERSION = true; 
   
	
	public static final int NETWORK_REQUEST_TIMEOUT = 30000;
	public static final int NETWORK_BUFFER_SIZE = 8192;
	/**
	 * Joined with the platform separator, so on Android this is the relative path Android/data,
	 * with no leading separator.
	 */
	public static final String SD_CARD_LOC = "Android" + File.separator + "data";
	public static final boolean DEBUG_MODE = false;
	public static final boolean DATABASE_DEBUG_MODE = false;
	public static final boolean BENCHMARK_MODE = false;
	public static final boolean PROFILER_MODE = false;

	public static final String CONFIG_KEY_ENABLE_SOUNDS = "enable_sounds";
	public static final String CONFIG_KEY_ENABLE_VIBRATION = "enable_vibration";
	
	public static final String CACHE = "cache";
    public static final String FEATURE_FLURRY = "flurry";
    public static final String FEATURE_SIDEBOARD_LOGGING = "sideboard-logging";
    public static final String FEATURE_UNIQUE_NOTIFICATIONS = "unique_notifications";
    public static final String FEATURE_ZTRACK = "ztrack";


    /**
     * Define a private constructor to prevent the generation
     * of a default constructor and ensure that the constants
     * class can never be instantiated.
     */
    private ToyboxConstants() {}
}
