package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * Common device interface; each call takes the device index used by the transport.
 */
public interface BiometricInterface {
	
	/**
	 * Subtypes narrow the thrown type, as IDCardReaderInterface does with IDCardReaderException.
	 */
	public void open(int index) throws BiometricHandleException;
	
	public void close(int index) throws BiometricHandleException;
	
	public void destroy();
	
}
