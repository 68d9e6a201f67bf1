package com.lanvofen.android.ferace.entity;

//talksource	说说来源类型  1.约吧 3.通知
//type	是否已读状态 1 未读， 2已读
//id        约吧id  talkid  说说的ID
//name      约吧名字
//time      时间
//username  用户昵称
//content   说说内容
//photourl  图片url
//notreadcount  未读消息数

public class MomentsYuebaBean {
    public String talksource;
    public String type;
    public String id;
    public String talkid;
    public String talkuserid;
    public String name;
    public String time;
    public String username;
    public String content;
    public String photourl;
    /**
     * All fields are strings, so counts such as notreadcount must be parsed before doing
     * arithmetic.
     */
    public String notreadcount;
    public String userid;
    public String userphoto;
    public String talktime;
}
