/*
 * Builds ID card reader exceptions through static factories, each pairing one fixed message with a
 * public code from -30001 to -30007. That range lies apart from the -10001 and -10101 transport
 * codes in BaseStatusCode. Every factory takes the reader's own return value and stores it as the
 * internal error code. Callers compare getErrorCode against the constants here and read the
 * device's detail from getInternalErrorCode.
 */
package com.quanetia.android.biometric.module.idcard.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * ID card reader failure carrying a fixed message and one of the codes below; the argument of
 * each factory is kept as the internal error code.
 */
public class IDCardReaderException extends BiometricHandleException {

    /**
     * Public so that callers can compare getErrorCode against them; each one is used by exactly
     * one factory below.
     */
    public static final int ERROR_OPEN_IDCARD_READER_FAILED = -30001;
    public static final int ERROR_CLOSE_IDCARD_READER_FAILED = -30002;
    public static final int ERROR_CONTROL_IDCARD_DEVICE_FAILED = -30003;
    public static final int ERROR_RESET_IDCARD_DEVICE_FAILED = -30004;
    public static final int ERROR_GETSTATUS_IDCARD_DEVICE_FAILED = -30005;
    public static final int ERROR_FINDCARD_IDCARD_DEVICE_FAILED = -30006;
    public static final int ERROR_SELECTCARD_IDCARD_DEVICE_FAILED = -30007;

    /**
     * The messages are private, so a message can only be attached through its matching factory,
     * which keeps each message paired with its code.
     */
    private static final String OPEN_IDCARD_READER_FAILED = "Open ID card reader failed";
    private static final String CLOSE_IDCARD_READER_FAILED = "Close ID card reader failed";
    private static final String CONTROL_IDCARD_DEVICE_FAILED = "Control ID card reader failed";
    private static final String RESET_IDCARD_DEVICE_FAILED = "Reset ID card reader failed";
    private static final String GETSTATUS_IDCARD_DEVICE_FAILED = "Get ID card reader status failed";
    private static final String FINDCARD_IDCARD_DEVICE_FAILED = "Find ID card failed";
    private static final String SELECTCARD_IDCARD_DEVICE_FAILED = "Select ID card failed";

    /**
     * Package-private and the only constructor, with three arguments, so no instance exists
     * without an internal code; there is no two-argument path that would leave it at 0.
     */
    IDCardReaderException(String message, int code, int internalCode) {
        super(message, code, internalCode);
    }

    public static IDCardReaderException openIDCardReaderFailed(int internalCode) {
        return new IDCardReaderException(OPEN_IDCARD_READER_FAILED, ERROR_OPEN_IDCARD_READER_FAILED, internalCode);
    }

    public static IDCardReaderException closeIDCardReaderFailed(int internalCode) {
        return new IDCardReaderException(CLOSE_IDCARD_READER_FAILED, ERROR_CLOSE_IDCARD_READER_FAILED, internalCode);
    }

    public static IDCardReaderException controlIDCardDeviceFailed(int internalCode) {
        return new IDCardReaderException(CONTROL_IDCARD_DEVICE_FAILED, ERROR_CONTROL_IDCARD_DEVICE_FAILED, internalCode);
    }

    public static IDCardReaderException resetIDCardDeviceFailed(int internalCode) {
        return new IDCardReaderException(RESET_IDCARD_DEVICE_FAILED, ERROR_RESET_IDCARD_DEVICE_FAILED, internalCode);
    }

    /**
     * Like every factory here, it passes internalCode on unchanged: getstatusIDCardDeviceFailed(3)
     * gives error code -30005 and internal code 3.
     */
    public static IDCardReaderException getstatusIDCardDeviceFailed(int internalCode) {
        return new IDCardReaderException(GETSTATUS_IDCARD_DEVICE_FAILED, ERROR_GETSTATUS_IDCARD_DEVICE_FAILED, internalCode);
    }

    public static IDCardReaderException findCardIDCardDeviceFailed(int internalCode) {
        return new IDCardReaderException(FINDCARD_IDCARD_DEVICE_FAILED, ERROR_FINDCARD_IDCARD_DEVICE_FAILED, internalCode);
    }

    public static IDCardReaderException selectCardIDCardDeviceFailed(int internalCode) {
        return new IDCardReaderException(SELECTCARD_IDCARD_DEVICE_FAILED, ERROR_SELECTCARD_IDCARD_DEVICE_FAILED, internalCode);
    }
}
