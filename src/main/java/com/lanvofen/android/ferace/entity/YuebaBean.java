/*
 * Public string fields describing one activity listing; it has no behaviour of its own.
 */
package com.lanvofen.android.ferace.entity;

public class YuebaBean {
	public String userid;
	public String activitylat;
	public String activitylon;
	public String id;
	public String activityaddr;
	public String desction;
	public String joinnum;
	public String createtime;
	public String photourl;
	public String name;
	public String hadjoinnum;
}
