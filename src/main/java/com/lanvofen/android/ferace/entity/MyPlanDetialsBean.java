package com.lanvofen.android.ferace.entity;

/**
 * week  第几周
 * weeknum 第几天
 * finishstatus  完成状态，0 未完成，1 已完成
 * createtime创建时间
 * sportmile  距离
 * detailname  课程名字（疾跑、体操）
 * content  内容（30-60分钟 周二 x1）
 * type  类型，0 排位赛，2 计划，3 提醒，5 通知
 * detailid训练计划详情id
 * flag 1 交换
 */

public class MyPlanDetialsBean {
    public String detailid;
    public String week;
    public String weeknum;
    public String sportmile;
    public String sportmile2;
    public String finishstatus;
    public String calorie;
    public String createtime;
    public String detailname;
    public String content;
    public String myid;
    public String type;
    /**
     * flag is the only int field; the status and type codes are strings and compare as text.
     */
    public int flag;
    public String id;
    public String detailid2;
    public String beginTime;
}
