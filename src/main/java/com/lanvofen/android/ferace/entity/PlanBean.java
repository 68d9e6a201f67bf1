package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

/**
 * Serializable plan. Every field, including the status and sporttypeid codes, is a String, so
 * compare codes as text, e.g. "1".
 */
public class PlanBean implements Serializable{

    public String id;
    public String typeid;//计划id
    public String typename;
    public String sportdistance;//目标公里数
    public String sportdays;//起止时间之间完成天数
    public String finishdate;//完成日期
    //    0排位赛准备
//　1排位赛开始(排位赛中)
//　2排位赛结束
    public String status;
    public String begindate;//开始日期
    public String synstatus;
    public String sn;
    public String userid;//用户id
    public String sportmile;//当前公里数
    public String sporttypeid;//类型id   类型，1-跑步、2-游泳、7-户外


    public String calorie;//消耗的卡路里
    public String createtime;//创建时间
    public String totaldays;//总天数
    public String icon;


    public String lasttime;


}
