/*
 * Builds Android log tags with a fixed prefix and wraps the platform Log calls. Debug and verbose
 * calls write only when Config.DEBUG is true and the tag is loggable at that level. Info, warning
 * and error calls always write.
 */
package com.milalix.cloudhd.util;

import android.util.Log;

public class LogUtils {

	private static final String LOG_PREFIX = "clouhd_";
	private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
	private static final int MAX_LOG_TAG_LENGTH = 23;

	/**
	 * The 7-character prefix leaves 16 of the 23 characters for the name. A longer name is cut to
	 * its first 15 characters, so "UploadServiceHelper" (19) becomes the prefix plus
	 * "UploadServiceHe", 22 characters in all.
	 */
	public static String makeLogTag(String str) {
		if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
			return LOG_PREFIX
					+ str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH
							- 1);
		}

		return LOG_PREFIX + str;
	}

	public static String makeLogTag(Class cls) {
		return makeLogTag(cls.getSimpleName());
	}

	private LogUtils() {
	}

	/**
	 * Config.DEBUG is false as shown, so this and the other debug and verbose overloads write
	 * nothing whatever the tag's level.
	 */
	public static void LOGD(final String tag, String message) {
		if (Config.DEBUG && Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message);
		}
	}

	public static void LOGD(final String tag, String message, Throwable cause) {
		if (Config.DEBUG && Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message, cause);
		}
	}

	public static void LOGV(final String tag, String message) {
		if (Config.DEBUG && Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, message);
		}
	}

	public static void LOGV(final String tag, String message, Throwable cause) {
		if (Config.DEBUG && Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, message, cause);
		}
	}

	/**
	 * A null message is logged as an empty string; the other info, warning and error overloads do
	 * the same.
	 */
	public static void LOGI(final String tag, String message) {
		Log.i(tag, message == null ? "" : message);
	}

	public static void LOGI(final String tag, String message, Throwable cause) {
		Log.i(tag, message == null ? "" : message, cause);
	}

	public static void LOGW(final String tag, String message) {
		Log.w(tag, message == null ? "" : message);
	}

	public static void LOGW(final String tag, String message, Throwable cause) {
		Log.w(tag, message == null ? "" : message, cause);
	}

	public static void LOGE(final String tag, String message) {
		Log.e(tag, message == null ? "" : message);
	}

	public static void LOGE(final String tag, String message, Throwable cause) {
		Log.e(tag, message == null ? "" : message, cause);
	}
}
