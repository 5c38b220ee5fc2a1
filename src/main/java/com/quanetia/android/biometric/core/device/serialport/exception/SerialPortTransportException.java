/*
 * Builds serial port exceptions through static factories, each pairing one fixed message with its
 * BaseStatusCode in the -10101 to -10105 range. Every factory here uses the two-argument
 * constructor, so the internal error code stays 0. Where the port gives its own reason, that
 * reason goes into the message instead.
 */
package com.quanetia.android.biometric.core.device.serialport.exception;

import com.quanetia.android.biometric.core.device.BaseStatusCode;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Serial port failure carrying a fixed message and a BaseStatusCode; a String argument, the
 * reason given by the port, joins the message.
 */
public class SerialPortTransportException extends BiometricTransportException {
	
	private static final String INVALID_SERIAL_DEVICE_PARAMS = "Invalid serial port parameters";
	private static final String OPEN_SERIAL_DEVICE_FAILED = "Open serial port failed";
	private static final String METHOD_NOT_SUPPORT = "Method not supported by the serial port";
	private static final String DEVICE_NOT_OPENED = "Serial port not opened";
	private static final String WRITE_FAILED = "Write serial port failed";
	
	/**
	 * Package-private, so code outside this package gets instances only through the factories
	 * below and can't pair a message with a code that doesn't match it.
	 */
	SerialPortTransportException(String message, int code) {
		super(message, code);
	}
	
	public static SerialPortTransportException invalidSerialDeviceParams() {
		return new SerialPortTransportException(INVALID_SERIAL_DEVICE_PARAMS, BaseStatusCode.ERROR_INVALID_SERIAL_PARAMS);
	}
	
	public static SerialPortTransportException openSerialDeviceFailed() {
		return new SerialPortTransportException(OPEN_SERIAL_DEVICE_FAILED, BaseStatusCode.ERROR_OPEN_SERIAL_FAILED);
	}
	
	/**
	 * Adds the reason after a colon and a space, so a reason of "busy" gives "Open serial port
	 * failed: busy"; a null reason shows as the text null.
	 */
	public static SerialPortTransportException openSerialDeviceFailed(String reason) {
		return new SerialPortTransportException(OPEN_SERIAL_DEVICE_FAILED + ": " + reason, BaseStatusCode.ERROR_OPEN_SERIAL_FAILED);
	}
	
	public static SerialPortTransportException methodNotSupport() {
		return new SerialPortTransportException(METHOD_NOT_SUPPORT, BaseStatusCode.ERROR_SERIAL_METHOD_NOT_SUPPORT);
	}
	
	public static SerialPortTransportException deviceNotOpened() {
		return new SerialPortTransportException(DEVICE_NOT_OPENED, BaseStatusCode.ERROR_SERIAL_NOT_OPENED);
	}
	
	public static SerialPortTransportException writeFailed(String reason) {
		return new SerialPortTransportException(WRITE_FAILED + ": " + reason, BaseStatusCode.ERROR_WRITE_SERIAL_FAILED);
	}
	
}
