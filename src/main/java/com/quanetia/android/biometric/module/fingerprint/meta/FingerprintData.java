/*
 * Encodes and decodes one framed device packet. The frame is a 13-byte header (start byte 0x70,
 * command, four-byte little-endian param, four-byte little-endian length, flag, header checksum,
 * end byte 0x0A), followed, when the length is nonzero, by the payload and a four-byte
 * little-endian sum of its bytes. To send, a caller sets command, param, flag and payload, then
 * calls packetData with an array of at least getPacketLength bytes; packetData stamps the markers
 * and computes both sums. To receive, unpacketData fills the fields and isDataValid checks them,
 * while unpacketHeadData and isVaildHeadData handle the header alone. One set of mutable fields
 * serves all methods.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintData
{

    /**
     * Bytes 0 to 12 in order: start, command, four param bytes, four length bytes, flag, checksum,
     * end.
     */
    private static final int HEAD_SIZE = 13;

    private byte start = 0;
    private byte command = 0;
    private int param = 0;
    /**
     * Holds the payload length plus 4 for the trailing data sum, or 0 for no payload;
     * getBufferSize removes the +4 again.
     */
    private int bufferSize = 0;
    private byte flag = 0;
    private byte checkSum = 0;
    private byte end = 0;
    private byte[] buffer;
    /**
     * Sum of the unsigned payload bytes, sent as four little-endian bytes right after the payload.
     */
    private int dataCheck = 0;

    public FingerprintData()
    {
    }

    public byte getStart()
    {
        return start;
    }

    public byte getCommand()
    {
        return command;
    }

    public void setCommand(byte command)
    {
        this.command = command;
    }

    public int getParam()
    {
        return param;
    }

    public void setParam(int param)
    {
        this.param = param;
    }

    public byte getFlag()
    {
        return flag;
    }

    public void setFlag(byte flag)
    {
        this.flag = flag;
    }

    /**
     * A length of 0 sets bufferSize to 0, so the packet carries no payload.
     */
    public void setBuffer(byte[] inBuffer, int length)
    {
        bufferSize = 0;
        if (length > 0)
        {
            bufferSize = length;
            // Example: a 6-byte payload gives bufferSize 10.
            bufferSize += 4;
        }
        // inBuffer must hold at least length bytes or System.arraycopy throws, and a negative
        // length fails at the array allocation.
        buffer = new byte[length];
        System.arraycopy(inBuffer, 0, buffer, 0, length);
    }

    public int getBufferSize()
    {
        // Stored values 1 to 4 all report 0, the same as no payload.
        if (bufferSize > 4)
        {
            return bufferSize - 4;
        }
        else
        {
            return 0;
        }
    }

    public int getBuffer(byte[] outBuffer)
    {
        int nLen = 0;

        // Copies bufferSize - 4 bytes. With no payload, or an outBuffer that is too short, nothing
        // is copied, an error is logged and 0 is returned. A declared length of exactly 4 copies
        // zero bytes without a log.
        if (bufferSize > 0 && outBuffer.length >= (bufferSize - 4))
        {
            System.arraycopy(buffer, 0, outBuffer, 0, bufferSize - 4);
            nLen = bufferSize - 4;
        }
        else
        {
            LogHelper.e("FingerprintData getBuffer(), buffer length is not enough");
        }
        return nLen;
    }

    private void setCheckSum()
    {
        checkSum = calcCheckSum();
    }

    public byte getCheckSum()
    {
        return checkSum;
    }

    public byte calcCheckSum()
    {
        // Signed start, command and flag bytes, and the sign-extended top param and length shifts,
        // each differ from the unsigned byte value by a multiple of 256, and so does Java's signed
        // remainder below. The result is therefore always the low 8 bits of the plain sum of
        // header bytes 0 to 10. Example: start 0x70 (112), command 0x01, param 0, bufferSize 8 and
        // flag 0 sum to 121, which gives 0x79.
        int sum = start;

        sum += command;
        sum += param & 0x000000FF;
        sum += (param & 0x0000FF00) >> 8;
        sum += (param & 0x00FF0000) >> 16;
        sum += (param & 0xFF000000) >> 24;

        sum += bufferSize & 0x000000FF;
        sum += (bufferSize & 0x0000FF00) >> 8;
        sum += (bufferSize & 0x00FF0000) >> 16;
        sum += (bufferSize & 0xFF000000) >> 24;

        sum += flag;
        return (byte) (sum % 256);
    }

    private void setDataCheck()
    {
        if (bufferSize > 0)
        {
            dataCheck = calcDataCheckSum(buffer, bufferSize - 4);
        }
    }

    public int getDataCheck()
    {
        return dataCheck;
    }
    
    public int calcDataCheckSum(byte[] buffer, int bufferlength)
    {
        // Adds each byte as 0 to 255 into an int with no reduction, and only the first
        // bufferlength bytes count; for example {0xFF, 0x01} gives 256.
        int nSum = 0;
        for (int i = 0; i < (bufferlength); i++)
        {
            nSum += (buffer[i] & 0x000000FF);
        }
        
        return nSum;
    }

    public int getPacketLength()
    {
        // Example: a 4-byte payload gives bufferSize 8 and a 21-byte packet; no payload gives 13.
        return bufferSize + HEAD_SIZE;
    }

    public boolean isDataValid()
    {
        // Meant for fields filled by unpacketData. The checks run in order (markers, header
        // checksum, declared length 1 to 3, payload sum), and the first one that fails logs and
        // makes the result false.
        boolean ret = true;
        if (start == 0x70 && end == 0x0A)
        {
            int crc = calcCheckSum();
            if (calcCheckSum() != checkSum)
            {
                ret = false;
                LogHelper.e("FingerprintData isDataValid(), invalid header,crc check fail,checkSum="+crc+"this.checkSum"+checkSum);
            }
            else if (bufferSize > 0 && bufferSize < 4)
            {
                ret = false;
                LogHelper.e("FingerprintData isDataValid(), invalid data buffer length");
            }
            else if (bufferSize > 0 && (calcDataCheckSum(buffer, bufferSize - 4) != dataCheck))
            {
                ret = false;
                LogHelper.e("FingerprintData isDataValid(), invalid data ,crc check fail");
            }

        }
        else
        {
            ret = false;
            LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
        }
        return ret;
    }

    public int packetData(byte[] outBuffer)
    {
        int ret = 0;
        // A short outBuffer is left untouched and 0 is returned; otherwise the method returns the
        // number of bytes the packet fills.
        if (outBuffer.length < getPacketLength())
        {
            LogHelper.e("FingerprintData packetData(), buffer length is not enough");
        }
        else
        {
            ret = getPacketLength();
            // start must be set before setCheckSum, because calcCheckSum adds it in. setDataCheck
            // must also run before the data sum bytes are written below.
            start = 0x70;
            end = 0x0A;
            setCheckSum();
            setDataCheck();
            outBuffer[0] = start;
            outBuffer[1] = command;
            // Little-endian: param 0x00000102 writes 0x02, 0x01, 0x00, 0x00 into bytes 2 to 5.
            outBuffer[2] = (byte) (param & 0x000000FF);
            outBuffer[3] = (byte) ((param & 0x0000FF00) >> 8);
            outBuffer[4] = (byte) ((param & 0x00FF0000) >> 16);
            outBuffer[5] = (byte) ((param & 0xFF000000) >> 24);
            // len
            outBuffer[6] = (byte) (bufferSize & 0x000000FF);
            outBuffer[7] = (byte) ((bufferSize & 0x0000FF00) >> 8);
            outBuffer[8] = (byte) ((bufferSize & 0x00FF0000) >> 16);
            outBuffer[9] = (byte) ((bufferSize & 0xFF000000) >> 24);
            // flag
            outBuffer[10] = flag;
            // checkSum
            outBuffer[11] = checkSum;
            // end
            outBuffer[12] = end;

            // The payload goes at offset 13 and the data sum directly after it. After setBuffer,
            // buffer.length equals bufferSize - 4, so the last sum byte lands at getPacketLength()
            // - 1.
            if (buffer != null && bufferSize > 0)
            {
                System.arraycopy(buffer, 0, outBuffer, HEAD_SIZE, buffer.length);
                outBuffer[buffer.length + HEAD_SIZE] = (byte) (dataCheck & 0x000000FF);
                outBuffer[buffer.length + HEAD_SIZE + 1] = (byte) ((dataCheck & 0x0000FF00) >> 8);
                outBuffer[buffer.length + HEAD_SIZE + 2] = (byte) ((dataCheck & 0x00FF0000) >> 16);
                outBuffer[buffer.length + HEAD_SIZE + 3] = (byte) ((dataCheck & 0xFF000000) >> 24);
            }
        }
        return ret;
    }

    public boolean unpacketData(byte[] inBuffer)
    {
        boolean ret = false;

        if (inBuffer.length < HEAD_SIZE)
        {
            LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
            return ret;
        }
        start = inBuffer[0];
        command = inBuffer[1];
        // Each byte is shifted and then masked so a negative Java byte cannot sign-extend into
        // higher bytes; for example 0x02, 0x01, 0, 0 gives param 258.
        param = (inBuffer[2]) & 0x000000FF;
        param += (inBuffer[3] << 8) & 0x0000FF00;
        param += (inBuffer[4] << 16) & 0x00FF0000;
        param += (inBuffer[5] << 24) & 0xFF000000;

        bufferSize = (inBuffer[6]) & 0x000000FF;
        bufferSize += (inBuffer[7] << 8) & 0x0000FF00;
        bufferSize += (inBuffer[8] << 16) & 0x00FF0000;
        bufferSize += (inBuffer[9] << 24) & 0xFF000000;
        // Rejects a negative declared length, a length of 1 to 3, which cannot hold the 4-byte data
        // sum, and any length that overruns inBuffer.
        if (bufferSize >= 0 && bufferSize <= inBuffer.length - HEAD_SIZE && !((bufferSize > 0) && (bufferSize < 4)))
        {
            // By this point start, command, param and bufferSize have already been overwritten,
            // while flag, checkSum and end change only when the length passes.
            flag = inBuffer[10];
            checkSum = inBuffer[11];
            end = inBuffer[12];
            // With bufferSize 0, buffer and dataCheck keep earlier values; isDataValid ignores
            // them in that case.
            if (bufferSize > 0)
            {
                // The payload is bufferSize - 4 bytes from offset 13, and the sum is the last four
                // bytes of the declared length. Example: bufferSize 8 puts the payload at 13 to 16
                // and the sum at 17 to 20.
                buffer = new byte[bufferSize - 4];
                System.arraycopy(inBuffer, HEAD_SIZE, buffer, 0, bufferSize - 4);
                dataCheck = (inBuffer[bufferSize + HEAD_SIZE - 4]) & 0x000000FF;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 3] << 8) & 0x0000FF00;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 2] << 16) & 0x00FF0000;
                dataCheck += (inBuffer[bufferSize + HEAD_SIZE - 1] << 24) & 0xFF000000;
            }
            // Success here means only that the lengths fit; markers and sums are left to
            // isDataValid.
            ret = true;
            
        }
        else
        {
            LogHelper.e("FingerprintData unpacketData(), buffer length invalid");
        }
        return ret;
    }
    
    /**
     * Reads the 13 header bytes with no length check and leaves buffer and dataCheck unchanged. It
     * returns true whenever inBuffer holds at least 13 bytes.
     */
    public boolean unpacketHeadData(byte[] inBuffer)
    {
        boolean ret = false;

        if (inBuffer.length < HEAD_SIZE)
        {
            LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
            return ret;
        }
        start = inBuffer[0];
        command = inBuffer[1];
        param = (inBuffer[2]) & 0x000000FF;
        param += (inBuffer[3] << 8) & 0x0000FF00;
        param += (inBuffer[4] << 16) & 0x00FF0000;
        param += (inBuffer[5] << 24) & 0xFF000000;

        bufferSize = (inBuffer[6]) & 0x000000FF;
        bufferSize += (inBuffer[7] << 8) & 0x0000FF00;
        bufferSize += (inBuffer[8] << 16) & 0x00FF0000;
        bufferSize += (inBuffer[9] << 24) & 0xFF000000;
        
        flag = inBuffer[10];
        checkSum = inBuffer[11];
        end = inBuffer[12];
            
        ret = true;
        return ret;
    }
    
    /**
     * Checks only the start and end markers, not the header checksum, so a header from
     * unpacketHeadData can pass here even with a wrong checksum.
     */
    public boolean isVaildHeadData()
    {
        boolean ret = false;
        if (start == 0x70 && end == 0x0A)
        {
            ret = true;
        }
        else
        {
            ret = false;
            LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
        }
        return ret;
    }
}
