/*
 * Subscription entry with code, name, id and status; content starts as an empty string rather than
 * null.
 */
package com.lanvofen.android.ferace.entity;

public class SubscribeBean {
    public String code;
    public String name;
    public String content = "";
    public String id;

//    0 不在区域、圈子内
//    1 已在区域、圈子内
    public int status;
}
