/*
 * Groups two FriendBean lists, recent contacts and friends, both null until set.
 */
package com.lanvofen.android.ferace.entity;

import java.util.List;

public class FriendRecentBean {

	public List<FriendBean> recentlyContacts;
	public List<FriendBean> friends;
}
