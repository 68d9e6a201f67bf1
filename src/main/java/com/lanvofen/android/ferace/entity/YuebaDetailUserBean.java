/*
 * Per-user record for an activity; it is Serializable with a fixed serialVersionUID so serialized
 * forms stay compatible.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

public class YuebaDetailUserBean extends ComparatorBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String userid;
	public String username;

	public String id;
	public String appointmentid;
	public String type;
	public String createtime;
	public  String userphoto;
	public String notdisturb;
	public String remarkname;
}
