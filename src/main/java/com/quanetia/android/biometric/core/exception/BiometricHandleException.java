package com.quanetia.android.biometric.core.exception;

/**
 * Failure of a device operation; it is a transport failure too, so a catch of
 * BiometricTransportException takes both.
 */
public class BiometricHandleException extends BiometricTransportException {
	
	/**
	 * The internal error code is 0 with this constructor.
	 */
	public BiometricHandleException(String message, int code) {
		super(message, code);
	}
	
	/**
	 * internalCode holds the device's own error, kept apart from the status code.
	 */
	public BiometricHandleException(String message, int code, int internalCode) {
		super(message, code, internalCode);
	}
	
}
