package com.lanvofen.android.ferace.entity;

/**
 * Banner or message entry. All fields are strings, so the type, status and joinProcess codes
 * compare as text.
 */
public class PlazaBannerBean {
    public String id;
    public String topic;
    public String imgurl;
    public String detail;
    public String type;//1新用户登录，2约吧邀请，3 用户评论，5 排位赛通知，6 系统消息

    //partnerid	如果是约吧（type:2），对应约吧id
    public String partnerid;

    public String address;
    public String longitude;
    public String latitude;
    public String url;
    public String status;//0未报名，1已报名
    public String ishome;//首页显示，1是，0否
    public String activitydate;
    public String packname;
    //            活动报名平台(1:web 2:android 3:ios)
    public String showPlatform;
    public String joinProcess;//1.活动报名，不跳转 2.活动报名，跳转目标页面 3.无此活动，跳转目标页面 4.参赛证书
    public String detailUrl;
    public String systemType;//系统消息类型(1 活动信息,2 系统通知,3 栏目文章)
}
