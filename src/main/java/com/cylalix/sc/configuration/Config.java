/*
 * Holds the app's fixed identifiers and some mutable static flags, and gives the backend host read
 * at call time.
 */
package com.cylalix.sc.configuration;

/**
 * Global constants and process-wide flags.
 */
public class Config {

	/** Package name, used for getLaunchIntentForPackage and the running-task check. */
	public static final String APPLICATION_ID = "com.cylalix.sc";

	/** Key of the notification Bundle put into the launch intent. */
	public static final String APP_NAME = "SmartCommunity";

	/** Appended to the WebView user agent, followed by the version name. */
	public static final String user_Agent = "SmartCommunity/";

	/**
	 * Plain static fields, held only for the life of the process and starting again from these
	 * values after a restart.
	 */
	public static boolean isupdate = false;

	public static boolean isCheckInRunning = false;

	public static String checkIn_Date = "";

	public static boolean isGetuiPushRegister = false;

	public static boolean isMessageServiceRunning = false;

	/**
	 * Backend address without a trailing slash, from the system property sc.host.
	 */
	public static String getUrlHost() {
		// Read from the system property on every call, so a change to sc.host takes effect on the
		// next request; without it the built-in default is used.
		return System.getProperty("sc.host", "http://127.0.0.1:8780");
	}
}
