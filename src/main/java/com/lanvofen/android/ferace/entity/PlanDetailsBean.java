/*
 * Plan detail entry that extends ComparatorBean, with string fields for timing, distance and type,
 * an int flag and a suggestion text.
 */
package com.lanvofen.android.ferace.entity;

public class PlanDetailsBean extends ComparatorBean {

    public String createtime;
    public String content;
    public String typename;
    public String beginTime;
    public String name;//名字
    public String weeknum;
    public String sportmile;//公里数
    public String type;//类型，
    //0排位赛，
//    2 计划，
//    3 提醒，
//    5 通知

    public String week;
    /**
     * Defaults to 0 when unset.
     */
    public int flag;
    public String id;
    public String typeid;//计划类型id

    public String sportsuggest;

}
