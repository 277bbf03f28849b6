package com.nhn.android.data;

/**
 * Process-wide settings of the data engine: who the client is and how it introduces itself over
 * HTTP. Written by NMapDataProvider and DataManager.initialize, read when requests are built.
 */
public class NMapDataConfig {

	/** The map API key, handed in by NMapDataProvider.registerApp. */
	public static String apiKey = null;

	/** The client's name in the identity strings; the package name stands for it. */
	public static String appName = null;

	private static String packageName = null;
	/**
	 * clientId stays 0 and the string fields stay null until their setters run, so readers must
	 * allow for null.
	 */
	private static int clientId = 0;
	private static String clientVersion = null;
	private static boolean cacheInStorage = false;
	private static String userAgent = null;
	private static String referer = null;
	private static String appVersionTag = null;
	private static String nAppsUserAgent = null;

	private NMapDataConfig() {
		// Holds only statics; the throw stops instances even when the constructor is reached
		// through reflection.
		throw new AssertionError();
	}

	/**
	 * clientId tells what the client uses the data for; clientVersion is its version string, e.g.
	 * "android_com.example.app_1.0".
	 */
	public static void setClientInfo(int id, String version) {
		clientId = id;
		clientVersion = version;
	}

	public static int getClientId() {
		return clientId;
	}

	public static String getClientVersion() {
		return clientVersion;
	}

	/** Also names the app: NMapDataProvider passes the package name as the app name as well. */
	public static void setPackageName(String name) {
		packageName = name;
		appName = name;
	}

	public static String getPackageName() {
		return packageName;
	}

	/** Whether tile data is cached on external storage (the SD card). */
	public static void setCacheInStorage(boolean inStorage) {
		cacheInStorage = inStorage;
	}

	public static boolean isCacheInStorage() {
		return cacheInStorage;
	}

	public static void setUserAgent(String agent) {
		userAgent = agent;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setReferer(String ref) {
		referer = ref;
	}

	public static String getReferer() {
		return referer;
	}

	public static void setAppVersionTag(String tag) {
		appVersionTag = tag;
	}

	public static void setNAppsUserAgent(String agent) {
		nAppsUserAgent = agent;
	}
}
