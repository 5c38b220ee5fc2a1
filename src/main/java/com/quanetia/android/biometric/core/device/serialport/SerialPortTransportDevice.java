/*
 * Serial-port transport that powers peripheral lines through the SerialPort helper, then opens a
 * numbered port and reads and writes through its streams. init copies the GPIO, wait and baud
 * settings from the parameter map, and open, close and destroy use them. init must run before
 * open, because open splits the power string it stores. close reverses open by switching the same
 * power lines off and driving the GPIO low. control throws, while controlEx and free do nothing.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortTransportDevice extends TransportDevice {

	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private int mBaudRate;
	private int mWaitOn;
	private SerialPort serialPort;
	private String powerStr;
	private int mGpio;
	private int index;


	public SerialPortTransportDevice(Context context) {
		super(context);
		mInputStream = null;
		mOutputStream = null;
		// Default baud rate, kept unless init sees a power string and a positive baud value.
		mBaudRate = 115200;
		mWaitOn = 0;
		serialPort = null;
		powerStr	= "";
		mGpio = -1;
		// Last port number passed to open, which destroy later closes.
		index = 0;
	}

	@Override
	public int init()  {
		boolean bHave = false;
		// Each of these Integer parameters must be present, or unboxing the null throws
		// NullPointerException.
		int dwBaudRate = (Integer) this.parameters.get(ParameterHelper.PARAM_SERIAL_BAUDRATE);
		int dwWaitOn = (Integer) this.parameters.get(ParameterHelper.PARAM_WAIT_SETON);
		int dwGpio = (Integer) this.parameters.get(ParameterHelper.PARAM_GPIO_STR);
		powerStr  = (String)this.parameters.get(ParameterHelper.PARAM_POWRER_STR);

		// settings are only taken over when a power string is configured
		if (powerStr != null && !powerStr.isEmpty()) {
			bHave = true;
			// Example: power "3.3V,5V", gpio 5, wait 0, baud 0 gives mGpio 5, with mWaitOn still 0
			// and mBaudRate still 115200.
			if (dwGpio != -1)
				mGpio = dwGpio;
			if (dwWaitOn > 0)
				mWaitOn = dwWaitOn;
			if (dwBaudRate > 0)
				mBaudRate = dwBaudRate;
		}
		// Returns 1 only when a non-empty power string was configured, otherwise 0, and then no
		// settings are changed.
		return bHave ? 1 : 0;
	}

	@Override
	public void open(int index) throws SerialPortTransportException {
		// Valid ports are 0 through 64 inclusive.
		if (index < 0 || index > 64 || mBaudRate <= 0) {
			LogHelper.e("Invalid serialport params  !");
			throw SerialPortTransportException.invalidSerialDeviceParams();
		}
		this.index = index;
		try {
			// This first SerialPort object only switches GPIO and power; the opened port replaces
			// it further down.
			serialPort = new SerialPort();	
			if(mGpio != -1)	{
				serialPort.setGPIOhigh(mGpio);
				LogHelper.e("gpio = " + mGpio);
			}
			// Tokens must match exactly, with no trimming, so in "3.3V, 5V" the " 5V" entry is
			// silently skipped. Unknown tokens are ignored.
			String[] powers = powerStr.split(",");
			for (int i = 0; i < powers.length; i++) {
				LogHelper.i("SerialPort Power="+ powers[i]);
				if("3.3V".equals(powers[i])){
					serialPort.power3v3on();
				}
				else if("5V".equals(powers[i])){
					serialPort.power_5Von();
				}
				else if("scan power".equals(powers[i])){
					serialPort.scaner_poweron();
				}
				else if("psam power".equals(powers[i])){
					serialPort.psam_poweron();
				}
				else if("rfid power".equals(powers[i])){
					serialPort.rfid_poweron();
				}
			}
			if(mWaitOn > 0){
				// The wait is in milliseconds and runs after power-on, before the port is opened.
				Thread.sleep(mWaitOn);
			}
			serialPort = new SerialPort(index, mBaudRate, 0);
			mOutputStream = serialPort.getOutputStream();
			mInputStream = serialPort.getInputStream();	
			
		} catch (Exception e) {
			// Any failure here, including an interrupted sleep, clears all three fields so that
			// read and write report the device as not opened.
			serialPort = null;
			mOutputStream = null;
			mInputStream = null;
			LogHelper.e("open fail!, msg= "+e.getMessage());
			throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
		}		
		// Also catches a port that opened but returned null streams.
		if ((null == serialPort) || (null == mOutputStream) || (null == mInputStream)) {
			LogHelper.e("opendevice fail!");
			throw SerialPortTransportException.openSerialDeviceFailed();
		}
	}

	@Override
	public void control(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException {
		LogHelper.e("Method not support!");
		throw SerialPortTransportException.methodNotSupport();		
	}

	@Override
	public int read(int index, byte[] buffer, int length, int timeout ) throws SerialPortTransportException {
		if (null == serialPort || null == mInputStream) {
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}
		int ret = 0;
		long nTickStart = System.currentTimeMillis();
		// Polls until a read returns a positive count or timeout milliseconds pass. With a timeout
		// of 0 or less it returns 0 without reading. Example: with a timeout of 1000, if the first
		// read returns 0 and the second returns 12, the method returns 12. Only the first
		// non-empty chunk is returned.
		while (System.currentTimeMillis() - nTickStart < timeout) {
			try {
				ret = mInputStream.read(buffer, 0, length);
				if (0 < ret) {
					// Logs the whole buffer, not just the ret bytes that were read.
					ToolUtils.outputHexString(buffer);
					break;
				}
			} catch (IOException e) {
				// An IOException is logged and polling continues until the timeout runs out.
				e.printStackTrace();
				LogHelper.e("read fail, msg="+e.getMessage() + " !");				
			} 
		}
		return ret;
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException {
		// The index and timeout are ignored; the write goes to the stream of the port last opened.
		if (null == serialPort || null == mOutputStream) {
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}
		try {
			mOutputStream.write(buffer, 0, length);
			ToolUtils.outputHexString(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.e("write fail, msg="+e.getMessage() + " !");
			throw SerialPortTransportException.writeFailed(e.getMessage());
		}		
	}

	@Override
	public void close(int index) throws SerialPortTransportException {
		if (null != serialPort) {
			try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {}
			serialPort.close(index);
			serialPort = null;
			mInputStream = null;
			mOutputStream = null;
		}
		// Runs even if the port was never opened: a fresh SerialPort switches off each power line
		// named in powerStr, mirroring the tokens in open.
		serialPort = new SerialPort();
		String[] powers = powerStr.split(",");
		for (int i = 0; i < powers.length; i++) {
			if("3.3V".equals(powers[i])){
				serialPort.power3v3off();
			}
			else if("5V".equals(powers[i])){
				serialPort.power_5Voff();
			}
			else if("scan power".equals(powers[i])){
				serialPort.scaner_poweroff();
			}
			else if("psam power".equals(powers[i])){
				serialPort.psam_poweroff();
			}
			else if("rfid power".equals(powers[i])){
				serialPort.rfid_poweroff();
			}
			
		}		
		if(mGpio != -1)	{
			// Drives low the same GPIO pin that open drove high.
			serialPort.setGPIOlow(mGpio);
		}
		serialPort = null;
	}
	
	@Override
	public void free(int index) throws SerialPortTransportException {
		
	}
	
	@Override
	public void destroy()
	{
		try {
			// Closes the last index given to open, which is 0 if open never ran; errors are
			// printed and swallowed.
			close(index);
		} catch (SerialPortTransportException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public TransportType getType() {
		return TransportType.SERIALPORT;
	}

}
