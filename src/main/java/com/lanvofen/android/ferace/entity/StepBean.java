/*
 * Serializable daily step record with strings for counts, dates, ranking, calories, heart rate and
 * distance, plus today and checked flags.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

public class StepBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String id;
    public String stepNum;
    public String createTime;
    public String tid;
    public String weekDate;
    public String target;
    public String ranking;
    public String week;// 星期
    public String dayOfMonth;
    public String calorie;
    /**
     * Both flags start false, and no data field in this class sets them.
     */
    public boolean isToday = false;
    public boolean checked = false;

    //如果是心率的话只传心率和心率时间
    public String heartrate;//	心率
    public String hearttime;//	心率时间

    public String stepDistance;//公里数
    public String steptime;//运动时间(保留表中分钟秒)

}
