package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A phone-book contact for the watch's contact list: its numbers, which of them are
 * chosen (subscript: indexes into phoneno) and whether the contact is chosen at all (flag).
 */
public class ConstactBean implements Serializable {

    /** The index letter the list groups the contact under (a pinyin initial or "#"). */
    public String sortLetters;
    private String id;
    private String name;
    private boolean flag;
    private ArrayList<String> phoneno = new ArrayList<>();
    private ArrayList<Integer> subscript = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public ArrayList<String> getPhoneno() {
        return phoneno;
    }

    public ArrayList<Integer> getSubscript() {
        return subscript;
    }
}
