/*
 * Encodes and decodes the same 13-byte framed packet as FingerprintData, with the same markers,
 * little-endian length, checksum and trailing payload sum. The difference is that bytes 2 to 5
 * hold two 16-bit little-endian fields, packetNumber then packetIndex, in place of a four-byte
 * param. packet builds the bytes from fields set by the setters and setBuffer. unpacket parses raw
 * bytes back into the fields, and isDataValid then checks them. getBufferExt copies the payload
 * into a larger array at a chosen offset.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintDataExt {
    private static final int HEAD_SIZE = 13;

    private byte start = 0;
    private byte command = 0;
    /**
     * Sent as bytes 2 and 3, low byte first; packetIndex uses bytes 4 and 5 the same way.
     */
    private short packetNumber = 0;
    private short packetIndex = 0;
    /**
     * Payload length plus 4 for the data sum, or 0 when there is no payload.
     */
    private int bufferSize = 0;
    private byte flag = 0;
    private byte checkSum = 0;
    private byte end = 0;
    private byte[] buffer;
    private int dataCheck = 0;

    public FingerprintDataExt() {
    }

    public byte getStart() {
        return start;
    }

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public short getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(short packetNumber) {
        this.packetNumber = packetNumber;
    }

    public short getPacketIndex() {
        return packetIndex;
    }

    public void setPacketIndex(short packetIndex) {
        this.packetIndex = packetIndex;
    }

    public int getBufferSize() {
        // Stored values 1 to 4 report 0, the same as no payload.
        if (bufferSize > 4) {
            return bufferSize - 4;
        } else {
            return 0;
        }
    }

    public void setBuffer(byte[] inBuffer, int length) {
        // A length of 0 leaves bufferSize 0 and an empty buffer array. inBuffer must hold at least
        // length bytes.
        bufferSize = 0;
        if (length > 0) {
            bufferSize = length;
            bufferSize += 4;
        }
        buffer = new byte[length];
        System.arraycopy(inBuffer, 0, buffer, 0, length);
    }

    public int getBuffer(byte[] outBuffer) {
        int nLen = 0;

        // With no payload, or too short an outBuffer, this logs and returns 0; a declared length
        // of 4 copies nothing without a log.
        if (bufferSize > 0 && outBuffer.length >= (bufferSize - 4)) {
            System.arraycopy(buffer, 0, outBuffer, 0, bufferSize - 4);
            nLen = bufferSize - 4;
        } else {
            LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
        }
        return nLen;
    }

    public int getBufferExt(byte[] outBuffer, int offset) {
        int nLen = 0;

        // Copies the payload starting at offset and returns the count: a 100-byte payload at
        // offset 200 fills indexes 200 to 299 and returns 100. A negative offset passes this room
        // check, but System.arraycopy then throws.
        if (bufferSize > 0 && ((outBuffer.length - offset) >= (bufferSize - 4))) {
            System.arraycopy(buffer, 0, outBuffer, offset, bufferSize - 4);
            nLen = bufferSize - 4;
        } else {
            LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
        }
        return nLen;
    }

    private void setChecksum() {
        checkSum = calcCheckSum();
    }

    public byte getCheckSum() {
        return checkSum;
    }

    public byte calcCheckSum() {
        // Each 16-bit field adds its low and high byte as 0 to 255. As in FingerprintData, the
        // result is the low 8 bits of the sum of header bytes 0 to 10. Example: start 0x70,
        // command 0x02, packetNumber 3, packetIndex 1, bufferSize 0 and flag 0 sum to 118, which
        // gives 0x76.
        int sum = start;

        sum += command;
        sum += packetNumber & 0x000000FF;
        sum += (packetNumber & 0x0000FF00) >> 8;

        sum += packetIndex & 0x000000FF;
        sum += (packetIndex & 0x0000FF00) >> 8;

        sum += bufferSize & 0x000000FF;
        sum += (bufferSize & 0x0000FF00) >> 8;
        sum += (bufferSize & 0x00FF0000) >> 16;
        sum += (bufferSize & 0xFF000000) >> 24;

        sum += flag;
        return (byte) (sum % 256);
    }

    private void setDataCheck() {
        if (bufferSize > 0) {
            dataCheck = calcDataCheckSum(buffer, bufferSize - 4);
        }
    }

    public int getDataCheck() {
        return dataCheck;
    }

    public int calcDataCheckSum(byte[] buffer, int bufferLength) {
        // Unsigned byte sum kept as a full int, never reduced to a byte.
        int nSum = 0;
        for (int i = 0; i < (bufferLength); i++) {
            nSum += (buffer[i] & 0x000000FF);
        }

        return nSum;
    }

    public int getPacketLength() {
        // Example: a 10-byte payload gives bufferSize 14 and a 27-byte packet.
        return bufferSize + HEAD_SIZE;
    }

    public boolean isDataValid() {
        // Checks run in the same order as in FingerprintData: markers, header checksum, lengths 1
        // to 3, payload sum.
        boolean ret = true;
        if (start == 0x70 && end == 0x0A) {
            if (calcCheckSum() != checkSum) {
                ret = false;
                LogHelper.e("FingerprintDataExt isDataValid(), invalid header,crc check fail");
            } else if (bufferSize > 0 && bufferSize < 4) {
                ret = false;
                LogHelper.e("FingerprintDataExt isDataValid(), invalid data buffer length");
            } else if (bufferSize > 0 && (calcDataCheckSum(buffer, bufferSize - 4) != dataCheck)) {
                ret = false;
                LogHelper.e("FingerprintDataExt isDataValid(), invalid data ,crc check fail");
            }

        } else {
            ret = false;
            LogHelper.e("FingerprintDataExt isDataValid(), invalid buffer, start code or end code is wrong");
        }
        return ret;
    }

    /**
     * As in FingerprintData, the payload is written only when bufferSize > 0, so an empty buffer
     * array writes no trailing data sum.
     */
    public int packet(byte[] outBuffer) {
        int ret = 0;
        // A short outBuffer is left untouched and 0 is returned.
        if (outBuffer.length < getPacketLength()) {
            LogHelper.e("FingerprintDataExt packet(), buffer length is not enough");
        } else {
            ret = getPacketLength();
            // start is set before setChecksum because the header sum includes it.
            start = 0x70;
            end = 0x0A;
            setChecksum();
            setDataCheck();
            outBuffer[0] = start;
            outBuffer[1] = command;
            // packetNumber 0x0102 writes 0x02, then 0x01.
            outBuffer[2] = (byte)(packetNumber & 0x000000FF);
            outBuffer[3] = (byte)((packetNumber & 0x0000FF00) >> 8);
            outBuffer[4] = (byte)(packetIndex & 0x000000FF);
            outBuffer[5] = (byte)((packetIndex & 0x0000FF00) >> 8);
            //len
            outBuffer[6] = (byte)(bufferSize & 0x000000FF);
            outBuffer[7] = (byte)((bufferSize & 0x0000FF00) >> 8);
            outBuffer[8] = (byte)((bufferSize & 0x00FF0000) >> 16);
            outBuffer[9] = (byte)((bufferSize & 0xFF000000) >> 24);
            //flag
            outBuffer[10] = flag;
            //checkSum
            outBuffer[11] = checkSum;
            //end
            outBuffer[12] = end;

            if (bufferSize > 0) {
                System.arraycopy(buffer, 0, outBuffer, HEAD_SIZE, buffer.length);
                outBuffer[buffer.length + HEAD_SIZE] = (byte)(dataCheck & 0x000000FF);
                outBuffer[buffer.length + HEAD_SIZE + 1] = (byte)((dataCheck & 0x0000FF00) >> 8);
                outBuffer[buffer.length + HEAD_SIZE + 2] = (byte)((dataCheck & 0x00FF0000) >> 16);
                outBuffer[buffer.length + HEAD_SIZE + 3] = (byte)((dataCheck & 0xFF000000) >> 24);
            }
        }
        return ret;
    }

    public boolean unpacket(byte[] inBuffer) {
        boolean ret = false;

        if (inBuffer.length < HEAD_SIZE) {
            LogHelper.e("FingerprintDataExt unpackte(), buffer length is less than head size");
            return ret;
        }
        start = inBuffer[0];
        command = inBuffer[1];

        packetNumber = (short) (inBuffer[2] & 0x000000FF);
        // The += narrows the result to short, so a high byte of 0x80 or more yields a negative
        // value; bytes 0x00, 0x80 give -32768. packet masks that back into the same two bytes.
        packetNumber += (inBuffer[3] << 8) & 0x0000FF00;

        packetIndex = (short) (inBuffer[4] & 0x000000FF);
        packetIndex += (inBuffer[5] << 8) & 0x0000FF00;

        bufferSize = (inBuffer[6]) & 0x000000FF;
        bufferSize += (inBuffer[7] << 8) & 0x0000FF00;
        bufferSize += (inBuffer[8] << 16) & 0x00FF0000;
        bufferSize += (inBuffer[9] << 24) & 0xFF000000;
        // Same length guard as FingerprintData: a negative length or 1 to 3 is rejected and the
        // payload must fit inside inBuffer.
        if (bufferSize >= 0 && bufferSize <= inBuffer.length - HEAD_SIZE && !((bufferSize > 0) && (bufferSize < 4))) {
            // As in FingerprintData, start, command, packetNumber, packetIndex and bufferSize are
            // already overwritten here, while flag, checkSum and end change only when the length
            // passes.
            flag = inBuffer[10];
            checkSum = inBuffer[11];
            end = inBuffer[12];
            if (bufferSize > 0) {
                // The payload is bufferSize - 4 bytes from offset 13, and the sum is the last four
                // bytes of the declared length; bufferSize 8 puts the sum at 17 to 20.
                buffer = new byte[bufferSize - 4];
                System.arraycopy(inBuffer, HEAD_SIZE, buffer, 0, bufferSize - 4);
                dataCheck = (inBuffer[bufferSize + HEAD_SIZE - 4]) & 0x000000FF;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 3] << 8) & 0x0000FF00;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 2] << 16) & 0x00FF0000;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 1] << 24) & 0xFF000000;
            }
            // Only the lengths have been verified at this point; isDataValid checks the markers
            // and sums.
            ret = true;

        } else {
            LogHelper.e("FingerprintDataExt unpacket(), buffer length invalid");
        }
        return ret;
    }

}
