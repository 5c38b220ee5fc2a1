package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This class constitutes the basic component for a device. 
 */
public abstract class TransportDevice implements TransportInterface, ConfigurationInterface{
	
	protected Context context;
	protected Map<String, Object> parameters	;

	/**
	 * Parameters start empty and are filled through addParameters before init.
	 */
	public TransportDevice(Context context)
	{
		this.parameters = new HashMap<String, Object>();
		this.context = context;
	}	
	
	/**
	 * Initialize the device interface.
	 */
	public int init() throws BiometricTransportException{
		return 0;
	};
	
	/**
	 * Open device
	 * @param index
	 * @throws BiometricTransportException
	 */
	public void open(int index) throws BiometricTransportException{
		
	}
	
	/**
	 * Control transfer to the device.
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws BiometricTransportException
	 */
	public void control(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException{
		
	}
	
	public void controlEx(int index, int requestType, int request,
			int value, int wIndex, byte[] buffer, int length, int timeout) throws BiometricTransportException{
		
	}
	
	/**
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return read count
	 * @throws BiometricTransportException
	 */
	public int read(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException{
		return 0;
	}
	
	/**
	 * Write to the device
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @throws BiometricTransportException
	 */
	public void write(int index, byte[] buffer, int length, int timeout) throws BiometricTransportException{
		
	}
	
	public void close(int index) throws BiometricTransportException{
		
	}
	
	public void free(int index) throws BiometricTransportException{
		
	}
	
	public void destroy()
	{
		
	}
	
	@Override
	public void addParameters(Map<String, Object> params) {
		// Later values overwrite earlier ones with the same key; a null map throws.
		this.parameters.putAll(params);
		LogHelper.i("Set parameters: " + this.parameters.toString());
	}
	
	@Override
	public void addParameter(String key, Object param) {
		this.parameters.put(key, param);		
		LogHelper.i("Transport device add a parameter: [key=" + key + ", parameter=" + param + "]");
	}
	
	@Override
	public void removeParameter(String key) {
		this.parameters.remove(key);
		LogHelper.i("Transport device remove a parameter: [key=" + key + "]");		
	}
	
	@Override
	public void clearParameters() {
		this.parameters.clear();
		LogHelper.i("Transport device has clear");
	}
	
	/**
	 * Subclasses that are not USB must override this.
	 */
	public TransportType getType() {
		
		return TransportType.USB;
	}

}
