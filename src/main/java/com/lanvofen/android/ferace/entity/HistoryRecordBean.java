/*
 * One row of weekly or monthly sport history, holding day, distance, calorie, durations, heart
 * rate, pace, start and end times, circle count, date and type, all as strings.
 */
package com.lanvofen.android.ferace.entity;

/**
 * 历史记录 , 本周，本月
 */
public class HistoryRecordBean {

	public String day;//2  表示周一
	public String distance;
	public String calorie;
	public String time;
	public String sportMinit;
	public String averageHeartRate;
	public String averagePace;
	public String startTime;
	public String endTime;
	public String circle;
	public String date;
	public String type;//运动的类型
}
