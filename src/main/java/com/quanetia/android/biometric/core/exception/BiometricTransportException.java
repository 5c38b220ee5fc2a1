package com.quanetia.android.biometric.core.exception;

/**
 * Failure of a device or its transport: a message, a status code and, where the device or the
 * platform gave one, an internal error code (0 otherwise).
 */
public class BiometricTransportException extends Exception {
	
	/**
	 * Both are set only by the constructor.
	 */
	private int errorCode;
	private int internalErrorCode;
	
	public BiometricTransportException(String message, int code) {
		// With no internal code given, getInternalErrorCode returns 0.
		this(message, code, 0);
	}
	
	public BiometricTransportException(String message, int code, int internalCode) {
		super(message);
		this.errorCode = code;
		this.internalErrorCode = internalCode;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public int getInternalErrorCode() {
		return this.internalErrorCode;
	}
	
}
