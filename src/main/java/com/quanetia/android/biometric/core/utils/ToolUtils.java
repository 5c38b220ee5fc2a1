package com.quanetia.android.biometric.core.utils;

public final class ToolUtils {
	
	/**
	 * Logs the bytes as hex at debug level, such as "AA AA 96".
	 */
	public static void outputHexString(byte[] buffer) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < buffer.length; i++) {
			builder.append(String.format("%02X ", buffer[i]));
		}
		LogHelper.d(builder.toString().trim());
	}
	
}
