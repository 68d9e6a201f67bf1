/*
 * Serializable place that can be selected: a title, an address, coordinates that default to 0, and
 * a selected flag that starts false.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

public class LocationAddressBean implements Serializable{
    private static final long serialVersionUID = 1L;
    public String title;
    public String address;
    public double lat = 0;
    public double lon = 0;
    public boolean selected = false;
}
