package com.quanetia.android.biometric.core.utils;

public final class ToolUtils {
	
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Logs the bytes as hex at debug level, such as "AA AA 96".
	 */
	public static void outputHexString(byte[] buffer) {
		// Three characters for each byte: two hex digits and a separator.
		StringBuilder builder = new StringBuilder(buffer.length * 3);
		for (int i = 0; i < buffer.length; i++) {
			if (i > 0) {
				builder.append(' ');
			}
			// The high nibble comes first; the & 0x0F after the shift drops the sign bits, so byte
			// 0x96 gives "96" and no negative index.
			builder.append(HEX_DIGITS[(buffer[i] >> 4) & 0x0F]).append(HEX_DIGITS[buffer[i] & 0x0F]);
		}
		LogHelper.d(builder.toString());
	}
	
}
