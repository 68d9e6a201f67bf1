/*
 * Holds a medal's fields behind getters and setters, plus a check flag that starts false and a
 * stored i18n JSON string. getNameDesctionByLanguage returns the plain name and description as a
 * two-element array and ignores its language argument. The stored JSON string has no getter, so
 * toString is the only place it is read.
 */
package com.lanvofen.android.ferace.entity;

public class MedalBean {

    private int id;
    private String name;
    private String notobtain;
    private String obtain;
    private String desction;
    private String createTime;
    private String code;
    private String sn;
    private int medalid;
    private int remindstatus;
    /**
     * Selection flag, false until setChek is called; its accessors are named isChek and setChek.
     */
    private boolean isChek = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotobtain() {
        return notobtain;
    }

    public void setNotobtain(String notobtain) {
        this.notobtain = notobtain;
    }

    public String getObtain() {
        return obtain;
    }

    public void setObtain(String obtain) {
        this.obtain = obtain;
    }

    public String getDesction() {
        return desction;
    }

    public void setDesction(String desction) {
        this.desction = desction;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getMedalid() {
        return medalid;
    }

    public void setMedalid(int medalid) {
        this.medalid = medalid;
    }

    public int getRemindstatus() {
        return remindstatus;
    }

    public void setRemindstatus(int remindstatus) {
        this.remindstatus = remindstatus;
    }

    public boolean isChek() {
        return isChek;
    }

    public void setChek(boolean chek) {
        isChek = chek;
    }

    /**
     * Private and without a getter, so within this class only toString reads it.
     */
    private String i18nJson;


    /**
     * Returns {name, desction} at indexes 0 and 1 whatever languageChar is, e.g. a medal named "A"
     * gives ["A", desction] for every language; either entry is null if never set.
     */
    public String[] getNameDesctionByLanguage(String languageChar) {
        return new String[]{name, desction};
    }

    /**
     * Stores the string as given; nothing in this class parses it.
     */
    public void setI18nJson(String i18nJson) {
        this.i18nJson = i18nJson;
    }

    /**
     * Lists every field, including isChek and i18nJson, with the string fields in single quotes.
     */
    @Override
    public String toString() {
        return "MedalBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", notobtain='" + notobtain + '\'' +
                ", obtain='" + obtain + '\'' +
                ", desction='" + desction + '\'' +
                ", createTime='" + createTime + '\'' +
                ", code='" + code + '\'' +
                ", sn='" + sn + '\'' +
                ", medalid=" + medalid +
                ", remindstatus=" + remindstatus +
                ", isChek=" + isChek +
                ", i18nJson='" + i18nJson + '\'' +
                '}';
    }
}
