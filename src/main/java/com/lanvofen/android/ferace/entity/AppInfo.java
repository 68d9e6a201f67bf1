/*
 * Holds one installed package's name, label, icon and version code and name, plus a selection flag
 * that starts false.
 */
package com.lanvofen.android.ferace.entity;

import android.graphics.drawable.Drawable;

/**
 * 应用程序相关信息
 */
public class AppInfo {
	public String packageName;
	public String appName;
	public Drawable appIcon=null;
	public int versionCode;
	public String versionName;
	public boolean seleted=false;
}
