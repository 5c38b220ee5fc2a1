package com.quanetia.android.biometric.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the USB cable under Robolectric, whose own shadow can't read from a bulk IN
 * endpoint: control transfers and bulk OUT go to the Wire named after the connection's device,
 * bulk IN reads from it within the timeout and gives -1 when it runs out. Registered for every
 * test in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowWireUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    /**
     * Plugs into Robolectric's UsbManager a device with this name, VID and PID, and one interface
     * with a bulk IN and a bulk OUT endpoint; returns the device's Wire.
     */
    public static Wire plugDevice(String name, int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return Wire.of(name);
    }

    /**
     * Always true, whatever the interface or force, unlike Android, where a claim can fail.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    /**
     * Sends even reads: Android fills buffer when requestType has its direction bit set.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        wire().send(buffer, length);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // OUT never fails or times out here, unlike Android.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            wire().send(buffer, length);
            return length;
        }
        return wire().receive(buffer, 0, length, timeout);
    }

    private Wire wire() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return Wire.of(device.getDeviceName());
    }
}
