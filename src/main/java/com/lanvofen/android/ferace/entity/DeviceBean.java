/*
 * Serializable record of a bound device and its user: ids, names, IMEI, SIM phone, serial,
 * emergency contacts, version, three eSIM switches, a head image and a choice state.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

/**
 * 设备基础信息
 */
public class DeviceBean implements Serializable {

	/**
	 * A fixed id, so the serialised form does not depend on a class hash computed from the
	 * members.
	 */
	private static final long serialVersionUID = 1L;
	public String userId;
	public String userName;
	public String deviceNickName;
	public String imei;
	public String simPhone;
	public String sn;
	public String emergencyContacts;
	public String deviceVersion;
	public int y_esim;// 0不开启 1开启
	public int l_esim;// 0不开启 1开启
	public int d_esim;// 0不开启 1开启

	/**
	 * Starts as UNCHOOSE_STATUS (0); CHOOSE_STATUS (1) marks the device as chosen.
	 */
	public int status = UNCHOOSE_STATUS;
	public static final int UNCHOOSE_STATUS = 0;
	public static final int CHOOSE_STATUS = 1;
	public String headImage;

}
