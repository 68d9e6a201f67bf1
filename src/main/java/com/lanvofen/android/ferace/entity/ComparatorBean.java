/*
 * Base bean carrying a single sort-letter string, which FriendBean inherits.
 */
package com.lanvofen.android.ferace.entity;

public class ComparatorBean {
    public String sortLetters;
}
