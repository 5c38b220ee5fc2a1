/*
 * Transport kinds a BiometricDevice can request from TransportManager.
 */
package com.quanetia.android.biometric.core.device;

public enum TransportType{
	
	USB,
	BLUETOOTH,
	SERIALPORT;

}
