package com.quanetia.android.biometric.core.device;

/**
 * Status codes of the core, all negative: the USB transport failures in the -10001 to -10009
 * range and the serial port ones in the -10101 to -10105 range.
 */
public class BaseStatusCode
{
	/**
	 * USB codes run from -10001 to -10009 and serial codes from -10101 to -10105, so a range check
	 * on getErrorCode tells which transport failed.
	 */
	public static final int ERROR_INIT_USB_FAILED = -10001;
	public static final int ERROR_OPEN_USB_FAILED = -10002;
	public static final int ERROR_OPEN_INVALID_USB = -10003;
	public static final int ERROR_OPERATE_INVALID_USB = -10004;
	public static final int ERROR_INVALID_BUFFER_LENGTH = -10005;
	public static final int ERROR_CONTROL_USB_FAILED = -10006;
	public static final int ERROR_WRITE_USB_FAILED = -10007;
	public static final int ERROR_CLOSE_USB_FAILED = -10008;
	public static final int ERROR_FREE_USB_FAILED = -10009;

	/**
	 * ERROR_SERIAL_NOT_OPENED is what read and write give on a port after its close.
	 */
	public static final int ERROR_INVALID_SERIAL_PARAMS = -10101;
	public static final int ERROR_OPEN_SERIAL_FAILED = -10102;
	public static final int ERROR_SERIAL_METHOD_NOT_SUPPORT = -10103;
	public static final int ERROR_SERIAL_NOT_OPENED = -10104;
	public static final int ERROR_WRITE_SERIAL_FAILED = -10105;
}
