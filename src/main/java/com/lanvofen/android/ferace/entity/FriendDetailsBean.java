/*
 * Friend profile with relation flag, follow and fan counts, a last-sport summary, and that
 * friend's posts as DynamicBean objects.
 */
package com.lanvofen.android.ferace.entity;

import java.util.List;

/**
 * 好友详情
 */
public class FriendDetailsBean{

	public String userid;
	public String nickname;
	public String photoid;
	public String address;
	public String remarkname;
	public String isFocus;
	public String hobby;
	public String focusCount;
	public String fansCount;

	public String lastSportName;// 好友最后一次运动的名字
	public String lastSportDistance;// 好友最后一次运动的距离
	public String lastSportDate;// 好友最后一次运动的日期
	/**
	 * Not initialised here, so it stays null until assigned; check before iterating.
	 */
	public List<DynamicBean> dynamics;
}
