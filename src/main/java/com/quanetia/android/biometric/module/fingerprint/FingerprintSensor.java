/*
 * Drives a fingerprint module through the transport inherited from BiometricDevice. Each request
 * is a FingerprintData packet that controlDevice sends once, by write on a serial port and by
 * control on other transports. Its reply is read by readData, which gathers the 13-byte header and
 * then the body; multi-packet image data is pulled with readDataExt, which acknowledges every
 * packet with a FingerprintDataExt. The public device operations hold deviceLock around their
 * exchanges so one request and its reply are not interleaved with another locked exchange.
 * Listeners, modes and capture threads for each index live in three maps that startCapture and
 * stopCapture keep in step.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintImage;

import java.util.HashMap;
import java.util.Map;

/**
 * STATUS_NO_DATA and STATUS_NO_REP are small positive results of controlDevice, kept apart from 0
 * for success and from the error codes it derives from a reply flag.
 */
public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
    /**
     * /< 底层返回状态：无指纹数据，或者无登记模板，或者无上传模板，或者无比对结果
     */
    private final static int STATUS_NO_DATA = 1;

    /**
     * /< 底层返回状态：无返回数据
     */
    private final static int STATUS_NO_REP = 2;
    private static final short DEF_UID = 1;

    /**
     * Keyed by the index given to the public methods; startCapture copies the listener and mode
     * into the thread it builds, so setting them later affects only the next capture.
     */
    private Map<Integer, FingerprintCaptureListener> captureListeners = new HashMap<Integer, FingerprintCaptureListener>();
    private Map<Integer, Integer> captureModes = new HashMap<Integer, Integer>();
    /**
     * Holds the thread started for each index until stopCapture removes it.
     */
    private Map<Integer, FingerprintCaptureThread> captureThreads = new HashMap<Integer, FingerprintCaptureThread>();

    /**
     * 构造方法。
     */
    public FingerprintSensor(Context context, TransportType transportType, Map<String, Object> transportParameters) {
        super(context, transportType, transportParameters);

    }


    /**
     * 打开指纹读取模块。根据设定的通讯方式设备将初始化相应端口。
     */
    public void open(int index) throws FingerprintSensorException {
        // The lock spans init, open and the first option write, so no other locked exchange
        // reaches the port before it is set up.
        synchronized (this.deviceLock) {
            try {
                this.transportDevice.init();
                this.transportDevice.open(index);
                try {
                    // Pause of 100 ms between opening the port and the first command; on interrupt
                    // the flag is restored so callers can still see it.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // Writes one system option with the given flag and value; a
                // FingerprintSensorException from it leaves this method directly, since the catch
                // below only handles transport exceptions from init and open.
                setSysOption(index, (byte) 0x82, 0x00000030);
            } catch (BiometricTransportException e) {
                try {
                    // Closes the port again after a failed init or open; a failure of this close
                    // is only printed, so the original error is the one thrown.
                    this.transportDevice.close(index);
                } catch (BiometricTransportException e1) {
                    e1.printStackTrace();
                }
                LogHelper.e("Open fingerprint sensor " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());

                throw FingerprintSensorException.openFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * 关闭指纹读取模块。根据通讯方式的不同，关闭相应端口
     */
    public void close(int index) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                // close runs before free; if close throws, free is not reached and the error is
                // rethrown with the transport's internal code.
                this.transportDevice.close(index);
                this.transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Internal error code: " + e.getErrorCode());

                throw FingerprintSensorException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * 设置控制选项
     */
    private void setSysOption(int index, byte flag, int param) throws FingerprintSensorException {
        try {
            FingerprintData inFPData = new FingerprintData();
            FingerprintData outFPData = new FingerprintData();

            // A CMD_SYS_WP request carrying the caller's flag byte and param value.
            inFPData.setCommand(FingerprintCommand.CMD_SYS_WP);
            inFPData.setFlag(flag);
            inFPData.setParam(param);
            int ret = controlDevice(index, inFPData, outFPData, FingerprintCommand.TIMEOUT_SEND);

            // Only a negative result, i.e. a reply with an error flag, raises; no reply (2) or no
            // data (1) return normally.
            if (ret < 0) {
                throw FingerprintSensorException.cancelOperationFailed(ret);
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("setSysOption " + index + " failed!" +
                    "Reason: " + e.getMessage() +
                    "Error code: " + e.getErrorCode() +
                    "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }


    /**
     * 从FP模块读数据
     *
     * @param readBuf    数据缓冲区
     * @param readlength 缓冲区的长度
     * @param timeout    设置超时时间
     * @return 读取到的数据长度
     */
    private int readData(int index, byte[] readBuf, int readlength, int timeout) throws FingerprintSensorException {
        // Reads one reply in two phases: first at least HEAD_SIZE header bytes, then, if the
        // header declares a body, until header + body + 4 trailing bytes are in readBuf. Returns
        // the byte count copied, or 0 when no byte arrived within timeout.
        int ret = 0;
        int nReadTotalLen = 0;  //读到的数据头字节数
        int nReadLen = 0;
        int nTotalLen = FingerprintCommand.HEAD_SIZE;
        int recvLen = 0;        //已复制到readBuf的数据长度
        try {
            byte[] bufHead = new byte[FingerprintCommand.DEF_PACKET_LEN];
            byte[] bufTemp = new byte[FingerprintCommand.DEF_PACKET_LEN];
            FingerprintData fpHeadData = new FingerprintData();
            long nTickStart = System.currentTimeMillis();
            //读取数据头
            while ((System.currentTimeMillis() - nTickStart) <= timeout) {
                if (transportDevice.getType() == TransportType.USB) {
                    // USB reads up to a whole transfer size, less what is already in bufHead; other
                    // transports ask only for the header bytes still missing.
                    nReadLen = transportDevice.read(index, bufTemp, FingerprintCommand.DEF_PACKET_LEN - nReadTotalLen, timeout);
                } else {
                    nReadLen = transportDevice.read(index, bufTemp, nTotalLen - nReadTotalLen, timeout);
                }

                // A read of 0 or less adds nothing, and the loop tries again until timeout has
                // passed since the header read began.
                if (nReadLen > 0) {
                    System.arraycopy(bufTemp, 0, bufHead, nReadTotalLen, nReadLen);
                    nReadTotalLen += nReadLen;

                }
                // On USB one read may already hold more than the header; all of it is kept and
                // copied into readBuf below.
                if (nReadTotalLen >= FingerprintCommand.HEAD_SIZE) {
                    LogHelper.i("read head succ!");
                    break;
                }
            }
            // No header byte at all is the normal no-reply result and is returned as 0 rather than
            // thrown; controlDevice maps it to STATUS_NO_REP.
            if (nReadTotalLen == 0) {//读不到数据头
                ret = 0;
            } else {
                //解析数据头
                fpHeadData.unpacketHeadData(bufHead);
                // A header that fails validation ends the read with invalidFingerprintData;
                // nothing more is read from the port.
                if (!fpHeadData.isVaildHeadData()) {//不是有效的数据头
                    throw FingerprintSensorException.invalidFingerprintData();
                } else {
                    // 有效数据头
                    System.arraycopy(bufHead, 0, readBuf, recvLen, nReadTotalLen);
                    recvLen += nReadTotalLen;
                    //数据头+数据+校验和
                    if (fpHeadData.getBufferSize() > 0
                            && fpHeadData.getCommand() != FingerprintCommand.MD_ENROLL_TMP) {        //上传模板的命令没有长度，
                        // Example: a header declaring 512 bytes gives 13 + 512 + 4 = 529; with no
                        // body, or for MD_ENROLL_TMP, nTotalLen stays 13 and the header alone is
                        // the reply.
                        nTotalLen = FingerprintCommand.HEAD_SIZE + fpHeadData.getBufferSize() + 4;
                    }

                    // Checked before the body loop, so a reply longer than the caller's buffer
                    // raises bufferNotEnoughWhenReadData instead of being read.
                    if (nTotalLen > readlength) {        //传进来的缓存区不够
                        throw FingerprintSensorException.bufferNotEnoughWhenReadData();
                    }
                    nTickStart = System.currentTimeMillis();
                    // Here timeout is an idle limit: nTickStart is reset after every read that
                    // returns data, so a long body keeps reading as long as bytes keep arriving.
                    while ((recvLen < nTotalLen) && (System.currentTimeMillis() - nTickStart < timeout)) {
                        byte[] tempBuffer = new byte[FingerprintCommand.DEF_PACKET_LEN];
                        // Each read asks for at most DEF_PACKET_LEN bytes or just what is still
                        // missing; e.g. a total of 529 with 13 received asks for 516.
                        int nRequireSize = FingerprintCommand.DEF_PACKET_LEN;
                        if (nRequireSize > nTotalLen - recvLen) {
                            nRequireSize = nTotalLen - recvLen;
                        }
                        nReadLen = transportDevice.read(index, tempBuffer, nRequireSize, FingerprintCommand.TIMEOUT_COMMON);
                        System.arraycopy(tempBuffer, 0, readBuf, recvLen, nReadLen);
                        recvLen += nReadLen;
                        if (nReadLen > 0) {
                            nTickStart = System.currentTimeMillis();//连续读取没有间隔
                        }
                    }
                    // If the idle limit ran out early, this count is below nTotalLen and is
                    // returned as it is.
                    ret = recvLen;
                }
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("Read fingerprint data " + index + " failed!" +
                    "Reason: " + e.getMessage() +
                    "Internal error code: " + e.getErrorCode());
            // Transport failures become readFingerprintDataFailed carrying the transport's
            // internal code.
            throw FingerprintSensorException.readFingerprintDataFailed(e.getInternalErrorCode());
        }
        return ret;
    }


    /**
     * 应答数据
     */
    private void responseDataExt(int index, FingerprintDataExt dataExt) throws FingerprintSensorException {
        try {
            // The acknowledgement is sized by getPacketLength, packed, and sent the same way
            // controlDevice sends requests: write on a serial port, control otherwise. No reply is
            // read for it.
            int sendLen = dataExt.getPacketLength();
            byte[] sendBuf = new byte[sendLen];
            dataExt.packet(sendBuf);

            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                this.transportDevice.write(index, sendBuf, sendLen, FingerprintCommand.TIMEOUT_SEND);
            } else {
                transportDevice.control(index, sendBuf, sendLen, FingerprintCommand.TIMEOUT_SEND);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("responseDataExt " + index + " failed!" +
                    "Reason: " + e.getMessage() +
                    "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
        }
    }


    /**
     * 从FP模块读数据
     *
     * @param command    指令值
     * @param packetNum  数据包数量，请求上传数据时使用参数值为0
     * @param packetIdx  数据包索引，分包传送时使用参数值是从1开始
     * @param readbuffer 数据缓冲区
     * @param readlength 缓冲区的长度
     * @param timeout    设置超时时间
     */
    private void readDataExt(int index, byte command, short packetNum, short packetIdx, byte[] readbuffer, int readlength, int timeout)
            throws FingerprintSensorException {
        try {
            // dataRPQExt is the packet received and dataRQExt the acknowledgement sent back; the
            // ack starts with flag STATUS_ACK_ERRORDATA, which every failure path sends, and only
            // a packet that passes all checks gets STATUS_ACK_CORRECTDATA at the end.
            FingerprintDataExt dataRPQExt = new FingerprintDataExt();   //设置读buffer的头数据
            FingerprintDataExt dataRQExt = new FingerprintDataExt();
            dataRQExt.setFlag(FingerprintCommand.STATUS_ACK_ERRORDATA);
            dataRQExt.setCommand(command);
            int tries = 0;
            // Up to MAX_TRY_CNT (3) reads, each with the full timeout inside readData.
            for (; tries < FingerprintCommand.MAX_TRY_CNT; tries++) {
                LogHelper.i("readDataExt read data, try=" + (tries + 1));

                // A read with no reply leaves readbuffer as it was, so it counts as a failed
                // attempt and the old packet is not parsed again.
                if (readData(index, readbuffer, readlength, timeout) == 0) {
                    continue;
                }
                dataRPQExt.unpacket(readbuffer);
                // An invalid packet is not retried: the error ack is sent and the method throws at
                // once.
                if (!dataRPQExt.isDataValid()) { //检查读取的数据合法性
                    // 应答重传
                    responseDataExt(index, dataRQExt);
                    LogHelper.e("readDataExt invalid Data");
                    throw FingerprintSensorException.captureFingerprintImageFailed(FingerprintStatusCode.ERROR_INVALID_DATA);
                }

                // A packet for another command is skipped and uses up one attempt.
                if (dataRPQExt.getCommand() != command) {//检查读取的数据指令是否正常
                    LogHelper.w("readDataExt sendcommand = " + command + "but recive command=" + dataRPQExt.getCommand());
                    continue;
                }
                // 成功或正在发送
                byte retFlag = dataRPQExt.getFlag();

                // The ack echoes the received packet's index and packet count.
                dataRQExt.setPacketIndex(dataRPQExt.getPacketIndex());
                dataRQExt.setPacketNumber(dataRPQExt.getPacketNumber());

                // Any flag other than NOERROR, CORRECTDATA or SUCCESS is a device failure: error
                // ack first, then a thrown code built from the flag.
                if ((FingerprintCommand.STATUS_ACK_NOERROR != retFlag)
                        && (FingerprintCommand.STATUS_ACK_CORRECTDATA != retFlag)
                        && (FingerprintCommand.STATUS_ACK_SUCCESS != retFlag)) {
                    // 应答重传
                    responseDataExt(index, dataRQExt);
                    LogHelper.e("controlDevice operate fail,flag = " + retFlag);

                    // The code is ERROR_COMM_BEGIN (-21000) - flag; for example a flag of 5 gives
                    // -21005.
                    throw FingerprintSensorException.closeFingerprintSensorFailed(FingerprintStatusCode.ERROR_COMM_BEGIN - retFlag);
                }

                break;
            }

            // Reached when every attempt gave no reply or a reply for a different command.
            if (tries >= FingerprintCommand.MAX_TRY_CNT) { //超过最大尝试次数
                // 应答重传
                responseDataExt(index, dataRQExt);
                LogHelper.e("readDataExt read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }

            // Success path: the same ack object, now flagged STATUS_ACK_CORRECTDATA, confirms the
            // packet, which the caller then reads from readbuffer.
            dataRQExt.setFlag(FingerprintCommand.STATUS_ACK_CORRECTDATA);
            responseDataExt(index, dataRQExt);
        } catch (FingerprintSensorException e) {
            LogHelper.e("readDataExt " + index + " failed!" +
                    "Reason: " + e.getMessage() +
                    "Error code: " + e.getErrorCode() +
                    "Internal error code: " + e.getInternalErrorCode());
            // Logged here and rethrown unchanged for the caller to wrap.
            throw e;
        }
    }


    /**
     * 控制指纹设备。
     *
     * @param sendData 命令参数
     * @param recvData 返回参数
     * @return int 返回底层执行状态
     */
    private int controlDevice(int index, FingerprintData sendData, FingerprintData recvData, int timeout) throws FingerprintSensorException {
        // Returns 0 when the reply flag is NOERROR, CORRECTDATA or SUCCESS, or for any flag on a
        // CMD_CANCEL_OP reply; STATUS_NO_DATA (1) for NODATA or NOPREPARE; STATUS_NO_REP (2) when
        // nothing arrives; and ERROR_COMM_BEGIN minus the flag for other flags.
        int ret = 0;
        try {
            int sendLen = sendData.getPacketLength();
            byte[] sendBuf = new byte[sendLen];
            byte[] readbuf = new byte[FingerprintCommand.DEF_PACKET_LEN];
            sendData.packetData(sendBuf);	//调用此命令转换传入的指令打包成要发送的指令
            //发送指令给FP模组
            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                // The request is sent once; the tries below only read again and never resend it.
                this.transportDevice.write(index, sendBuf, sendLen, FingerprintCommand.TIMEOUT_SEND);
            } else {
                transportDevice.control(index, sendBuf, sendLen, FingerprintCommand.TIMEOUT_SEND);
            }
            int tries = 0;
            for (; tries < FingerprintCommand.MAX_TRY_CNT; tries++) {
                //读取FP模组返回的数据
                if (readData(index, readbuf, FingerprintCommand.DEF_PACKET_LEN, timeout) == 0) { //从Reader读数据
                    ret = STATUS_NO_REP;
                    break;
                }
                recvData.unpacketData(readbuf);
                // A corrupt reply throws instead of being skipped.
                if (!recvData.isDataValid()) { //检查读取的数据合法性
                    LogHelper.e("controlDevice invalid Data");
                    throw FingerprintSensorException.controlFingerprintDeviceFailed(FingerprintStatusCode.ERROR_INVALID_DATA);
                }
                if (recvData.getCommand() != sendData.getCommand()) {//检查读取的数据指令是否正常
                    LogHelper.w("controlDevice sendcommand = " + sendData.getCommand() + "but recive command=" + recvData.getCommand());
                    // A reply carrying another command is dropped and the next reply read; three
                    // such replies in a row end in operationTimeout.
                    continue;
                }
                byte retFlag = recvData.getFlag();  //获取返回的flag
                // Example: flag 99 (STATUS_ACK_NODATA) gives STATUS_NO_DATA, which acquireTemplate
                // and retrieveLastImage turn into a result of 0.
                if ((FingerprintCommand.STATUS_ACK_NODATA == retFlag)
                        || (FingerprintCommand.STATUS_ACK_NOPREPARE == retFlag)) {
                    ret = STATUS_NO_DATA;    //无数据
                    break;
                } else if ((FingerprintCommand.CMD_CANCEL_OP != recvData.getCommand())
                        && (FingerprintCommand.STATUS_ACK_NOERROR != retFlag)
                        && (FingerprintCommand.STATUS_ACK_CORRECTDATA != retFlag)
                        && (FingerprintCommand.STATUS_ACK_SUCCESS != retFlag)) {

                    LogHelper.e("controlDevice operate fail,flag = " + retFlag);
                    ret = FingerprintStatusCode.ERROR_COMM_BEGIN - retFlag;
                }
                break;
            }
            // Reached only when all three replies had a different command; every other exit breaks
            // out of the loop earlier.
            if (tries >= FingerprintCommand.MAX_TRY_CNT) { //超过该试的次数
                LogHelper.e("controlDevice read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!" +
                    "Reason: " + e.getMessage() +
                    "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
        }
        return ret;
    }

    /**
     * Two stages under deviceLock: a CMD_SCAN_IMAGE_X request, then its packets through
     * readDataExt. The first packet's payload is parsed as FingerprintImage to fill
     * imageAttributes with width and height, and packets 1 to count - 1 hold image data appended
     * to buffer. Returns the number of bytes appended.
     */
    public int retrieveLastImage(int index, byte[] buffer, int[] imageAttributes) throws FingerprintSensorException {
        synchronized (deviceLock) {
            int ret = 0;
            int imgLen = 0;

            try {
                FingerprintData dataRQ = new FingerprintData();
                FingerprintData dataRPQ = new FingerprintData();
                dataRQ.setCommand(FingerprintCommand.CMD_SCAN_IMAGE_X);
                ret = controlDevice(index, dataRQ, dataRPQ, FingerprintCommand.TIMEOUT_LONGTIME);
                // No reply or no data returns 0 and leaves buffer and imageAttributes untouched.
                if (ret == STATUS_NO_REP || ret == STATUS_NO_DATA) {
                    return 0;
                } else if (ret < 0) {
                    throw FingerprintSensorException.captureFingerprintImageFailed(ret);
                } else {// 读取图像数据
                    // Scratch buffer of MAX_PACKET_LENGTH bytes, reused for every packet and for
                    // the first packet's payload.
                    byte[] bufExt = new byte[FingerprintCommand.MAX_PACKET_LENGTH];
                    readDataExt(index, FingerprintCommand.CMD_SCAN_IMAGE_X, (short) 0, (short) 0, bufExt, FingerprintCommand.MAX_PACKET_LENGTH, FingerprintCommand.TIMEOUT_COMMON);

                    FingerprintImage imgInfo = new FingerprintImage();
                    FingerprintDataExt dataRPQExt = new FingerprintDataExt();
                    dataRPQExt.unpacket(bufExt); //解包数据包
                    if (!dataRPQExt.isDataValid()) { //检查读取的数据合法性
                        LogHelper.e("captureImage invalid Data");
                        throw FingerprintSensorException.invalidFingerprintData();
                    }
                    // The payload is fetched into the same bufExt and parsed as FingerprintImage;
                    // an invalid image aborts before any image data is read.
                    dataRPQExt.getBuffer(bufExt); //获取数据
                    imgInfo.unpacket(bufExt);
                    if (imgInfo.isDataValid() == false) {//检查图像质量是否合法
                        LogHelper.e("captureImage invalid image");
                        throw FingerprintSensorException.invalidFingerprintImage();
                    }

                    imageAttributes[0] = imgInfo.getWidth();
                    imageAttributes[1] = imgInfo.getHeight();
                    // The packet count comes from the first packet; e.g. 5 means packets 1 to 4
                    // are requested next, while a count of 1 skips the loop and the method returns
                    // 0.
                    int nPacketNum = dataRPQExt.getPacketNumber();
                    for (int packetIndex = 1; packetIndex < nPacketNum; packetIndex++) {
                        readDataExt(index, FingerprintCommand.CMD_SCAN_IMAGE_X, (short) nPacketNum,
                                (short) packetIndex, bufExt, FingerprintCommand.MAX_PACKET_LENGTH, FingerprintCommand.TIMEOUT_COMMON);	//读后续包的数据
                        dataRPQExt.unpacket(bufExt); //解包数据包
                        if (!dataRPQExt.isDataValid() || dataRPQExt.getBufferSize() <= 0) { //检查读取的数据合法性
                            throw FingerprintSensorException.invalidFingerprintData();
                        }

                        // Each payload lands at offset imgLen, so buffer must hold all payloads
                        // together; FingerprintCaptureThread passes 480 * 640 bytes.
                        dataRPQExt.getBufferExt(buffer, imgLen); //获取数据
                        imgLen += dataRPQExt.getBufferSize();
                    }
                }
            } catch (FingerprintSensorException e) {
                LogHelper.e("Fingerprint sensor " + index + " capture FP image failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                // Every failure, including those raised in this method, is rethrown as
                // captureFingerprintImageFailed with the inner internal code, so callers see one
                // error kind.
                throw FingerprintSensorException.captureFingerprintImageFailed(e.getInternalErrorCode());
            }
            return imgLen;
        }
    }

    /**
     * Reads the current template into buffer and returns its length, or 0 when the module has no
     * finger yet.
     */
    public int acquireTemplate(int index, byte[] buffer) throws FingerprintSensorException {
        synchronized (deviceLock) {
            FingerprintData dataRQ = new FingerprintData();
            FingerprintData dataRPQ = new FingerprintData();
            // A single CMD_SCAN_TEMPLATE exchange; the template arrives in that one reply, unlike
            // the multi-packet image.
            dataRQ.setCommand(FingerprintCommand.CMD_SCAN_TEMPLATE);
            int ret = controlDevice(index, dataRQ, dataRPQ, FingerprintCommand.TIMEOUT_LONGTIME);
            if (ret == STATUS_NO_REP || ret == STATUS_NO_DATA) {
                return 0;
            } else if (ret < 0) {
                throw FingerprintSensorException.retrieveFingerprintTemplateFailed(ret);
            }
            // The length returned is the one getBuffer reports after filling buffer from the
            // reply; FingerprintCaptureThread passes a 2048-byte buffer.
            return dataRPQ.getBuffer(buffer);
        }
    }

    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener fingerprintCaptureListener) {
        // Stored only; a capture thread already running keeps the listener it was given at start.
        captureListeners.put(index, fingerprintCaptureListener);
    }

    public void setFingerprintCaptureMode(int index, int mode) {
        // Stored only; a capture thread already running keeps the mode it was given at start.
        captureModes.put(index, mode);
    }

    /**
     * Runs a capture thread for this index through FingerprintCaptureThreadPool; it needs a
     * listener, and no capture may already run on the index.
     */
    public void startCapture(int index) throws FingerprintSensorException {
        FingerprintCaptureThread captureThread = captureThreads.get(index);
        // Refused without a listener, or while the thread stored for this index has not been
        // cancelled.
        if (captureListeners.get(index) == null || (captureThread != null && !captureThread.isCancel())) {
            LogHelper.e("Start fingerprint capture thread " + index + " failed!");
            throw FingerprintSensorException.startCaptureThreadFailed();
        }
        captureThread = new FingerprintCaptureThread(this, index);
        captureThread.setFingerprintCaptureListener(captureListeners.get(index));
        // With no stored mode the thread keeps its default, MODE_CAPTURE_TEMPLATEANDIMAGE.
        if (captureModes.get(index) != null) {
            captureThread.setCaptureMode(captureModes.get(index));
        }
        // Stored before it is handed to the pool, so stopCapture can find it even before it begins
        // running.
        captureThreads.put(index, captureThread);
        FingerprintCaptureThreadPool.execute(captureThread);
    }

    public void stopCapture(int index) throws FingerprintSensorException {
        // The entry is removed before the check, so even a failed stop leaves no thread recorded
        // for the index.
        FingerprintCaptureThread captureThread = captureThreads.remove(index);
        if (captureThread == null || captureThread.isCancel()) {
            LogHelper.e("Stop fingerprint capture thread " + index + " failed, no capture runs!");
            throw FingerprintSensorException.stopCaptureThreadFailed();
        }
        // Blocks for up to 2 seconds while the loop finishes its current round.
        captureThread.cancel();
    }

    /**
     * Sends one request under deviceLock and turns its reply into a result: 1 for
     * STATUS_ACK_SUCCESS, -1 for no reply or an error, otherwise the flag negated.
     */
    private int controlDeviceForResult(int index, FingerprintData sendData) {
        int nRet = 0;
        FingerprintData recvData = new FingerprintData();
        try {
            int ret;
            // The lock covers only the exchange, so each poll in verifyByFeature takes and
            // releases it, letting other callers in between polls.
            synchronized (deviceLock) {
                ret = controlDevice(index, sendData, recvData, FingerprintCommand.TIMEOUT_LONGTIME);
            }
            // No reply gives -1, any other flag than STATUS_ACK_SUCCESS is returned negated.
            if (ret == STATUS_NO_REP) {
                nRet = -1;
            } else if (recvData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS) {
                nRet = 1;
            } else {
                nRet = -recvData.getFlag();
            }
        } catch (FingerprintSensorException e) {
            // Errors become -1, so callers of this method never get an exception.
            e.printStackTrace();
            nRet = -1;
        }

        return nRet;
    }

    /**
     * Sends the feature with MD_UPLOAD_TMP: a feature of 1024 bytes or more goes with param 2 and
     * length 1024, one of 512 to 1023 bytes with param 1 and length 512; the result is 1 when the
     * module answers STATUS_ACK_SUCCESS.
     */
    public int uploadFeature(int index, byte[] feature) {
        FingerprintData sendData = new FingerprintData();
        sendData.setCommand(FingerprintCommand.MD_UPLOAD_TMP);
        if (feature.length >= 1024) {
            sendData.setParam(2);
            sendData.setBuffer(feature, 1024);
        } else if (feature.length >= 512) {
            sendData.setParam(1);
            sendData.setBuffer(feature, 512);
        }
        return controlDeviceForResult(index, sendData);
    }

    public int getVerifyResult(int index) {
        FingerprintData sendData = new FingerprintData();
        sendData.setCommand(FingerprintCommand.MD_GET_VER_RESULT);
        // Asks for the result of the last uploaded comparison; 1 means the module answered
        // STATUS_ACK_SUCCESS.
        return controlDeviceForResult(index, sendData);
    }

    public int verifyByFeature(int index, byte[] feature) throws FingerprintSensorException {
        // If the upload is not accepted, its result is returned without polling.
        int nRet = uploadFeature(index, feature);
        if (1 == nRet) {
            long nTickStart = System.currentTimeMillis();
            // Polls back to back for up to TIMEOUT_LARGEDATA (10000 ms) until a poll returns 1;
            // the last poll's value is returned, so a timeout gives the last non-1 result.
            while ((System.currentTimeMillis() - nTickStart) < FingerprintCommand.TIMEOUT_LARGEDATA) {
                nRet = getVerifyResult(index);
                if (1 == nRet) {
                    break;
                }
            }
        }

        return nRet;
    }


    private int getSysParam(int index, byte sid) {
        int ret = 0;
        try {
            FingerprintData sendData = new FingerprintData();
            FingerprintData recvData = new FingerprintData();
            sendData.setCommand(FingerprintCommand.CMD_SYS_RP);
            sendData.setFlag(sid);
            sendData.setCommand(FingerprintCommand.CMD_SCAN_TEMPLATE);

            ret = controlDevice(index, sendData, recvData, FingerprintCommand.TIMEOUT_LONGTIME);
            if (ret == FingerprintCommand.STATUS_ACK_SUCCESS) {
                ret = recvData.getParam();
            }
        } catch (FingerprintSensorException e) {
            // Sensor errors give -1 instead of an exception.
            ret = -1;
        }
        return ret;
    }

    public void destroy() {
        // Taken under deviceLock, so teardown waits for any locked exchange in progress;
        // FingerprintCaptureThreadPool.destroy is a static call, the same for every
        // FingerprintSensor instance.
        synchronized (this.deviceLock) {
            FingerprintCaptureThreadPool.destroy();
            this.transportDevice.destroy();
        }
    }
}
