/*
 * Serializable post record with author, content URL, address, coordinates, counters, times and
 * relation flags, plus fields describing a forwarded post and its original author. Every value,
 * counts and coordinates included, is kept as a string. toString prints all 25 fields, each
 * quoted.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

public class DynamicBean implements Serializable {
	/**
	 * A fixed id, so the serialised form does not depend on a computed class hash.
	 */
	private static final long serialVersionUID = 1L;
	public String userid;
	public String nickname;
	public String contenturl;
	public String address;
	public String id;
	public String type;
	public String description;
	public String powertype;
	/**
	 * Coordinates are text and must be parsed before any numeric use.
	 */
	public String lat;
	public String lon;
	/**
	 * Counts are strings; arithmetic needs parsing, and a null or non-numeric value makes the
	 * parse fail.
	 */
	public String commentcount;
	public String likecount;
	public String forwardcount;
	/**
	 * Raw and formatted creation times are set separately; nothing here derives one from the
	 * other.
	 */
	public String createtime;
	public String createtimeFormat;
	public String remarkname;
	public String photoid;
	public String isFocus;
	public String isLikes;
	public String isforward;
	public String fwcontent;//转发的内容
	public String fwuserid;//转发用户的id
	public String fwnickname;//转发用户的昵称
	public String fwphotoid;//转发用户的头像
	public String fwremarkname;//转发用户的备注名

	@Override
	public String toString() {
		return "DynamicBean{" +
				"userid='" + userid + '\'' +
				", nickname='" + nickname + '\'' +
				", contenturl='" + contenturl + '\'' +
				", address='" + address + '\'' +
				", id='" + id + '\'' +
				", type='" + type + '\'' +
				", description='" + description + '\'' +
				", powertype='" + powertype + '\'' +
				", lat='" + lat + '\'' +
				", lon='" + lon + '\'' +
				", commentcount='" + commentcount + '\'' +
				", likecount='" + likecount + '\'' +
				", forwardcount='" + forwardcount + '\'' +
				", createtime='" + createtime + '\'' +
				", createtimeFormat='" + createtimeFormat + '\'' +
				", remarkname='" + remarkname + '\'' +
				", photoid='" + photoid + '\'' +
				", isFocus='" + isFocus + '\'' +
				", isLikes='" + isLikes + '\'' +
				", isforward='" + isforward + '\'' +
				", fwcontent='" + fwcontent + '\'' +
				", fwuserid='" + fwuserid + '\'' +
				", fwnickname='" + fwnickname + '\'' +
				", fwphotoid='" + fwphotoid + '\'' +
				", fwremarkname='" + fwremarkname + '\'' +
				'}';
	}
}
