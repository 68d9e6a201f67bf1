/*
 * Name and phone strings for one emergency contact, with no validation.
 */
package com.lanvofen.android.ferace.entity;

/**
 * 紧急联系人
 */
public class EmergencyContact {

    public String name;
    public String phone;

}
