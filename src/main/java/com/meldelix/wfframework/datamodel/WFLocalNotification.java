/*
 * Holds a local notification's text, launch URI and ZTrack category; all three are set only by the
 * constructor and read back through getters, since the class has no setters.
 */
package com.meldelix.wfframework.datamodel;

public class WFLocalNotification {
	private String mNotificationText;
	private String mLaunchUri;
	private String mZTrackNotificationCategory;

	public WFLocalNotification(String notificationText, String launchUri, String ztrackNotificationCategory) {
		this.mNotificationText = notificationText;
		this.mLaunchUri = launchUri;
		this.mZTrackNotificationCategory = ztrackNotificationCategory;
	}

	public String getNotificationText() {
		return this.mNotificationText;
	}

	public String getLaunchUri() {
		return this.mLaunchUri;
	}

	public String getZTrackNotificationCategory() {
		return this.mZTrackNotificationCategory;
	}
	
}
