/*
 * Builds FingerprintSensorException instances through static factories, each of which fixes one
 * message string and one FingerprintStatusCode value so the two always travel together. Factories
 * that take an int pass it to the three-argument BiometricHandleException constructor beside the
 * status code. Those without one, such as invalidFingerprintData, bufferNotEnoughWhenReadData and
 * operationTimeout, use the two-argument constructor and carry no internal code. The constructors
 * are package-private, so code outside this package can create these exceptions only through the
 * factories.
 */
package com.quanetia.android.biometric.module.fingerprint.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.module.fingerprint.FingerprintStatusCode;

public class FingerprintSensorException extends BiometricHandleException
{

    /**
     * Message texts private to this class, each used by the factory for the matching status code.
     * Editing a string changes what callers see for that code.
     */
    private static final String INVALID_FINGERPRINT_DATA = "Invalid fingerprint data";
    private static final String INVALID_FINGERPRINT_IMAGE = "Invalid fingerprint image";
    private static final String BUFFER_NOT_ENOUGH = "Buffer is not enough when read data";
    private static final String READ_FINGERPRINT_DATA_FAILED = "Read fingerprint data failed";
    private static final String OPERATION_TIMEOUT = "Doing fingerprint operation but timeout";
    private static final String RESPONSE_DATA_FAILED = "Response data failed";
    private static final String CONTROL_FP_DEVICE_FAILED = "Control fingerprint device failed";
    private static final String CANCEL_OPERATION_FAILED = "Cancel operation failed";
    private static final String OPEN_FINGERPRINT_SENSOR_FAILED = "Open fingerprint sensor failed";
    private static final String CLOSE_FINGERPRINT_SENSOR_FAILED = "Close fingerprint sensor failed";
    private static final String CAPTURE_FINGERPRINT_IMAGE_FAILED = "Capture fingerprint image failed";
    private static final String RETRIEVE_FINGERPRINT_TEMPLATE_FAILED = "Retrieve fingerprint template failed";
    private static final String SET_SYSTEM_OPTION_FAILED = "Set system option failed";
    private static final String START_CAPTURE_FP_THREAD_FAILED = "Start fingerprint capture thread failed";
    private static final String STOP_CAPTURE_FP_THREAD_FAILED = "Stop fingerprint capture thread failed";
    private static final String CLEAR_LAST_FP_BUFFER_FAILED = "Clear last fingerprint buffer failed";
    private static final String VERIFYFP_BY_FP = "Verify finger by feature failed";

    /**
     * Used by the factories that have no internal code; the status code reaches the superclass as
     * code.
     */
    FingerprintSensorException(String message, int code)
    {
        super(message, code);
    }

    /**
     * Used by the factories that report an internal code; internalCode is handed to the superclass
     * alongside code.
     */
    FingerprintSensorException(String message, int code, int internalCode)
    {
        super(message, code, internalCode);
    }

    /**
     * Maps to ERROR_OPEN_FP_FAILED (-20001). internalCode is forwarded unchanged, whatever its
     * sign or value.
     */
    public static FingerprintSensorException openFingerprintSensorFailed(int internalCode)
    {
        return new FingerprintSensorException(OPEN_FINGERPRINT_SENSOR_FAILED, FingerprintStatusCode.ERROR_OPEN_FP_FAILED, internalCode);
    }

    public static FingerprintSensorException closeFingerprintSensorFailed(int internalCode)
    {
        return new FingerprintSensorException(CLOSE_FINGERPRINT_SENSOR_FAILED, FingerprintStatusCode.ERROR_CLOSE_FP_FAILED, internalCode);
    }

    public static FingerprintSensorException captureFingerprintImageFailed(int internalCode)
    {
        return new FingerprintSensorException(CAPTURE_FINGERPRINT_IMAGE_FAILED, FingerprintStatusCode.ERROR_CAPTURE_FP_IMAGE_FAILED, internalCode);
    }

    public static FingerprintSensorException retrieveFingerprintTemplateFailed(int internalCode)
    {
        return new FingerprintSensorException(RETRIEVE_FINGERPRINT_TEMPLATE_FAILED, FingerprintStatusCode.ERROR_RETRIEVE_FP_TEMPLATE_FAILED, internalCode);
    }

