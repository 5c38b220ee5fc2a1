/*
 * Protocol constants used by FingerprintSensor: the 13-byte packet header size, command bytes put
 * in requests, flag values that replies carry, timeouts in milliseconds, packet sizes and the
 * retry limit used by controlDevice and readDataExt. Some values are negative because Java bytes
 * are signed, e.g. (byte) 0x88 is -120.
 */
package com.quanetia.android.biometric.module.fingerprint;

/**
 * Constant holder only; DEF_PACKET_LEN is 16 * 1024 = 16384 bytes, the read buffer for single
 * replies, and MAX_PACKET_LENGTH is 8 times that, 131072 bytes, the buffer retrieveLastImage uses
 * for image packets.
 */
final class FingerprintCommand {
	// /< 协议中数据包头的长度
	public static final int HEAD_SIZE = 13;

	// ///协议中指令定义

	/** 操作系统参数的指令 */
	public static final byte CMD_SYS_SP = 0x12;

	/** 查询数据包属性 CurDataFlag */
	public static final byte CMD_FP_STATUS = 0x15;

	/** 读取系统参数 */
	public static final byte CMD_SYS_RP = 0x13;

	/** 写入系统参数 */
	public static final byte CMD_SYS_WP = 0x11;

	/** 查看系统状态 */
	public static final byte CMD_SYS_STATUS = 0x14;

	/** 取消操作指令 */
	public static final byte CMD_CANCEL_OP = 0x78;

	/**  设备忙碌时如果发送其它指令将返回此指令 */
	public static final byte STATUS_ACK_NOPREPARE = 109;

	/** 没有采集的图像/模板数据指令*/
	public static final byte STATUS_ACK_NODATA = 99;

	/** 无错误 */
	public static final byte STATUS_ACK_NOERROR = 0;

	/**
	 * Reply flag that controlDevice and readDataExt accept as success along with
	 * STATUS_ACK_NOERROR and STATUS_ACK_CORRECTDATA; controlDeviceForResult turns it into 1.
	 */
	public static final byte STATUS_ACK_SUCCESS = 97;	
	/** 识别生物特征成功指令*/
	public static final byte STATUS_HAVE_FP = 98;

	/**  数据正确 */
	public static final byte STATUS_ACK_CORRECTDATA = -125;

	/** 数据传输错误 */
	public static final byte STATUS_ACK_ERRORDATA = -126;

	/**  设置设备状态工作模式 */
	public static final byte CMD_SCAN_TEMPLATE = -4;

	/** 单独采集图像数据 */
	public static final byte CMD_SCAN_IMAGE_X = -125;

	/**  比对两根生物模版 */
	public static final byte CMD_VER_FEATURE = 0x20;

	/** 0 未检测到手指，快速模式 ，1 有手指，待检测，检测图像,高分辨图像 */
	public static final byte CODE_SYS_WORKMODE = 80;

	/** 生物模板采集超时（毫秒） */
	public static final byte CODE_SYS_TIMEOUT = 98;	

	/** 图像采集工作模式 */
	public static final int WORKMODE_SCANIMAGE = 50;

	/** 延时3秒*/
	public static final int TIMEOUT_LONGTIME = 3000;

	/** 延时2秒*/
	public static final int TIMEOUT_COMMON = 2000;

	/** 延时10秒*/
	public static final int TIMEOUT_LARGEDATA = 10000;

	/**
	 * Milliseconds allowed for sending a request or an acknowledgement; setSysOption also uses it
	 * as its reply timeout.
	 */
	public static final int TIMEOUT_SEND = 500;

	// / 数据传输模块指令

	/** 数据包的缺省大小 */
	public static final int DEF_PACKET_LEN = 16 * 1024;

	/** 数据包最大长度 */
	public static final int MAX_PACKET_LENGTH = 8 * DEF_PACKET_LEN;

	/** 动态数据的最大长度 */
	public static final int MAX_DATA_LENGTH = DEF_PACKET_LEN;

	/** 單片機總共分兩次將采集指紋圖像和模板數據發送到應用軟件，這是第一次發送指令 */
	public static final byte MD_ENROLL_SCAN = (byte) 0x88;

	/** 这是第二次发送指令 */
	public static final byte MD_ENROLL_TMP = 0x17;

	/** 删除所有用户 */
	public static final byte MD_DEL_ALL_USER = (byte) 0xF5;

	/** 删除特权管理员之外的普通用户 */
	public static final byte MD_DELETE_USER = (byte) 0xF3;

	/** 使设备处于不可用状态 */
	public static final byte MD_DISABLEDEVICE = (byte) 0xFA;

	/** 使设备处于可用状态 */
	public static final byte MD_ENABLEDEVICE = (byte) 0xFB;

	/** 指令1对1比对 */
	public static final byte MD_UPLOAD_TMP = (byte) 0x93;

	/** 获得1对1比对结果 */
	public static final byte MD_GET_VER_RESULT = (byte) 0x90;

	/** 最大尝试次数 */
	public static final int MAX_TRY_CNT = 3;

}
