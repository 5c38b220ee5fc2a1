/*
 * Static entry points that create or look up fingerprint devices through BiometricFactory and cast
 * the generic device it returns to FingerprintSensor.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public final class FingerprintFactory extends BiometricFactory {
	/** 
     * 创建一个指纹设备。
	 *	
	 * @param context 设备上下文
     * @param transportType 传输类型
     * @param transportParameters 传输参数
	 * @return  指纹设备对象
	 */
	public static FingerprintSensor createFingerprintSensor(
			Context context, TransportType transportType, Map<String, Object> transportParameters) {
		// The sensor class's canonical name tells the base factory which device type to build.
		return (FingerprintSensor)createBiometricDevice(
				FingerprintSensor.class.getCanonicalName(), 
				context, transportType, transportParameters);
	}
	
	/** 
     * 返回一个已经存在的指纹设备。
	 *	
	 * @param deviceTag 通过createFingerprintSensor返回的一个指纹设备对象的tag属性
	 * @return  指纹设备对象
	 */
	public static FingerprintSensor getExistingFingerprintSensor(String deviceTag) {
		// If the tag belongs to a device of another type, the cast throws ClassCastException.
		return (FingerprintSensor)getExistingBiometricDevice(deviceTag);
	}
	
}
