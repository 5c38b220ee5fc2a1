/*
 * Callback contract for FingerprintCaptureThread's loop. Each round that yields data calls
 * captureOK with the mode and buffers, and a FingerprintSensorException from the sensor goes to
 * captureError while the loop keeps running. In template-only mode the image buffer and attributes
 * passed are null.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

public interface FingerprintCaptureListener {
	public static final int MODE_CAPTURE_TEMPLATE = 0;
	public static final int MODE_CAPTURE_TEMPLATEANDIMAGE = 1;
	
    /** 
     * 获取指纹信息成功时调用
     * 
     * @param captureMode
     * @param imageBuffer  	采集的指纹图像数据，imageBuffer不为null并且其长度不为0才是成功获取图像。
     * @param imageAttributes  为一个int[2]，它表示获取到的指纹图像的宽度（imageAttributes[0]）,高度（imageAttributes[1]）。单位：图像像素点个数
     * @param templateBuffer 	模板数据
     */
    public void captureOK(int captureMode, byte[] imageBuffer, int[] imageAttributes, byte[] templateBuffer);
    
    /** 
     * 采集错误时调用
     * 
     * @param ex
     */
    public void captureError(FingerprintSensorException ex);
    
}
