/*
 * Sport type record with id, type id, order number, target distance and days, icon, creation time,
 * name, description and type name, all as strings.
 */
package com.lanvofen.android.ferace.entity;

public class SportTypeBean {

    public String id;
    public String sporttypeid;
    public String ordernum;
    public String sportdistance;
    public String sportdays;
    public String icon;
    public String createtime;
    public String name;
    public String desction;
    public String sporttypename;
}
