/*
 * Captures one crash for upload. The constructor reads the application name, version name, package
 * name and version code from the context. It also builds a short pattern from the log's exception
 * prefix and its first parenthesized frame. toXml wraps those values, plus device details from
 * Build, into a single <crash> element. Any application field that could not be read keeps the
 * placeholder default.
 */
package com.meldelix.sdk.mobilereporter.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meldelix.core.util.Log;

public class CrashData {
	private static String LOG_TAG = "CrashData";
	/**
	 * Placeholder left in the four application fields when the context is null or the package
	 * lookup fails.
	 */
	private static String PROPERTY_DEFAULT = "failed_to_acquire";
	
	private String mApplicationName = PROPERTY_DEFAULT; // <applicationname>
	private String mApplicationVersion = PROPERTY_DEFAULT; // <version>
	private String mBundleName = PROPERTY_DEFAULT; // <bundleidentifier>
	private String mBundleVersion = PROPERTY_DEFAULT; // <senderversion>
	
	private String mLog = "";
	private String mPattern = "";
	
	public CrashData(Context context, String log) {
		mLog = log;
		
		if ( context != null ) { 
			try {
				Context c = context.getApplicationContext();
				mApplicationName = c.getApplicationInfo().name;
				// If this lookup throws, the application name is already set, but this field, the
				// package name and the version code keep the placeholder.
				mApplicationVersion = c.getPackageManager().getPackageInfo(c.getApplicationInfo().packageName, 0).versionName;
				mBundleName = c.getApplicationInfo().packageName;
				mBundleVersion = String.valueOf(c.getPackageManager().getPackageInfo(c.getApplicationInfo().packageName, 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "name not found: " + e.getMessage());
			}
		}
		
		// create a pattern
		if ( mLog != null ) { 
			// When the log has no ':', indexOf gives -1, so the prefix is substring(0, 0) and is
			// empty.
			String pattern = mLog.substring(0, mLog.indexOf(":") + 1);	// retrieves: java.lang.IllegalStateException:
			// Takes the text inside the first "(...)" pair. If there is no ')', or it comes before
			// the first '(', the ')' after the '(' is used, or the stack path is left empty.
			int open = mLog.indexOf("(");
			int close = mLog.indexOf(")", open + 1);
			String stackPath = close > open ? mLog.substring(open + 1, close) : "";
			// Example: a log starting "java.lang.IllegalStateException: boom" with a frame "at
			// a.B.c(B.java:12)" gives "java.lang.IllegalStateException:B.java:12".
			mPattern = pattern + stackPath;
			Log.i(LOG_TAG, "crash pattern: " + mPattern);
		}
	}
	
	public String toXml() { 
		StringBuilder sb = new StringBuilder();
		// The timestamp is taken each time toXml runs, not when the object was built, and userid
		// and contact are always written empty.
		sb.append("<crash>");

		// application name
		sb.append("<applicationname><![CDATA[" + mApplicationName + "]]></applicationname>");
		// bundle identifier
		sb.append("<bundleidentifier><![CDATA[" + mBundleName + "]]></bundleidentifier>");
		// system version
		sb.append("<systemversion><![CDATA[" + Build.VERSION.RELEASE + "]]></systemversion>");
		// platform
		sb.append("<platform><![CDATA[" + Build.MODEL + "]]></platform>");
		// sender version
		sb.append("<senderversion><![CDATA[" + mBundleVersion + "]]></senderversion>");
		// application version 
		sb.append("<version><![CDATA[" + mApplicationVersion + "]]></version>");
		// timestamp
		sb.append("<timestamp><![CDATA[" + System.currentTimeMillis() + "]]></timestamp>");
		
		// description
		sb.append("<description><![CDATA[");
		sb.append("Manufacturer: " + Build.MANUFACTURER + "\r\n");
		sb.append("Device: " + Build.DEVICE + "\r\n");
		sb.append("Model: " + Build.MODEL + "\r\n");
		sb.append("Product: " + Build.PRODUCT + "\r\n");
		sb.append("Brand: " + Build.BRAND + "\r\n");
		sb.append("Board: " + Build.BOARD + "\r\n");
		sb.append("Display: " + Build.DISPLAY + "\r\n");
		sb.append("]]></description>");
			
		// user id
		sb.append("<userid></userid>");
			
		// contact
		sb.append("<contact></contact>");
			
		// log
		sb.append("<log><![CDATA[" + mLog + "]]></log>");
			
		// os
		sb.append("<os>Android</os>");
			
		// pattern
		sb.append("<pattern><![CDATA[" + mPattern + "]]></pattern>");
		
		sb.append("</crash>");
		
		return sb.toString();
	}
}
