/*
 * Captures the app's version name and package name, and serialises itself with Gson as a JSON
 * array holding one object. The constructor removes the dots from the version and then pads or
 * cuts it to exactly four characters.
 */
package com.lanvofen.android.ferace.entity;

import android.content.Context;
import android.text.TextUtils;

import com.lanvofen.android.ferace.utils.ContextUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本信息
 */
public class CurtVersionListBean {
	protected String version;
	protected String apppackname;

	public CurtVersionListBean(Context context,String areaId) {
		version = ContextUtil.getAppVersionName(context);
		apppackname = context.getPackageName();

		// A null or empty version is left unchanged and skips the normalisation.
		if (!TextUtils.isEmpty(version)) {
			version = version.replace(".", "");

			StringBuilder sb = new StringBuilder();
			// Example: "1.2.3" becomes "123" and then "1230"; "1.2.3.4.5" becomes "12345" and is
			// cut to "1234".
			for (int i = 0; i < 4; i++) {
				if (i < version.length()) {
					sb.append(version.charAt(i));
				} else {
					sb.append("0");
				}
			}
			version = sb.toString();
		}
	}
	
	@Override
	public String toString(){
		// Wrapping this object in a list makes Gson emit an array of one object with version and
		// apppackname fields.
		List<CurtVersionListBean> list = new ArrayList<CurtVersionListBean>();
		list.add(this);
		return new Gson().toJson(list);
	}
}
