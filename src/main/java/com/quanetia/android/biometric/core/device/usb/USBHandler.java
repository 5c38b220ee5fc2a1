/*
 * Wraps one opened Android USB connection and its bulk IN and OUT endpoints, and passes control
 * and bulk transfers on to that connection. Static fields shared by every instance cache the
 * system UsbManager, the last device map it returned, and the index of the device that calls
 * without an index use. An instance can only be used after its connection has been set, since
 * control, read, write and close all dereference it. reset returns the shared static state to its
 * starting values.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

/**
 * USB handler
 * 
 * @see UsbDeviceConnection 
 * @see UsbEndpoint
 * @see UsbDevice
 */
class USBHandler {
    
    /**
     * -1 marks that no device has been selected yet; reset restores it.
     */
    private static final int DEFAULT_DEVICE_INDEX = -1;
    
    private static UsbManager usbManager = null;
    private static Map<String, UsbDevice> usbDeviceList = null;
    
    /**
     * Static, so one selected index is shared by every handler in the process.
     */
    private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
    
    private Context context = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    
    public USBHandler(Context context) {
        this.context = context;
    }
    
    public static void reset() {
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        usbDeviceList      = null;
        usbManager         = null;
    }
    
    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBHandler.currentDeviceIndex = currentDeviceIndex;
    }

    /**
     * The service is looked up once and then cached, so later calls ignore their context until
     * reset clears the cache.
     */
    public static UsbManager getUsbManager(Context context) {
        if(usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }
    
    /**
     * Refreshes the shared map on each call; if no manager can be obtained, the map from an
     * earlier call, or null, is returned instead.
     */
    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
        if(getUsbManager(context) != null) {
            usbDeviceList = usbManager.getDeviceList();
        }else {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }
        return usbDeviceList;
    }
    
    /**
     * Values for bits 5 and 6 of a USB setup packet's bmRequestType; for example, USB_TYPE_VENDOR
     * is 0x02 << 5 = 0x40.
     */
    protected final static int USB_TYPE_STANDARD = (0x00 << 5);
    protected final static int USB_TYPE_CLASS    = (0x01 << 5);
    protected final static int USB_TYPE_VENDOR   = (0x02 << 5);
    protected final static int USB_TYPE_RESERVED = (0x03 << 5);

    /**
     * Recipient values for the low bits of bmRequestType, to be ORed with a type value.
     */
    protected final static int USB_RECIP_DEVICE    = 0x00;
    protected final static int USB_RECIP_INTERFACE = 0x01;
    protected final static int USB_RECIP_ENDPOINT  = 0x02;
    protected final static int USB_RECIP_OTHER     = 0x03;
    
    /**
     * @see UsbDeviceConnection
     */
    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }
    
    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
    }
    
    /**
     * @see UsbEndpoint
     */
    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }
    
    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }
    
    /**
     * @see UsbEndpoint
     */
    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }
    
    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }
    
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Returns the number of bytes transferred, or a negative value when the transfer fails.
        return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
    
    /**
     * bmRequestType 0x40 has the direction bit clear (host to device) and the device recipient; it
     * is sent with request 0xfa and zero value and index.
     */
    public int control(byte[] buffer, int length, int timeout) {
        return control(USB_TYPE_VENDOR, 0xfa, 0, 0, buffer, length, timeout);
    }
    
    public int read(byte[] buffer, int length, int timeout) {
        // Returns the number of bytes read from the IN endpoint, or a negative value on failure.
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
    }
    
    public int write(byte[] buffer, int length, int timeout) {
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
    }
    
    public void close() {
        usbDeviceConnection.close();
    }


}
