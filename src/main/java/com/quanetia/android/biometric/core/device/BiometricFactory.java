/*
 * Builds BiometricDevice instances by reflection from a class name and keeps each one in a static
 * map under its device tag. A later lookup by tag returns the same instance. destroy tears the
 * device down and unregisters it, while clear only empties the registry and does not destroy the
 * devices in it.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BiometricFactory {

	private static final Class[] ARGS_CLASS = { Context.class, TransportType.class, Map.class };
	private static Map<String, BiometricDevice> biometricDeviceMap = new HashMap<String, BiometricDevice>();
	
	protected static BiometricDevice createBiometricDevice(String className, Context context, TransportType transportType, Map<String, Object> params){
		
		BiometricDevice biometricDevice = null;
		
		// A null or empty class name returns null and registers nothing.
		if(className != null && !className.equals(""))
		{
			// The cast is outside instanceClass's try block, so a class that is not a
			// BiometricDevice throws ClassCastException here. A null result, meaning creation
			// failed, is not registered.
			biometricDevice = (BiometricDevice)instanceClass(className, buildArgs(context, transportType, params));
			if(biometricDevice != null)
				biometricDeviceMap.put(biometricDevice.getDeviceTag(), biometricDevice);
		}
		
		return biometricDevice;		
	}
	
	private static Object[] buildArgs(Context context, TransportType transportType, Map<String, Object> params) {
		return new Object[] { context, transportType,params };
	}
	
	@SuppressWarnings("unchecked")
	private static Object instanceClass(String className, Object[] args) {  
        try {  
            Class clz = Class.forName(className);  
            // getConstructor finds only a public constructor whose parameters are exactly Context,
            // TransportType and Map, so the named class must declare one.
            Constructor cons = clz.getConstructor(ARGS_CLASS);  
            return cons.newInstance(args);
        } catch (Exception e) {  
        	// Every failure is logged and turned into a null return: an unknown class, a missing
        	// constructor, or an exception thrown inside the constructor.
        	LogHelper.printStackTrace(e);
        }
        
        return null;  
    } 
	
	public static void clear()
	{		
		biometricDeviceMap.clear();
	}
	
	public static void destroy(BiometricDevice biometricDevice)
	{
		if(biometricDevice != null){			
			// The device is destroyed before it leaves the map, so it can still be looked up while
			// its own destroy runs.
			biometricDevice.destroy();
			biometricDeviceMap.remove(biometricDevice.getDeviceTag());
		}
	}
	
	protected static BiometricDevice getExistingBiometricDevice(String deviceTag)
	{		
		// Returns null for an unknown tag or one already destroyed or cleared.
		return biometricDeviceMap.get(deviceTag);		
	}

}
