package com.quanetia.android.biometric.core.device;

import java.util.Map;

/**
 * Transport parameters of a device, such as the keys of ParameterHelper.
 */
public interface ConfigurationInterface {
	
	/**
	 * Merges into the parameters already set; a key given again takes the new value.
	 */
	public void addParameters(Map<String, Object> params);
	
	public void addParameter(String key, Object param);
	
	public void removeParameter(String key);
	
	public void clearParameters();
	
}
