/*
 * Maps a TransportType to a new concrete transport. USB and SERIALPORT have their own cases;
 * BLUETOOTH falls to the default and yields null.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.serialport.SerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;

public class TransportManager {
	
	public static TransportDevice createTransportDevice(Context context, TransportType type)
	{
		TransportDevice transportDevice = null;
		
		// A null type makes the enum switch throw NullPointerException.
		switch(type){
		
			case USB:
				transportDevice = new USBTransportDevice(context);				
				break;
			case SERIALPORT:
				transportDevice=new SerialPortTransportDevice(context);
				break;
			default:break;
		
		}
		
		return transportDevice;
	}

}
