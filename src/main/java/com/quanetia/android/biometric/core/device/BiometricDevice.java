/*
 * Base biometric device that builds its transport through TransportManager from the requested
 * TransportType and forwards every parameter operation to that transport. Each instance gets a
 * random tag, which BiometricFactory uses as the key in its registry. In this class open, close
 * and destroy do nothing, so a device only gains hardware behaviour from code that overrides them.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

import java.util.Map;
import java.util.Random;

public class BiometricDevice implements ConfigurationInterface, BiometricInterface{
	
	protected Context context;
	protected TransportType transportType;
	protected TransportDevice transportDevice;
	protected String deviceTag;
	/**
	 * One monitor object per instance, created in the constructor, for callers that synchronize on
	 * this device.
	 */
	protected Object deviceLock;
	
	public BiometricDevice(Context context, TransportType transportType, Map<String, Object> params){
		// The tag is the decimal text of a random int, so it can be negative, for example "-173";
		// it is not checked for uniqueness.
		this.deviceTag = String.valueOf(new Random().nextInt());
		this.deviceLock = new Object();
		
		this.context = context;
		this.transportType = transportType;
		// The transport must exist before the call below, because addParameters hands the map
		// straight to it.
		this.transportDevice = TransportManager.createTransportDevice(context, transportType);
		addParameters(params);
	}
	
	public TransportType getTransportType()
	{
		return this.transportType;
	}
	
	public String getDeviceTag()
	{
		return this.deviceTag;
	}
	
	@Override
	public void addParameters(Map<String, Object> params) {
		this.transportDevice.addParameters(params);
	}
	
	@Override
	public void addParameter(String key, Object param) {
		this.transportDevice.addParameter(key, param);
	}
	
	@Override
	public void removeParameter(String key) {
		this.transportDevice.removeParameter(key);
	}
	
	@Override
	public void clearParameters() {
		this.transportDevice.clearParameters();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void open(int index) throws BiometricHandleException {
	}

	@Override
	public void close(int index) throws BiometricHandleException {
	}
	
}
