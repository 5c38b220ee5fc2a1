/*
 * Package-private contract that TransportDevice implements for every concrete transport. The
 * expected sequence is init, then open, then read, write or control, then close, free and destroy.
 * The index argument selects the endpoint; for a serial port it is the port number passed to open.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Transport interface
 */
interface TransportInterface {
	
	public int init() throws BiometricTransportException;
	
	public void open(int index) throws BiometricTransportException;
	
	public void control(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;
	
	public void controlEx(int index, int requestType, int request,
			int value, int wIndex, byte[] buffer, int length, int timeout) throws BiometricTransportException;
	
	/**
	 * Returns how many bytes were placed in the buffer.
	 */
	public int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;
	
	public void write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException;
	
	public void close(int index) throws BiometricTransportException;
	
	public void free(int index) throws BiometricTransportException;
	
	/**
	 * Declares no checked exception, unlike the other lifecycle calls.
	 */
	public void destroy();
	
	/**
	 * Returns the current device transport type
	 * @return device transport type
	 */
	public TransportType getType();
	
}
