package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;
import com.quanetia.android.biometric.stubs.Wire;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the fingerprint sensor on the far end of a Wire: it answers each request packet from what
 * the test has set, and sends an image as an information packet and pixel packets, one after each
 * acknowledgement.
 */
class FingerprintSensorPlayer implements Wire.Device {
    /**
     * Every transfer is recorded before it is answered, even one that gets no answer. The test
     * thread reads this list while the sensor's thread adds to it.
     */
    final List<FingerprintData> requests = new CopyOnWriteArrayList<FingerprintData>();
    /**
     * The fields are volatile because the test thread sets them and the sensor's thread reads
     * them.
     */
    volatile byte sysOptionFlag = FingerprintCommand.STATUS_ACK_NOERROR;
    /** The template on the sensor, or null for no finger. */
    volatile byte[] template = null;
    volatile byte templateFlag = FingerprintCommand.STATUS_ACK_NOERROR;
    volatile byte uploadFlag = FingerprintCommand.STATUS_ACK_SUCCESS;
    /** Flags that answer the verify-result requests in turn; the last one repeats. */
    volatile byte[] verifyFlags = {FingerprintCommand.STATUS_ACK_SUCCESS};
    volatile byte[] image = null;
    volatile int width = 0;
    volatile int height = 0;
    volatile int pixelsPerPacket = 64;
    /** The index of a packet sent with a wrong data checksum, or -1. */
    volatile int corruptPacket = -1;
    /** The index of a packet not sent when it is first due, or -1. */
    volatile int dropPacket = -1;
    /** Where set, the image request waits for it before it is answered. */
    volatile CountDownLatch imageRequestGate = null;
    /**
     * This is never reset, so later verify calls in one test get the last flag again.
     */
    private int verifyCount = 0;

    @Override
    public List<byte[]> receive(byte[] transfer) {
        FingerprintData request = new FingerprintData();
        request.unpacketData(transfer);
        requests.add(request);
        byte command = request.getCommand();
        if (command == FingerprintCommand.CMD_SYS_WP) {
            return answer(reply(command, sysOptionFlag, null));
        } else if (command == FingerprintCommand.CMD_SCAN_TEMPLATE) {
            return answer(template == null ? reply(command, FingerprintCommand.STATUS_ACK_NODATA, null)
                    : reply(command, templateFlag, template));
        } else if (command == FingerprintCommand.MD_UPLOAD_TMP) {
            return answer(reply(command, uploadFlag, null));
        } else if (command == FingerprintCommand.MD_GET_VER_RESULT) {
            // With {NODATA, SUCCESS}, the first poll gets NODATA, and the second and every later
            // poll get SUCCESS.
            byte flag = verifyFlags[Math.min(verifyCount++, verifyFlags.length - 1)];
            return answer(reply(command, flag, null));
        } else if (command == FingerprintCommand.CMD_SCAN_IMAGE_X && request.getFlag() == 0) {
            if (imageRequestGate != null) {
                try {
                    imageRequestGate.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and answers the request anyway.
                    Thread.currentThread().interrupt();
                }
            }
            if (image == null) {
                return answer(reply(command, FingerprintCommand.STATUS_ACK_NODATA, null));
            }
            // The reply and the information packet go back together; after that, one pixel packet
            // follows each acknowledgement.
            return answer(reply(command, FingerprintCommand.STATUS_ACK_NOERROR, null), imagePacket(0));
        } else if (command == FingerprintCommand.CMD_SCAN_IMAGE_X
                && request.getFlag() == FingerprintCommand.STATUS_ACK_CORRECTDATA) {
            FingerprintDataExt ack = new FingerprintDataExt();
            ack.unpacket(transfer);
            // The acknowledgement names the packet it got, and the next packet is sent.
            int next = ack.getPacketIndex() + 1;
            if (next == dropPacket) {
                // Reset after one drop, so a second acknowledgement of the same packet does get
                // it.
                dropPacket = -1;
                return answer();
            }
            // An acknowledgement of the last packet gets no answer.
            return next < packetCount() ? answer(imagePacket(next)) : answer();
        }
        return answer();
    }

    private int packetCount() {
        // 192 bytes at 64 per packet give 1 + 3 = 4 packets; 200 bytes would give 5.
        return 1 + (image.length + pixelsPerPacket - 1) / pixelsPerPacket;
    }

    /**
     * Packet 0 holds the image information: width, height, compressed, encrypted, binary, image
     * length and template length, each a little-endian int; the others hold the pixels.
     */
    private byte[] imagePacket(int packetIndex) {
        byte[] payload;
        if (packetIndex == 0) {
            // Slot 5 carries the image length. Width 16 goes out as 10 00 00 00.
            int[] info = {width, height, 0, 0, 0, image.length, 0};
            payload = new byte[info.length * 4];
            for (int i = 0; i < info.length; i++) {
                for (int b = 0; b < 4; b++) {
                    payload[i * 4 + b] = (byte) (info[i] >> (8 * b));
                }
            }
        } else {
            int start = (packetIndex - 1) * pixelsPerPacket;
            // The last pixel packet is shorter when the size doesn't divide: 200 bytes at 64 leave
            // 8.
            payload = new byte[Math.min(pixelsPerPacket, image.length - start)];
            System.arraycopy(image, start, payload, 0, payload.length);
        }
        FingerprintDataExt packet = new FingerprintDataExt();
        packet.setCommand(FingerprintCommand.CMD_SCAN_IMAGE_X);
        packet.setPacketNumber((short) packetCount());
        packet.setPacketIndex((short) packetIndex);
        packet.setBuffer(payload, payload.length);
        byte[] bytes = new byte[packet.getPacketLength()];
        packet.packet(bytes);
        if (packetIndex == corruptPacket) {
            // Changes one byte near the end, so the packet no longer matches its checksum.
            bytes[bytes.length - 4]++;
        }
        return bytes;
    }

    static byte[] reply(byte command, byte flag, byte[] payload) {
        FingerprintData data = new FingerprintData();
        data.setCommand(command);
        data.setFlag(flag);
        if (payload != null) {
            data.setBuffer(payload, payload.length);
        }
        byte[] bytes = new byte[data.getPacketLength()];
        data.packetData(bytes);
        return bytes;
    }

    /**
     * With no arguments this returns an empty list, and nothing is sent back.
     */
    private static List<byte[]> answer(byte[]... transfers) {
        return Arrays.asList(transfers);
    }
}
