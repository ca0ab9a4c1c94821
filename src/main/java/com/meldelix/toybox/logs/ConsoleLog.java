package com.meldelix.toybox.logs;

import android.util.Log;

import java.util.ArrayList;

/**
 * Logging wrapper for android.util.Log
 */
public class ConsoleLog {
   /**
    * When false, every print call is dropped regardless of filters and levels.
    */
   private static boolean sEnabled = true;
   /**
    * Created lazily on the first disableFilter call; null means no filter has been suppressed.
    * Duplicates may be added.
    */
   private static ArrayList<String> sDisabledFilters;
   private static ArrayList<Integer> sDisabledLogLevels;
   
   public static final String DEFAULT_FILTER = "toybox";
   
   private ConsoleLog() {
      
   }
   
   /**
    * Denote whether logging is enabled or disabled
    * 
    * @param onOrOff Boolean
    */
   public static void setEnabled(boolean onOrOff) {
      sEnabled = onOrOff;
   }
   
   /**
    * Specify a filter to suppress from logging
    * 
    * @param filter String
    */
   public static void disableFilter(String filter) {
      
      if (sDisabledFilters == null) {
         sDisabledFilters = new ArrayList<String>();
      }
      
      if (filter != null) {
         sDisabledFilters.add(filter);
      }
   }

   /**
    * Specify a log level to suppress from logging
    * 
    * @param logLevel Integer
    */
   public static void disableLogLevel(int logLevel) {
      // Only the four levels that print() can emit are recorded; any other value is silently
      // ignored.
      switch (logLevel) {
         case Log.DEBUG:
         case Log.INFO:
         case Log.WARN:
         case Log.ERROR: {
            if (sDisabledLogLevels == null) {
               sDisabledLogLevels = new ArrayList<Integer>();
            }
            
            sDisabledLogLevels.add(Integer.valueOf(logLevel));
            
            break;
         }
         
         // Don't throw an exception, but don't actually support any of the other types
         default: {
            break;
         }
      }
      
   }

   /**
    * Default info message
    * 
    * @param msg String
    */
   public static void print(String msg) {
      // Logs at info level under DEFAULT_FILTER.
      print(DEFAULT_FILTER, msg, Log.INFO);
   }
   
   /**
    * Info message
    * 
    * @param msg String
    */
   public static void printInfo(String filter, String msg) {
      print(filter, msg, Log.INFO);
   }
   
   /**
    * Debug message
    * 
    * @param msg String
    */
   public static void printDebug(String filter, String msg) {
      print(filter, msg, Log.DEBUG);
   }
   
   /**
    * Warning message
    * 
    * @param msg String
    */
   public static void printWarning(String filter, String msg) {
      print(filter, msg, Log.WARN);
   }
   
   /**
    * Error message
    * 
    * @param msg String
    */
   public static void printError(String filter, String msg) {
      print(filter, msg, Log.ERROR);
   }
   
   private static void print(String filter, String msg, int logLevel) {
      
      // A null filter or message is never logged. The lazily created lists are checked for null
      // before use, because they stay null until something is disabled.
      if (sEnabled &&
          filter != null &&
          msg != null &&
          (sDisabledFilters == null || !sDisabledFilters.contains(filter)) &&
          (sDisabledLogLevels == null || !sDisabledLogLevels.contains(logLevel))) {
      
         // Levels other than the four handled below produce no output, even when enabled.
         switch (logLevel) {
            case Log.DEBUG: {
               Log.d(filter, msg);
               break;
            }
            
            case Log.INFO: {
               Log.i(filter, msg);
               break;
            }
            
            case Log.WARN: {
               Log.w(filter, msg);
               break;
            }
            
            case Log.ERROR: {
               Log.e(filter, msg);
               break;
            }
            
            default: {
               break;
            }
         }
      }
   }
}
