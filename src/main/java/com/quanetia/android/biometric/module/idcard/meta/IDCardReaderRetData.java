package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * The reader's reply frame: the preamble AA AA AA 96 69, a two-byte big-endian length of what
 * follows it, the status bytes SW1 SW2 SW3, the data, and a checksum that XORs every byte after
 * the preamble but itself.
 */
public class IDCardReaderRetData {
    /**
     * The 5 preamble bytes plus the 2 length bytes.
     */
    private static final int HEAD_SIZE = 7;
    private static final int SW_SIZE = 3;

    /**
     * These defaults stay until an unPacket succeeds. A failed unPacket leaves the last values as
     * they were.
     */
    private int len = 0;
    private byte sw1 = 0;
    private byte sw2 = 0;
    private byte sw3 = 0;
    private byte[] data = new byte[0];
    private byte checksum = 0;

    /**
     * Gives the whole frame's length from its first seven bytes.
     */
    public int preGetDataLen(byte[] inBuffer) {
        // inBuffer must hold at least 7 bytes. Length bytes 00 04 give a frame of 7 + 4 = 11
        // bytes.
        return HEAD_SIZE + (((inBuffer[5] & 0xFF) << 8) | (inBuffer[6] & 0xFF));
    }

    /**
     * Returns false on a wrong preamble, or a length that inBuffer can't hold or that leaves no
     * room for the status bytes and the checksum.
     */
    public boolean unPacket(byte[] inBuffer) {
        if (inBuffer.length < HEAD_SIZE) {
            LogHelper.e("IDCardReaderRetData unPacket(), buffer length is less than head size");
            return false;
        }
        for (int i = 0; i < IDCardReaderSendData.PREAMBLE.length; i++) {
            if (inBuffer[i] != IDCardReaderSendData.PREAMBLE[i]) {
                LogHelper.e("IDCardReaderRetData unPacket(), wrong preamble");
                return false;
            }
        }
        int length = preGetDataLen(inBuffer) - HEAD_SIZE;
        // The length must be at least 4, for SW1 to SW3 and the checksum, so the data may be
        // empty.
        if (length < SW_SIZE + 1 || HEAD_SIZE + length > inBuffer.length) {
            LogHelper.e("IDCardReaderRetData unPacket(), invalid length " + length);
            return false;
        }
        len = length;
        sw1 = inBuffer[7];
        sw2 = inBuffer[8];
        sw3 = inBuffer[9];
        // The data is what remains after the three status bytes and the checksum: len 4 gives 0
        // bytes.
        data = new byte[len - SW_SIZE - 1];
        System.arraycopy(inBuffer, HEAD_SIZE + SW_SIZE, data, 0, data.length);
        // The checksum is the last byte counted by the length.
        checksum = inBuffer[HEAD_SIZE + len - 1];
        return true;
    }

    public byte calcCheckSum() {
        // This is worked out from the parsed values, to be compared with getChecksum. For len 4
        // with SW 00 00 90, it is 00 ^ 04 ^ 00 ^ 00 ^ 90 = 94.
        byte sum = (byte) (((len >> 8) & 0xFF) ^ (len & 0xFF) ^ sw1 ^ sw2 ^ sw3);
        for (int i = 0; i < data.length; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    public byte getChecksum() {
        return checksum;
    }

    public byte getSw3() {
        return sw3;
    }

    public int getDataLen() {
        return data.length;
    }

    /**
     * Copies the data into outBuffer, which must hold getDataLen bytes.
     */
    public void getData(byte[] outBuffer) {
        // outBuffer must hold at least getDataLen bytes.
        System.arraycopy(data, 0, outBuffer, 0, data.length);
    }
}
