/*
 * Thin static wrappers over android.util.Log that write debug, info, warning and error messages,
 * and full stack traces, all under the one tag BiometricSDK, so a single logcat filter shows them
 * all.
 */
package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * Logs every message of the SDK under one tag.
 */
public final class LogHelper {
	
	private static final String TAG = "BiometricSDK";
	
	public static void d(String msg) {
		Log.d(TAG, msg);
	}
	
	public static void i(String msg) {
		Log.i(TAG, msg);
	}
	
	public static void w(String msg) {
		Log.w(TAG, msg);
	}
	
	public static void e(String msg) {
		Log.e(TAG, msg);
	}
	
	public static void printStackTrace(Exception e) {
		Log.e(TAG, Log.getStackTraceString(e));
	}
	
}