    /**
     * Carries no internal code, so only the message and ERROR_INVALID_DATA (-20008) reach the
     * superclass.
     */
    public static FingerprintSensorException invalidFingerprintData()
    {
        return new FingerprintSensorException(INVALID_FINGERPRINT_DATA, FingerprintStatusCode.ERROR_INVALID_DATA);
    }

    /**
     * No internal code; status ERROR_BUFFER_NOT_ENOUGH (-20009).
     */
    public static FingerprintSensorException bufferNotEnoughWhenReadData()
    {
        return new FingerprintSensorException(BUFFER_NOT_ENOUGH, FingerprintStatusCode.ERROR_BUFFER_NOT_ENOUGH);
    }

    public static FingerprintSensorException readFingerprintDataFailed(int internalCode)
    {
        return new FingerprintSensorException(READ_FINGERPRINT_DATA_FAILED, FingerprintStatusCode.ERROR_READ_FP_DATA_FAILED, internalCode);
    }

    public static FingerprintSensorException responseDataFailed(int internalCode)
    {
        return new FingerprintSensorException(RESPONSE_DATA_FAILED, FingerprintStatusCode.ERROR_RESPONSE_DATA_FAILED, internalCode);
    }

    /**
     * A timeout has no internal code; status ERROR_OPERATION_TIMEOUT (-20011).
     */
    public static FingerprintSensorException operationTimeout()
    {
        return new FingerprintSensorException(OPERATION_TIMEOUT, FingerprintStatusCode.ERROR_OPERATION_TIMEOUT);
    }

    public static FingerprintSensorException controlFingerprintDeviceFailed(int internalCode)
    {
        return new FingerprintSensorException(CONTROL_FP_DEVICE_FAILED, FingerprintStatusCode.ERROR_CONTROL_FP_DEVICE_FAILED, internalCode);
    }

    /**
     * Uses the constant ERROR_CANCEL_OPERAIONT_FAILED as spelled, whose value is -20015.
     */
    public static FingerprintSensorException cancelOperationFailed(int internalCode)
    {
        return new FingerprintSensorException(CANCEL_OPERATION_FAILED, FingerprintStatusCode.ERROR_CANCEL_OPERAIONT_FAILED, internalCode);
    }

    public static FingerprintSensorException setSystemOptionFailed(int internalCode)
    {
        return new FingerprintSensorException(SET_SYSTEM_OPTION_FAILED, FingerprintStatusCode.ERROR_SET_SYSTEM_OPTION_FAILED, internalCode);
    }

    /**
     * ERROR_INVALID_IMAGE (-20012) with no internal code, unlike the capture failure above, which
     * keeps one.
     */
    public static FingerprintSensorException invalidFingerprintImage()
    {
        return new FingerprintSensorException(INVALID_FINGERPRINT_IMAGE, FingerprintStatusCode.ERROR_INVALID_IMAGE);
    }

    /**
     * The start and stop capture-thread factories take no internal code and map to -20005 and
     * -20006.
     */
    public static FingerprintSensorException startCaptureThreadFailed()
    {
        return new FingerprintSensorException(START_CAPTURE_FP_THREAD_FAILED, FingerprintStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED);
    }

    public static FingerprintSensorException stopCaptureThreadFailed()
    {
        return new FingerprintSensorException(STOP_CAPTURE_FP_THREAD_FAILED, FingerprintStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED);
    }

    /**
     * Builds the failure "Clear last fingerprint buffer failed" with ERROR_LAST_FP_BUFFER_FAILED
     * (-20017) and no internal code.
     */
    public static FingerprintSensorException clearLastFPBuffer()
    {
        return new FingerprintSensorException(CLEAR_LAST_FP_BUFFER_FAILED, FingerprintStatusCode.ERROR_LAST_FP_BUFFER_FAILED);
    }
    
    /**
     * Carries no internal code; the status is ERROR_VERIFY_FP_BY_FEATURE_FAILED (-20018).
     */
    public static FingerprintSensorException verifyFeatureFailed()
    {
        return new FingerprintSensorException(VERIFYFP_BY_FP, FingerprintStatusCode.ERROR_VERIFY_FP_BY_FEATURE_FAILED);
    }
    
    /**
     * Same message and status as the no-argument overload, with internalError kept.
     */
    public static FingerprintSensorException verifyFeatureFailed(int internalError)
    {
        return new FingerprintSensorException(VERIFYFP_BY_FP, FingerprintStatusCode.ERROR_VERIFY_FP_BY_FEATURE_FAILED,internalError);
    }
}
