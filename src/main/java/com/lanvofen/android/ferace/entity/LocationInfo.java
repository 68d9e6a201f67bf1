/*
 * Serializable snapshot of one location fix with coordinates, address, city, accuracy radius, fix
 * type and direction.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;

public class LocationInfo implements Serializable{

    private static final long serialVersionUID = 4019861593241923427L;
    public double lat;
    public double lon;
    public String addr;
    public String city;
    /** 定位精度 **/
    public float radius;

    public int locType;

    public float direct;
    @Override
    public String toString() {
        // Only six fields appear here; direct is left out of the string.
        return "{[lat:"+lat+"],[lon:"+lon+"],[addr:"+addr+"],[city:"+city+"],[radius:"+radius+"],[locType:"+locType+"]}";
    }
}
