/*
 * Public string fields linking an activity record to a sport label.
 */
package com.lanvofen.android.ferace.entity;

public class YuebaDetailLableBean {
	public String id;
	public String appointmentid;
	public String sportlabelid;
	public String appointmentname;
	public String createtime;
	public String labelname;
}
