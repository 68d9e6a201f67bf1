/*
 * Name and content pair of strings, both null until set.
 */
package com.lanvofen.android.ferace.entity;

public class MomentsDataBean {
    public String dataName;
    public String dataContent;
}
