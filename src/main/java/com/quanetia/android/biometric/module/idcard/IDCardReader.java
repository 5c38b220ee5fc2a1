/*
 * Drives an ID card reader over the transport inherited from BiometricDevice, either USB or
 * serial, with one command packet and one reply per operation. Each public operation takes
 * deviceLock and puts a command byte and a parameter into an IDCardReaderSendData. It then hands
 * that to controlDevice, which packs and writes it, reads the reply into an IDCardReaderRetData
 * and checks the reply's checksum. The operation then compares the reply's status byte with the
 * value it expects and turns any mismatch into an IDCardReaderException with a negative code. open
 * initializes and opens the transport at an index, close closes and frees it, and destroy tears it
 * down.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import java.util.Formatter;
import java.util.Map;

public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {
    private static IDCardReader idcardReader = null;

    /**
     * Every public operation synchronizes on this per-instance lock, so the write and read of a
     * command never interleave with another thread's command on the same reader.
     */
    protected Object deviceLock = new Object();

    public IDCardReader(Context context, TransportType transportType, Map<String, Object> parameters) {
        super(context, transportType, parameters);
    }


    /**
     * init is called before open on every call, and any transport failure is rethrown as an open
     * failure that carries the transport's error code.
     */
    @Override
    public void open(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Open idcardreader " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.openIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /**
     * The index is closed before it is freed. A failure in either step is rethrown as a close
     * failure that keeps the transport's error code.
     */
    @Override
    public void close(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close idcardreader " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /*
     * send a command to the device and read its reply, over USB or serial
     */
    private void controlDevice(int index, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {

        // Any transport type other than USB takes the serial path. Because the serial path reports
        // failure as false rather than throwing, that failure is mapped here to -20004.
        if (transportDevice.getType() == TransportType.USB) {
            controlDevice_usb(index, idCardReaderSendData, idCardReaderRetData, timeout);
        } else if (!controlDevice_serial(index, idCardReaderSendData, idCardReaderRetData, timeout)) {
            LogHelper.e("controlDevice faile! " + "Reason: no valid reply on the serial port");
            throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
        }
    }

    /**
     * Does a single read of up to 4096 bytes, so the whole reply must arrive in one transfer
     * within the timeout.
     */
    private void controlDevice_usb(int index, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {


        //before send data, clear port buff
        try {
            // Drains up to 4096 stale bytes with a 100 ms timeout so that leftovers from an
            // earlier exchange are not taken as this reply. A failure here is only printed.
            byte[] buf = new byte[4096];
            transportDevice.read(index, buf, 4096, 100);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }

        try {
            int length = idCardReaderSendData.getPacketLen();
            byte[] inbuf = new byte[length];
            byte[] outbuf = new byte[4096];

            // packet must fill inbuf, which is sized from getPacketLen. A false result is reported
            // as -20004 before anything is written.
            if (idCardReaderSendData.packet(inbuf) == false) {
                LogHelper.e("controlDevice faile! " + "Reason: invalid data");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }
            transportDevice.write(index, inbuf, length, timeout);
            // A read that returns 0 bytes is treated as a timeout and gives -20012.
            if (transportDevice.read(index, outbuf, 4096, timeout) == 0) {
                LogHelper.e("controlDevice faile! " + "Reason: read timeout");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
            }

            ToolUtils.outputHexString(outbuf);

            if (idCardReaderRetData.unPacket(outbuf) == false) {
                LogHelper.e("controlDevice faile! " + "Reason: unpacket fail");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }

            // The reply passes only if the checksum computed over the parsed data equals the
            // checksum byte it carried. Otherwise -20005 is thrown.
            if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
                LogHelper.e("controlDevice faile! " + "Reason: wrong checksum");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());
        }
    }

    /**
     * Discards whatever is already waiting on the port, waiting at most 100 ms. Errors are printed
     * and ignored.
     */
    private void resetPort(int index) {
        byte[] buffer = new byte[4096];
        try {
            transportDevice.read(index, buffer, buffer.length, 100);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole buffer and returns false instead of throwing on a transport error.
     */
    private boolean sendBuffer(int index, byte[] buffer, int timeout) {
        boolean result = true;
        try {
            transportDevice.write(index, buffer, buffer.length, timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns the number of bytes read, and 0 on a transport error, so callers cannot tell an
     * error from silence.
     */
    private int readBuffer(int index, byte[] buffer, int timeout) {
        int size = 0;
        try {
            size = transportDevice.read(index, buffer, buffer.length, timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    /**
     * A serial reply can arrive in pieces, so this keeps collecting chunks until the length
     * announced in the reply is reached, the timeout passes or the 4096-byte buffer is full. It
     * returns false instead of throwing for a bad packet, a failed send, a short reply, a parse
     * failure or a checksum mismatch.
     */
    private boolean controlDevice_serial(int index, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) {
        boolean ret = true;
        int length = idCardReaderSendData.getPacketLen();
        byte[] inbuf = new byte[length];
        byte[] outbuf = new byte[4096];

        if (idCardReaderSendData.packet(inbuf) == false) {
            ret = false;
        } else {
            resetPort(index);
            if (sendBuffer(index, inbuf, 500)) {
                long tickStart = System.currentTimeMillis();

                // The first 11 bytes must arrive before preGetDataLen is asked for the full reply
                // length. Until then, 11 serves as the target.
                int totalsize = 11;
                int readSize = 0;
                int realLen = 0;
                // timeout bounds the whole collection loop, and each read inside it waits at most
                // 200 ms.
                while (System.currentTimeMillis() - tickStart < timeout) {
                    byte[] tempBuffer = new byte[4096];
                    int size = readBuffer(index, tempBuffer, 200);
                    if (size > 0) {
                        // Caps the copy at the space left in outbuf, so a reply longer than 4096
                        // bytes is cut off instead of overflowing.
                        int copySize = Math.min(size, outbuf.length - readSize);
                        System.arraycopy(tempBuffer, 0, outbuf, readSize, copySize);
                        readSize += copySize;
                    }

                    // The full length is taken once, from the first 11 bytes, and after that
                    // replaces the target in totalsize. For example, if preGetDataLen returns 30,
                    // the loop keeps reading until at least 30 bytes are in outbuf.
                    if (realLen == 0) {
                        if (readSize >= totalsize) {
                            realLen = idCardReaderRetData.preGetDataLen(outbuf);
                            totalsize = realLen;
                        }
                    }

                    if (readSize >= totalsize) {
                        break;
                    }

                    if (readSize >= outbuf.length) {
                        break;
                    }
                }

                // If the loop ends on the timeout before the target length arrives, the reply is
                // rejected without being parsed.
                if (readSize < totalsize) {
                    ret = false;
                } else {
                    if (idCardReaderRetData.unPacket(outbuf) == false
                            || idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
                        ret = false;
                    }
                }

            } else {
                ret = false;
            }


        }

        return ret;
    }

    /**
     * Sends command 0x10 with parameter 0xFF and expects status 0x90. Any other status becomes
     * -21000 minus the status, so 0x41 gives -21065.
     */
    @Override
    public boolean reset(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {

                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x10);
                idCardReaderSendData.setPara((byte) 0xFF);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                return true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiReset " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.resetIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Works like reset but with command 0x11, and it reports failure as a status failure.
     */
    @Override
    public boolean getStatus(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x11);
                idCardReaderSendData.setPara((byte) 0xFF);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                return true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiStatus " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Sends command 0x12 and turns the returned data into a decimal string. The reply data must
     * hold at least 16 bytes; with fewer, the fixed indexes below throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getSAMID(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x12);
                idCardReaderSendData.setPara((byte) 0xFF);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                int length = idCardReaderRetData.getDataLen();
                byte[] bufSamid = new byte[length];
                idCardReaderRetData.getData(bufSamid);

                Formatter fmt = new Formatter();
                // Bytes 4 to 7, 8 to 11 and 12 to 15 are each decoded as a little-endian 32-bit
                // value, masked per byte as in the other decoders.
                int date = (0x000000FF & bufSamid[4]);
                date += (0x0000FF00 & (bufSamid[5] << 8));
                date += (0x00FF0000 & (bufSamid[6] << 16));
                date += (0xFF000000 & (bufSamid[7] << 24));
                int unknow1 = (0x000000FF & bufSamid[8]);
                unknow1 += (0x0000FF00 & (bufSamid[9] << 8));
                unknow1 += (0x00FF0000 & (bufSamid[10] << 16));
                unknow1 += (0xFF000000 & (bufSamid[11] << 24));
                int unknow2 = (0x000000FF & bufSamid[12]);
                unknow2 += (0x0000FF00 & (bufSamid[13] << 8));
                unknow2 += (0x00FF0000 & (bufSamid[14] << 16));
                unknow2 += (0xFF000000 & (bufSamid[15] << 24));
                // The first four bytes are printed as unsigned decimals in the order 1, 0, 3, 2,
                // followed by the first 32-bit value, a literal 000, and the other two values.
                // Each 32-bit value is widened with 0xFFFFFFFFL so it prints unsigned. For
                // example, bytes 0x05, 0x00, 0x02, 0x01 begin the string with 0512.
                fmt.format("%d%d%d%d%d000%d%d", bufSamid[1] & 0xFF, bufSamid[0] & 0xFF, bufSamid[3] & 0xFF, bufSamid[2] & 0xFF,
                        date & 0xFFFFFFFFL, unknow1 & 0xFFFFFFFFL, unknow2 & 0xFFFFFFFFL);

                return fmt.toString();
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSAMID " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * Sends command 0x20 with parameter 0x01. Unlike the other commands, success here is status
     * 0x9F rather than 0x90.
     */
    @Override
    public boolean findCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x01);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x9F) {
                    throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }

                return true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiFind " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.findCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * Uses the same command 0x20 as findCard but with parameter 0x02, and expects status 0x90.
     */
    @Override
    public boolean selectCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x02);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                return true;

            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.selectCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * Makes one read attempt with command 0x30. It returns false instead of throwing on any
     * IDCardReaderException or any status other than 0x90, and the caller's idCardInfo is filled
     * only on success.
     */
    private boolean readCard_Imp(int index, int action, IDCardInfo idCardInfo) {
        boolean ret = false;
        try {

            IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
            IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

            idCardReaderSendData.setCmd((byte) 0x30);
            // Action 0 asks with parameter 0x01 and is parsed with unPacket. Action 1 asks with
            // 0x10 and is parsed with unPacketExt. Any other action returns false without touching
            // the device.
            if (action == 0) {
                idCardReaderSendData.setPara((byte) 0x01);
            } else if (action == 1) {
                idCardReaderSendData.setPara((byte) 0x10);
            } else {
                return ret;
            }

            controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);

            if (idCardReaderRetData.getSw3() == (byte) 0x90) {

                int length = idCardReaderRetData.getDataLen();
                byte[] cardInfo = new byte[length];
                idCardReaderRetData.getData(cardInfo);

                if (action == 0) {
                    idCardInfo.unPacket(cardInfo, length);
                } else if (action == 1) {
                    idCardInfo.unPacketExt(cardInfo, length);
                }

                ret = true;

            }
        } catch (IDCardReaderException e) {
        }

        return ret;
    }


    /**
     * Retries the read with no pause between attempts until one succeeds or 10000 ms pass, holding
     * deviceLock the whole time. Failures surface only as a false result, never as an exception
     * from the device exchange, and an unsupported action simply returns false once the 10 seconds
     * are up.
     */
    @Override
    public boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException {
        synchronized (deviceLock) {
            long nTickSet = System.currentTimeMillis();
            boolean bRet = false;
            while (System.currentTimeMillis() - nTickSet < 10000) {
                bRet = readCard_Imp(index, action, idCardInfo);
                if (bRet) {
                    break;
                }
            }

            return bRet;
        }
    }

    /**
     * Takes the lock so the transport is not torn down in the middle of another thread's command.
     */
    @Override
    public void destroy() {
        synchronized (deviceLock) {
            transportDevice.destroy();
        }
    }
}
