package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

/**
 * 好友数据列表
 */
public class FriendBean extends ComparatorBean implements Serializable{
	/**
	 * Inherits sortLetters from ComparatorBean. All codes below are strings, so compare them as
	 * text, e.g. "1".equals(isFocus).
	 */
	private static final long serialVersionUID = 1L;
	public String userid;
	public String nickname;
	public String content;// 好友添加的验证消息
	public String sendid;// 添加好友时的发送标识id
	public String photoid;
	public String address;
	public String remarkname;
	public String dynamics;
	public String focusCount;
	public String fansCount;
	public String hobby;
	public String type;// 关注关系   1已关注  0未关注
	public String status;// 状态：未添加 0，已发送 1，已接受 2
	public String isFocus;//关注关系   0未关注 1已关注
	public String unreadcount;
	public String lastSportName;// 好友最后一次运动的名字
	public String lastSportDistance;// 好友最后一次运动的距离
	public String lastSportDate;// 好友最后一次运动的日期
	public String sendtime;
}
