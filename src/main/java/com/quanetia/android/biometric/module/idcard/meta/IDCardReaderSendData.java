package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * The reader's command frame: the preamble AA AA AA 96 69, a two-byte big-endian length of what
 * follows it (command, parameter, checksum), the command, the parameter, and a checksum that XORs
 * every byte after the preamble; find-card is AA AA AA 96 69 00 03 20 01 22.
 */
public class IDCardReaderSendData {
    /**
     * Package-private so that IDCardReaderRetData checks replies against the same preamble.
     */
    static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};

    /**
     * The length counts the command, the parameter and the checksum.
     */
    private static final int DATA_LEN = 3;

    private byte cmd = 0;
    private byte para = 0;

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setPara(byte para) {
        this.para = para;
    }

    /**
     * 5 + 2 + 3 = 10 bytes for every command.
     */
    public int getPacketLen() {
        return PREAMBLE.length + 2 + DATA_LEN;
    }

    /**
     * Returns false, writing nothing, when outBuffer is shorter than getPacketLen.
     */
    public boolean packet(byte[] outBuffer) {
        if (outBuffer.length < getPacketLen()) {
            LogHelper.e("IDCardReaderSendData packet(), buffer length is not enough");
            return false;
        }
        System.arraycopy(PREAMBLE, 0, outBuffer, 0, PREAMBLE.length);
        outBuffer[5] = (byte) ((DATA_LEN >> 8) & 0xFF);
        outBuffer[6] = (byte) (DATA_LEN & 0xFF);
        outBuffer[7] = cmd;
        outBuffer[8] = para;
        // The preamble is not part of the XOR. For 00 03 20 01 the XOR is 22.
        outBuffer[9] = (byte) (outBuffer[5] ^ outBuffer[6] ^ cmd ^ para);
        return true;
    }
}
