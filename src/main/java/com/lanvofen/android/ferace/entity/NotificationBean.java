/*
 * Record of one notification holding an id, package name, content, title and a long time value.
 */
package com.lanvofen.android.ferace.entity;

public class NotificationBean {

    public int id;

    public String packageName;
    public String content;
    public String title;
    public long time;
}
