/*
 * Finds attached USB devices whose vendor and product IDs match the configured parameters, opens
 * them into USBHandler objects, and runs control, bulk read and bulk write transfers on them.
 * Failures become USBTransportException. init must run first, because it builds the filtered list
 * that open indexes into. open then inserts a handler that the transfer, close and free methods
 * look up by position. Overloads without an index use the static current index in USBHandler,
 * which open sets. destroy closes the handlers still listed and clears both lists and the shared
 * static state.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class USBTransportDevice extends TransportDevice {
    
    /**
     * USB connection list
     */
    private List<USBHandler> usbHandlerList = new ArrayList<USBHandler>();
  
    /**
     * Holds the devices from the system map that match the configured VID and PID, rebuilt on each
     * init.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();

    
    public USBTransportDevice(Context context) {
        super(context);
    }
    

    /**
     * Returns the number of matching devices, so valid open indices run from 0 to that count minus
     * 1; when nothing matches it throws instead of returning 0.
     */
    @Override
    public int init() throws USBTransportException {
    	filterUSBDevice();
    	int usbCount = countValidDevice();
        if(usbCount > 0) {
            return usbCount;
        }else {
            throw USBTransportException.initUSBDeviceFailed();
        }
    }
    
    /**
     * Lists the matching devices afresh on each init(). The vid and pid parameters must be set as
     * Integer before this runs, or unboxing throws.
     */
    private void filterUSBDevice(){
        // Cleared first so that repeated init calls do not add the same device twice.
        filterUSBDeviceList.clear();
        Map<String, UsbDevice> usbDeviceList = USBHandler.getUSBDeviceList(context);
        int filterVID = (Integer) parameters.get(ParameterHelper.PARAM_KEY_VID);
        int filterPID = (Integer) parameters.get(ParameterHelper.PARAM_KEY_PID);
        for(UsbDevice device : usbDeviceList.values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();
            // A device must match both IDs; matches and non-matches are both logged at warning
            // level.
            if(vid == filterVID &&  pid == filterPID){
                filterUSBDeviceList.add(device);
                LogHelper.w(
                        new StringBuilder()
                        .append("This usb device confirms with specific [VID=").append(filterVID)
                        .append(", PID=").append(filterPID).append("]\n").append("Device info: ").append(device.toString())
                        .toString()
                );
            }else {
                LogHelper.w(
                        new StringBuilder()
                        .append("Those usb device don't confirm with specific [VID=").append(filterVID)
                        .append(", PID=").append(filterPID).append("]\n").append("Device info: ").append(device.toString())
                        .toString()
                );
            }
        }
    }
    

    /**
     * Counts filtered devices, not opened ones.
     */
    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }


    /**
     * The index refers to the filtered list built by init(), not the system device map. Indices
     * are opened in order: one above the count of opened devices, such as 1 before 0, is invalid.
     */
    @Override
    public void open(int index) throws USBTransportException {
        // List.add(index, ...) in startUSBHandler throws for an index above the list size, and the
        // second test keeps the index in that range. Example: with two matching devices and none
        // opened, open(0) passes (0 < 2 and 0 <= 0), while open(1) fails because 1 > 0.
        if(index < countValidDevice() && index <= usbHandlerList.size()) {
            if(!startUSBHandler(index)){
                throw USBTransportException.openUSBDeviceFailed();
            }
        }else{
            LogHelper.e(new StringBuilder().append("Invalid usb device ").append(index).append(" !").toString());
            throw USBTransportException.openInvaliedUSBDevice();
        }
    }

    
    private boolean startUSBHandler(int index) {
        boolean result = false;
        UsbDevice usbDevice = filterUSBDeviceList.get(index);
        // Once a connection is obtained, every failure path below closes it before returning
        // false, so a failed open keeps no connection.
        UsbDeviceConnection usbDeviceConnection = USBHandler.getUsbManager(context).openDevice(usbDevice);
        if(usbDeviceConnection == null) {
            LogHelper.e(new StringBuilder()
                        .append("Open usb device ").append(index)
                        .append(" failed because of USBDeviceConnection is null!")
                        .toString());
            return result;
        }
        
        USBHandler usbHandler = new USBHandler(context);
        if (usbDevice.getInterfaceCount() <= 0) {
            LogHelper.e(new StringBuilder()
                    .append("Opening device ").append(index)
                    .append(" failed because of getInterfaceCount <= 0!")
                    .toString()
            );
            usbDeviceConnection.close();
            return result;
        }else {
            // Only the first interface is searched, and if several bulk endpoints share a
            // direction, the last one found wins.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if(endpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbHandler.setInEndpoint(endpoint);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbHandler.setOutEndpoint(endpoint);
                    }
                }
            }
            // Only the IN endpoint is required, so a handler can be kept with no OUT endpoint set.
            if (usbHandler.getInEndpoint() == null) {
                LogHelper.e(new StringBuilder()
                        .append("Opening device ").append(index)
                        .append(" failed because of start USBHandler failed!")
                        .toString()
                );
                usbDeviceConnection.close();
                return result;
            }else {
                // Passing true lets Android disconnect a kernel driver bound to the interface
                // before claiming it.
                if (!usbDeviceConnection.claimInterface(usbInterface, true)) {
                    LogHelper.e(new StringBuilder().append("Claim interface of usb device ").append(index).append(" failed!").toString());
                    usbDeviceConnection.close();
                    return result;
                }
                usbHandler.setUsbDeviceConnection(usbDeviceConnection);
                // Makes this device the target of the overloads that take no index.
                USBHandler.setCurrentDeviceIndex(index);
                // Inserts at the position of the device index.
                usbHandlerList.add(index, usbHandler);
                LogHelper.i(new StringBuilder().append("Open usb device ").append(index).append(" OK").toString());
                result = true;
            }
        }
        return result;
    }

 
    @Override
    public void control(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
        LogHelper.d(new StringBuilder().append("Start control USB device ").append(index).toString());
        if (usbHandlerList.size() > 0 && usbHandlerList.get(index) != null) {
            // A null buffer passes this check, while a buffer shorter than length fails it, for
            // example 4 bytes with length 8.
            if (isValidBufferLength(buffer, length)) {
                if (buffer != null && buffer.length > 0) {
                    ToolUtils.outputHexString(buffer);
                }  
                int ret =  usbHandlerList.get(index).control(buffer, length, timeout);
                // Any non-negative result, including 0, counts as success and needs no further
                // action.
                if(ret >= 0){
                }else{
                    LogHelper.e(
                            new StringBuilder()
                            .append("Control USB device ").append(index).append(" failed!\n")
                            .append("Android UsbDeviceConnection return ret is").append(ret)
                            .toString()
                    );
                    throw USBTransportException.controlUSBDeviceFailed(ret);
                }
            }else {
                throw USBTransportException.invalidBufferLength();
            }
        }else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
    }

    public void control(byte[] buffer, int length, int timeout) throws USBTransportException {
        // Uses the device opened most recently, or -1 before any open and after destroy.
        int index = USBHandler.getCurrentDeviceIndex();
        this.control(index, buffer, length, timeout);
    }

    @Override
    public void controlEx(int index,int requestType,int request,int value,int addr,byte[] buffer, int length, int timeout) throws USBTransportException {
        LogHelper.d(new StringBuilder().append("Start control USB device Extension").append(index).toString());
        if (usbHandlerList.size() > 0 && usbHandlerList.get(index) != null) {
        	if (isValidBufferLength(buffer, length)) {
                if (buffer != null && buffer.length > 0) {
                    ToolUtils.outputHexString(buffer);
                }
              // Unlike control, the caller supplies every setup field here, and addr is sent as
              // the wIndex field.
              int ret =  usbHandlerList.get(index).control(requestType,request,value,addr,buffer, length, timeout);
              if(ret >= 0){
              }else{
                  LogHelper.e(
                          new StringBuilder()
                          .append("Control USB device ").append(index).append(" failed!\n")
                          .append("Android UsbDeviceConnection return ret is").append(ret)
                          .toString()
                  );
                  throw USBTransportException.controlUSBDeviceFailed(ret);
              }
           }else {
                throw USBTransportException.invalidBufferLength();
            }
            
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
    }

    public void controlEx(int requestType,int request,int value,int addr,byte[] buffer, int length, int timeout) throws USBTransportException {
        int index = USBHandler.getCurrentDeviceIndex();
        this.controlEx(index,requestType,request,value,addr,buffer,length,timeout);
    }
    
    /**
     * Returns false rather than throwing, and callers turn false into invalidBufferLength. It only
     * checks that a non-null array is at least length bytes long.
     */
    private boolean isValidBufferLength(byte[] data,int lenth) throws USBTransportException {
    	boolean ret = true;
        if (data != null && data.length < lenth) {
            LogHelper.e("Buffer length is less than specified length!");
            ret = false;
        }
        return ret;
    }

    @Override
    public int read(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
        int readLen = 0;
        LogHelper.d(
                new StringBuilder().append("Start read USB device ").append(index)
                .append(",length=").append(length)
                .toString()
        );
        if (usbHandlerList.size() > 0 && usbHandlerList.get(index) != null) {
            if (isValidBufferLength(buffer, length)) {
                long tickStart = System.currentTimeMillis();
                // retry empty reads for up to 500 ms
                while (true) {
                    readLen = usbHandlerList.get(index).read(buffer, length, timeout);
                    // The clock is checked only after each attempt, and each attempt can block for
                    // up to timeout. With timeout 1000, one failed attempt already exceeds 500 ms,
                    // so the loop ends after about 1000 ms. With timeout 100, empty attempts of
                    // about 110 ms each repeat about five times.
                    if(readLen > 0 || System.currentTimeMillis() - tickStart >= 500L) {
                       break;
                    }
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag for the caller and stops retrying, keeping
                        // the last result.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Failures never reach the caller: -1 is logged as a timeout, any other value of 0
                // or below is logged as an error, and both return 0, so 0 means nothing was read.
                if (readLen == -1) {
                    LogHelper.w(new StringBuilder().append("Read USB device ").append(index).append(" timout!").toString());
                    readLen = 0;
                }else {
                    if(readLen <= 0){
                        LogHelper.e(new StringBuilder()
                                    .append("Read USB device ").append(index)
                                    .append(" failed!")
                                    .append("Android UsbDeviceConnection return ret is ").append(readLen)
                                    .toString()
                        );
                        readLen = 0;
                    }else {
                        // Dumps the whole buffer, including bytes past readLen.
                        ToolUtils.outputHexString(buffer);
                    }
                }
            }else {
                throw USBTransportException.invalidBufferLength();
            }
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        return readLen;
    }

    public int read(byte[] buffer, int lenth, int timeout) throws USBTransportException {
        int index = USBHandler.getCurrentDeviceIndex();
        return this.read(index, buffer, lenth, timeout);
    }

    @Override
    public void write(int index, byte[] buffer, int length, int timeout) throws USBTransportException {
        LogHelper.d(new StringBuilder().append("Start write USB device ").append(index).toString());
        if (usbHandlerList.size() > 0 && usbHandlerList.get(index) != null) {
            if (isValidBufferLength(buffer, length)) {
                ToolUtils.outputHexString(buffer);
                int ret = usbHandlerList.get(index).write(buffer, length, timeout);
                // Unlike control, a result of 0 counts as failure here, so a transfer that moves
                // no bytes throws.
                if(ret > 0){
                }else{
                    LogHelper.e(
                            new StringBuilder()
                            .append("Write USB device ").append(index).append(" failed!\n")
                            .append("Android UsbDeviceConnection return ret is ").append(ret)
                            .toString()
                    );
                    throw USBTransportException.writeUSBDeviceFailed(ret);
                }
            }else {
                throw USBTransportException.invalidBufferLength();
            }
        }else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
    }

    public void write(byte[] buffer, int lenth, int timeout) throws USBTransportException {
        int index = USBHandler.getCurrentDeviceIndex();
        this.write(index, buffer, lenth, timeout);
    }

    @Override
    public void close(int index) throws USBTransportException {
        // This closes the connection but leaves the handler listed, while free removes the handler
        // without closing it. Call close before free, because destroy only closes handlers that
        // are still listed.
        if(usbHandlerList.size() > 0){
            try {
            	 usbHandlerList.get(index).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is " + index);
				// An out-of-range index is reported as a USBTransportException with code -9.
				throw USBTransportException.closeUSBTransportException(-9);
			}
        }else{
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    @Override
    public void free(int index) throws USBTransportException {
        if(usbHandlerList.size() > 0){
        	try {
        		// Removal shifts later handlers down: after opening 0 and 1 and freeing 0, device
        		// 1's handler sits at 0. The current device index is not updated.
        		usbHandlerList.remove(index);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is " + index);
				throw USBTransportException.freeUSBDeviceFailed(-10);
			}
        }else{
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    @Override
    public void destroy() {
        if(usbHandlerList.size() > 0 ) {
            Iterator<USBHandler> iterator = usbHandlerList.iterator();
            while (iterator.hasNext()) {
                USBHandler usbHandler = iterator.next();
                usbHandler.close();
            }
            usbHandlerList.clear();
        }
        // Clears the static manager, device map and current index, which every USBTransportDevice
        // shares.
        USBHandler.reset();
        filterUSBDeviceList.clear();
        // filterUSBDevice reads parameters and context, so init cannot run again on this object
        // after destroy.
        parameters = null;
        context = null;
    }

    @Override
    public TransportType getType() {
        return TransportType.USB;
    }
  

}
