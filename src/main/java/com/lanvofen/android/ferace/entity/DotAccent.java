/*
 * Stores the integer key passed to its constructor and returns it from getKey.
 */
package com.lanvofen.android.ferace.entity;

public class DotAccent {
    private int key;
    public DotAccent(float x, int y, int keyInt) {
        super();
        key=keyInt;
    }
    public  int getKey() {
        return key;
    }
}
