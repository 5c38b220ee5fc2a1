/*
 * Builds USB transport exceptions through static factories, each pairing one fixed message with
 * its BaseStatusCode between -10001 and -10009. The factories with no argument leave the internal
 * code at 0. The control, write, close and free factories require the value the failed call
 * reported, and callers read it back with getInternalErrorCode.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.device.BaseStatusCode;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * USB transport failure carrying a fixed message and a BaseStatusCode; an int argument is the
 * internal error code, such as the return value of UsbDeviceConnection.
 */
public class USBTransportException extends BiometricTransportException {

    private static final String INIT_USB_DEVICE_FAILED = "No USB device matches the VID and PID";
    private static final String OPEN_USB_DEVICE_FAILED = "Open USB device failed";
    private static final String OPEN_INVALID_USB_DEVICE = "Open an invalid USB device";
    private static final String OPERATE_INVALID_USB_DEVICE = "Operate an invalid USB device";
    private static final String INVALID_BUFFER_LENGTH = "Buffer length is less than specified length";
    private static final String CONTROL_USB_DEVICE_FAILED = "Control USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED = "Write USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED = "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED = "Free USB device failed";

    /**
     * Passes straight to the superclass's two-argument form, which stores 0 as the internal code.
     */
    USBTransportException(String message, int code) {
        super(message, code);
    }

    /**
     * Package-private like the two-argument form; the factories below pass the caller's
     * internalCode on unchanged, so writeUSBDeviceFailed(-7) gives error code -10007 and internal
     * code -7.
     */
    USBTransportException(String message, int code, int internalCode) {
        super(message, code, internalCode);
    }

    /**
     * Like every factory here that takes no argument, this one uses the two-argument constructor,
     * so getInternalErrorCode returns 0.
     */
    public static USBTransportException initUSBDeviceFailed() {
        return new USBTransportException(INIT_USB_DEVICE_FAILED, BaseStatusCode.ERROR_INIT_USB_FAILED);
    }

    public static USBTransportException openUSBDeviceFailed() {
        return new USBTransportException(OPEN_USB_DEVICE_FAILED, BaseStatusCode.ERROR_OPEN_USB_FAILED);
    }

    public static USBTransportException openInvaliedUSBDevice() {
        return new USBTransportException(OPEN_INVALID_USB_DEVICE, BaseStatusCode.ERROR_OPEN_INVALID_USB);
    }

    public static USBTransportException operateInvalidUSBDevice() {
        return new USBTransportException(OPERATE_INVALID_USB_DEVICE, BaseStatusCode.ERROR_OPERATE_INVALID_USB);
    }

    public static USBTransportException invalidBufferLength() {
        return new USBTransportException(INVALID_BUFFER_LENGTH, BaseStatusCode.ERROR_INVALID_BUFFER_LENGTH);
    }

    public static USBTransportException controlUSBDeviceFailed(int internalCode) {
        return new USBTransportException(CONTROL_USB_DEVICE_FAILED, BaseStatusCode.ERROR_CONTROL_USB_FAILED, internalCode);
    }

    public static USBTransportException writeUSBDeviceFailed(int internalCode) {
        return new USBTransportException(WRITE_USB_DEVICE_FAILED, BaseStatusCode.ERROR_WRITE_USB_FAILED, internalCode);
    }

    /**
     * Pairs the close message with -10008. Its name follows the exception class rather than the
     * pattern of its sibling factories, so callers must look for it under
     * closeUSBTransportException.
     */
    public static USBTransportException closeUSBTransportException(int internalCode) {
        return new USBTransportException(CLOSE_USB_DEVICE_FAILED, BaseStatusCode.ERROR_CLOSE_USB_FAILED, internalCode);
    }

    public static USBTransportException freeUSBDeviceFailed(int internalCode) {
        return new USBTransportException(FREE_USB_DEVICE_FAILED, BaseStatusCode.ERROR_FREE_USB_FAILED, internalCode);
    }
}
