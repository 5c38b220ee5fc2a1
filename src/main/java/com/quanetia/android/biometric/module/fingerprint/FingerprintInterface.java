/*
 * Operations a fingerprint device offers, each taking an index that is passed down to the
 * transport to pick the device. Data reads return a byte count, with zero or less meaning nothing
 * was captured. Capture runs in the background: set a listener and optionally a mode for an index,
 * call startCapture, and later stopCapture; results arrive through FingerprintCaptureListener.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

/**
 * Implemented by FingerprintSensor; verifyByFeature returns more than zero when the device reports
 * a match.
 */
interface FingerprintInterface extends BiometricInterface {

    /**
     * 打开指纹
     */
    public void open(int index) throws FingerprintSensorException;

    /**
     * 关闭指纹
     */
    public void close(int index) throws FingerprintSensorException;

    /**
     * 采集指纹图像
     *
     * @param buffer 图像存放用户的缓冲区
     * @return 采集图像缓冲区大小，如果不大于0，则采集失败
     */
    public int retrieveLastImage(int index, byte[] buffer, int[] imageAttributes)
            throws FingerprintSensorException;

    /**
     * 获取当前识别到的指纹特征信息
     *
     * @param buffer 指纹特征缓冲区
     * @return 获取到的指纹特征数据大小，如果不大于0，则采集失败
     */
    public int acquireTemplate(int index, byte[] buffer) throws FingerprintSensorException;

    /**
     * 开启指纹采集线程
     */
    public void startCapture(int index) throws FingerprintSensorException;

    /**
     * 停止指纹采集线程
     */
    public void stopCapture(int index) throws FingerprintSensorException;

    /**
     * 设置指纹采集方式
     *
     * @param mode 采集方式，取值见FingerprintCaptureListener.MODE_CAPTURE_*
     */
    public void setFingerprintCaptureMode(int index, int mode);

    /**
     * 设置指纹采集监听器接口
     *
     * @param fingerprintCaptureListener 监听器接口对象
     */
    public void setFingerprintCaptureListener(int index,
                                              FingerprintCaptureListener fingerprintCaptureListener);

    /**
     * 1:1比对指纹
     *
     * @param fpBuffer 指纹特征
     * @return >0 比对通过，<=0 比对不通过
     */
    public int verifyByFeature(int index, byte[] fpBuffer) throws FingerprintSensorException;

    /**
     * 销毁指纹传输模块
     */
    public void destroy();
}
