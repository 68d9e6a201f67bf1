/*
 * One ranking row holding user id, photo, distance, step count, sn and user name as strings.
 */
package com.lanvofen.android.ferace.entity;

/**
 * 排行榜
 * */
public class RankListBean {

    public String userid;
    public String photo;
    public String distance;
    public String stepNum;
    public String sn;
    public String username;

}
