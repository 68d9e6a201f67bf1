/*
 * Holds one watch app's listing in plain fields behind getter and setter pairs, with no checks or
 * conversion. Numeric values such as version index, size and download count therefore stay as
 * text, and a value never set stays null. The nested Page record travels with each item, and both
 * classes implement Serializable, so the whole object, screenshot list included, is serialized in
 * one go.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A watch app of the store list (packsize already formatted for display). Passed
 * to the details screen as an extra, hence Serializable. status: 5 or 9 for the installed list.
 */
public class ApplicationManagementEntity implements Serializable {

    private String icon;
    private String name;
    private String packagename;
    private String verno;
    /**
     * Kept as text, so ordering it against currentverindex means parsing both first: compared as
     * Strings, "10" sorts before "9".
     */
    private String verindex;
    private String packsize;
    private String uploadurl;
    /**
     * Typed as ArrayList rather than List so that the field's declared type is Serializable.
     */
    private ArrayList<String> picurl;
    private String remark;
    private String operatorid;
    private String username;
    private String appclassids;
    private String devicetypes;
    private String typename;
    private String appclassname;
    private String createtime;
    private String sn;
    private String currentverindex;
    /**
     * Held as a String, so the 5 and 9 codes must be compared as the text "5" or "9"; equals
     * against an Integer 5 is always false.
     */
    private String status;
    private String downloadcount;
    /**
     * Null until setPage is called, so readers check it before asking for the total page count.
     */
    private Page page;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getVerno() {
        return verno;
    }

    public void setVerno(String verno) {
        this.verno = verno;
    }

    public String getVerindex() {
        return verindex;
    }

    public void setVerindex(String verindex) {
        this.verindex = verindex;
    }

    public String getPacksize() {
        return packsize;
    }

    public void setPacksize(String packsize) {
        this.packsize = packsize;
    }

    public String getUploadurl() {
        return uploadurl;
    }

    public void setUploadurl(String uploadurl) {
        this.uploadurl = uploadurl;
    }

    /**
     * Returns this same list, or null if setPicurl was never called, so a caller that edits the
     * result edits the entity.
     */
    public ArrayList<String> getPicurl() {
        return picurl;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setPicurl(ArrayList<String> picurl) {
        this.picurl = picurl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOperatorid() {
        return operatorid;
    }

    public void setOperatorid(String operatorid) {
        this.operatorid = operatorid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppclassids() {
        return appclassids;
    }

    public void setAppclassids(String appclassids) {
        this.appclassids = appclassids;
    }

    public String getDevicetypes() {
        return devicetypes;
    }

    public void setDevicetypes(String devicetypes) {
        this.devicetypes = devicetypes;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getAppclassname() {
        return appclassname;
    }

    public void setAppclassname(String appclassname) {
        this.appclassname = appclassname;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCurrentverindex() {
        return currentverindex;
    }

    public void setCurrentverindex(String currentverindex) {
        this.currentverindex = currentverindex;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDownloadcount() {
        return downloadcount;
    }

    public void setDownloadcount(String downloadcount) {
        this.downloadcount = downloadcount;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /** The list's paging, as the server reports it. */
    public static class Page implements Serializable {

        /**
         * Text, not a number: turning it into a page limit means parsing it, and Integer.parseInt
         * throws NumberFormatException on null or on non-digit text.
         */
        private String totalPage;

        public String getTotalPage() {
            return totalPage;
        }

        public void setTotalPage(String totalPage) {
            this.totalPage = totalPage;
        }
    }
}
