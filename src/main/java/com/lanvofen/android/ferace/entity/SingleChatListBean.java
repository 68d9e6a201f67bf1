/*
 * One row of the one-to-one chat list, with every field kept as a string, including the unread
 * count and both time values.
 */
package com.lanvofen.android.ferace.entity;

/**
 * 单聊列表
 * */
public class SingleChatListBean {

    public String photoid;
    public String remarkname;
    public String type;
    public String sendid;
    public String nickname;
    public String unreadcount;
    public String content;
    public String time;
    public String userid;
    public String sendtime;
}
