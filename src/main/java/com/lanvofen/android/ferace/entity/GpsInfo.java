package com.lanvofen.android.ferace.entity;

/**
 * gps信息
 */
public class GpsInfo {
	
	/**
	 * Every value is a string even where the comment says long, double or int; parse it before
	 * doing arithmetic.
	 */
	public String devtime;// long 否 时间戳 对应设备上传的gps时间
	public String lng;// double 否 3.407346E7
	public String lat;// double 否 1.114224E7
	public String direction;// int 否 0
	public String speed;// int 否 0
	public String elevation;//int 否 0
	public String precision;// string 否
	public String locationType;// string 否
	public String oriLocationType;// int 否
	public String satelliteNum;// int 否
	public String gpstime;// long 否 时间戳
	public String intime;// datetime 否

}
