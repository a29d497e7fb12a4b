/*
 * A Serializable container passed between screens as an intent extra. It groups device version
 * data with camera connection data and the camera's stream profiles. state is an int whose low six
 * bits are status flags defined by the constants below. Each nested class carries its own
 * serialVersionUID.
 */
package com.nordatra.ipctester.base.domain;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 本实体包含：
 * ①设备基本信息：状态、版本等
 * ②相机基本信息：用户信息、相机规格
 * 
 */
public final class TestorUserDate implements Serializable {
	private static final long serialVersionUID = 1L;
	public int state; 

	/**
	 * Each flag is a distinct power of two, so flags combine with | and are tested with state &
	 * FLAG. MASK, 0x3F, is the OR of all six. Example: state 0x21 means PORT_ON and BUFFER_FULL
	 * are set.
	 */
	public static final int BUFFER_FULL = 0x00001;	// 缓存已满
	public static final int AUTH_LOCK = 0x00002;	// 锁定用户
	public static final int IPCAM_LOCK = 0x00004;	// 锁相机
	public static final int SEARCH_LOCK = 0x00008; 	// 锁搜索
	public static final int NET_LOCK = 0x00010;	 	// 锁网口
	public static final int PORT_ON = 0x00020;		// 开放网口
	public static final int MASK = 0x0003F;			// 以上所有状态位

	public DeviceInfo deviceInfo = new DeviceInfo();//设备基本信息
	public CamerInfo camerInfo = new CamerInfo();//相机基本信息

	/**
	 * 设备基本信息
	 * */
	public static final class DeviceInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String model;	//相机型号
		public String version;	//相机软件版本
		public String build;	//被系统识别
	}

	/**
	 * 相机基本信息
	 * 包含多个摄像头Profile
	 * */
	public static final class CamerInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String protocol;	//协议
		public String ipAddr;	//IP地址
		public String userName; //用户名
		public String passWord;//密码
		public String port;//端口

		/**
		 * Starts empty, so a new object has no profiles and yields no rows in StreamActivity.
		 */
		public List<Profile> profiles = new LinkedList<Profile>();//Profile的列表，每一个Profile为相机的一组规则
	}
		
	/**
	 * 相机规则
	 * */
	public static final class Profile implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Every field is a String, numeric ones included; StreamActivity maps the encType and
		 * quantMode codes "0" to "2" to names.
		 */
		public String streamName; 	// 流的名称
		public String resolution;	// 分辨率
		public String encType;		// 编码格式
		public String quantMode;	// 量化模式：CBR、VBR
		public String frameRate;	// 帧率
		public String bitRate;		// 比特率
		public String encInterval;		// 视频编码GOP长度(P帧的个数+1)
		public String encQuality;		// 视频质量
		public String encGov;			// 编码器GOV结构
		public String encProfile;		// 编码器S264Profile
	}

}
