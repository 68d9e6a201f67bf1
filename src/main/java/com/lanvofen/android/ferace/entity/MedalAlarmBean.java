/*
 * Plain record of one medal reminder, holding ids, sn, medal id, reminder status and creation
 * time.
 */
package com.lanvofen.android.ferace.entity;

public class MedalAlarmBean {

    public String id;
    public String sn;
    public int medalid;

    public int remindstatus;

    public String createtime;
}
