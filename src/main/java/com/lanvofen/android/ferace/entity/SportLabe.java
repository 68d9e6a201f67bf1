/*
 * Wraps one sport label id string, set through the constructor and public afterwards.
 */
package com.lanvofen.android.ferace.entity;

public class SportLabe {
    public String sportlabelid;

    public SportLabe(String sportlabelid) {
        this.sportlabelid = sportlabelid;
    }
}
