/*
 * Serializable description of a dial-plate package with its version, file path and size,
 * timestamps, icon and pictures, designer, download count, postage and upgrade fields, all behind
 * plain getters and setters. Values are stored and returned as given, with no checks or
 * conversion, so numeric-looking data such as size and download count stays as text. toString
 * prints every field except designer, downcount and postage.
 */
package com.lanvofen.android.ferace.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 表盘列表信息
 */
public class DialPlateBean implements Serializable {
	private int id;
	private int pack_type;
	private String currversion;
	private String currstatus;
	private String version_name;
	private String version_desc;
	private String version;
	private String file_name;
	private String pack_path;
	/**
	 * Size is kept as text; no unit or number format is enforced here.
	 */
	private String pack_size;
	private String create_time;
	private String last_update;
	private int isforced;//0 不是  1是 强制升级 异常断开自动下载
	private String icon;
	/**
	 * List of picture URLs, shared by reference with whoever set or read it.
	 */
	private ArrayList<String> picurl;
	private String packupgraderecordid;
	private String apppackname;
	private String designer;
	private String downcount;
	private String postage;
	
	/**
	 * Upgrade state kept as a string, separate from currstatus.
	 */
	private String upgrade_status;

	private int edit;//1、不可编辑 0、可编辑

	public String getPostage() {
		return postage;
	}

	public void setPostage(String postage) {
		this.postage = postage;
	}

	public String getDesigner() {
		return designer;
	}

	public void setDesigner(String designer) {
		this.designer = designer;
	}

	public String getDowncount() {
		return downcount;
	}

	public void setDowncount(String downcount) {
		this.downcount = downcount;
	}

	public int getId() {
		return id;
	}

	/**
	 * Like every setter here, this stores the value as given, with no range or null check.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getPack_type() {
		return pack_type;
	}

	public void setPack_type(int pack_type) {
		this.pack_type = pack_type;
	}

	public String getCurrversion() {
		return currversion;
	}

	public void setCurrversion(String currversion) {
		this.currversion = currversion;
	}

	public String getCurrstatus() {
		return currstatus;
	}

	public void setCurrstatus(String currstatus) {
		this.currstatus = currstatus;
	}

	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public String getVersion_desc() {
		return version_desc;
	}

	public void setVersion_desc(String version_desc) {
		this.version_desc = version_desc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getPack_path() {
		return pack_path;
	}

	public void setPack_path(String pack_path) {
		this.pack_path = pack_path;
	}

	public String getPack_size() {
		return pack_size;
	}

	public void setPack_size(String pack_size) {
		this.pack_size = pack_size;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getLast_update() {
		return last_update;
	}

	public void setLast_update(String last_update) {
		this.last_update = last_update;
	}

	public int getIsforced() {
		return isforced;
	}

	public void setIsforced(int isforced) {
		this.isforced = isforced;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it alter this bean.
	 */
	public ArrayList<String> getPicurl() {
		return picurl;
	}

	/**
	 * Keeps the caller's list; null is accepted, returned by getPicurl and printed as null by
	 * toString.
	 */
	public void setPicurl(ArrayList<String> picurl) {
		this.picurl = picurl;
	}

	public String getPackupgraderecordid() {
		return packupgraderecordid;
	}

	public void setPackupgraderecordid(String packupgraderecordid) {
		this.packupgraderecordid = packupgraderecordid;
	}

	public String getApppackname() {
		return apppackname;
	}

	public void setApppackname(String apppackname) {
		this.apppackname = apppackname;
	}

	public String getUpgrade_status() {
		return upgrade_status;
	}

	public void setUpgrade_status(String upgrade_status) {
		this.upgrade_status = upgrade_status;
	}

	public int getEdit() {
		return edit;
	}

	public void setEdit(int edit) {
		this.edit = edit;
	}

	/**
	 * currstatus is printed without quotes, unlike the other string fields.
	 */
	@Override
	public String toString() {
		return "DialPlateBean{" +
				"id=" + id +
				", pack_type=" + pack_type +
				", currversion='" + currversion + '\'' +
				", currstatus=" + currstatus +
				", version_name='" + version_name + '\'' +
				", version_desc='" + version_desc + '\'' +
				", version='" + version + '\'' +
				", file_name='" + file_name + '\'' +
				", pack_path='" + pack_path + '\'' +
				", pack_size='" + pack_size + '\'' +
				", create_time='" + create_time + '\'' +
				", last_update='" + last_update + '\'' +
				", isforced=" + isforced +
				", icon='" + icon + '\'' +
				", picurl=" + picurl +
				", packupgraderecordid='" + packupgraderecordid + '\'' +
				", apppackname='" + apppackname + '\'' +
				", upgrade_status='" + upgrade_status + '\'' +
				", edit=" + edit +
				'}';
	}
}
