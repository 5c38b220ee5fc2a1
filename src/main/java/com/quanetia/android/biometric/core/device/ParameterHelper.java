/*
 * Key names for the transport parameter map. SerialPortTransportDevice.init reads the baud rate,
 * GPIO, power and wait keys, expecting Integer values and a String for the power key.
 */
package com.quanetia.android.biometric.core.device;

public final class ParameterHelper {
	public static final String PARAM_KEY_VID		=	"param.key.vid";	//vendor ID
	public static final String PARAM_KEY_PID		=	"param.key.pid";	//product ID

	public static final String PARAM_SERIAL_BAUDRATE			= 	"param.key.baudrate";		//SerialPort
	public static final String PARAM_SERIAL_SERIALNAME		= 	"param.key.serialname";		//SerialPort
	/**
	 * GPIO pin number as an Integer; -1 means no GPIO is driven.
	 */
	public static final String PARAM_GPIO_STR		    	= 	"param.key.gpio";			//SerialPort
	public static final String PARAM_POWRER_STR     		= 	"param.key.powerstr";		//SerialPort
	public static final String PARAM_WAIT_SETON     		= 	"param.key.wainon";			//SerialPort
}
