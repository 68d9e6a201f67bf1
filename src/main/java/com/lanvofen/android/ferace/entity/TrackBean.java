/*
 * One track point holding raw lat and lng strings alongside converted latitude and longitude
 * doubles, plus per-point step, heart rate, speed, height and sleep values as strings. getLatLng
 * parses the strings, converts them from GPS to Baidu map coordinates and copies the result into
 * the double fields. Those fields therefore stay 0 until a conversion has run.
 */
package com.lanvofen.android.ferace.entity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.lanvofen.android.ferace.utils.ContextUtil;

/**
 * 对应地图上的点
 * */
public class TrackBean {
    public String lat;
    public String lng;

    public double latitude;
    public double longitude;

    public String stepNum;
    public String stepPerDis;
    public String stepRate;
    public String stepDistance;
    public String stepCalorie;
    public String type;
    public String createTime;

    //心率
    public String heartRate;
    //速度
    public String speed;
    //上升高度
    public String high;
    //入睡时间
    public String sleepStartTime;
    //醒来时间
    public String sleepEndTime;
    //睡眠分钟数
    public String sleepMinit;
//    深睡分钟数
    public String deepSleepMinit;
//    浅睡分钟数
    public String lightSleepMinit;
//    醒来分钟数
    public String wakeMinit;
    //产生时间
    public String time;

    /**
     * Returns null when both parsed values are exactly 0, leaving latitude and longitude
     * untouched; one zero alone, e.g. lat "0" with lng "116", is still converted.
     */
    public LatLng getLatLng() {
        double lati = ContextUtil.toDouble(lat);
        double longi = ContextUtil.toDouble(lng);
        if (lati == 0 && longi == 0) {
            return null;
        }
        //原始坐标  转换成百度坐标
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(lati, longi));
        LatLng latLng = converter.convert();
        // Each successful call overwrites the cached doubles with the latest conversion.
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        return latLng;
    }
}
