package com.quanetia.android.biometric.stubs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cable between a transport and its device, one a port or USB device name. Each
 * transfer that the host sends goes to the device function that a test or the example attaches;
 * the function answers with any number of transfers, or none, and the host reads them in order.
 * With no device attached what the host sends is lost, and its reads time out.
 */
public final class Wire {
    /**
     * The device on the far end: it takes one transfer from the host and returns its answers.
     */
    public interface Device {
        List<byte[]> receive(byte[] transfer);
    }

    private static final Map<String, Wire> wires = new HashMap<String, Wire>();

    private final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<byte[]>();
    private volatile Device device = null;

    public static synchronized Wire of(String name) {
        Wire wire = wires.get(name);
        if (wire == null) {
            wire = new Wire();
            wires.put(name, wire);
        }
        return wire;
    }

    /**
     * Attaches the device, or none for null, and drops whatever the host has not read yet.
     */
    public void attach(Device device) {
        this.device = device;
        toHost.clear();
    }

    /**
     * Hands the first length bytes of data to the device as one transfer.
     */
    public void send(byte[] data, int length) {
        Device current = device;
        if (current == null) {
            return;
        }
        List<byte[]> answers = current.receive(Arrays.copyOf(data, length));
        if (answers != null) {
            toHost.addAll(answers);
        }
    }

    /**
     * Copies at most length bytes of the next transfer into buffer at offset, waiting up to
     * timeout milliseconds for it; the rest of a longer transfer is read next. Returns -1 when
     * none came.
     */
    public int receive(byte[] buffer, int offset, int length, int timeout) {
        byte[] transfer;
        try {
            transfer = toHost.pollFirst(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (transfer == null) {
            return -1;
        }
        int count = Math.min(length, transfer.length);
        System.arraycopy(transfer, 0, buffer, offset, count);
        if (count < transfer.length) {
            toHost.addFirst(Arrays.copyOfRange(transfer, count, transfer.length));
        }
        return count;
    }

}
