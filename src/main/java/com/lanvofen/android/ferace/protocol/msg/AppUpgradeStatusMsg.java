/*
 * Received message that reports an app install or upgrade status. FeraceService logs its toString
 * and copies its four string fields into a broadcast intent.
 */
package com.lanvofen.android.ferace.protocol.msg;

import com.lanvofen.commcenter.protocol.ReciveMsg;

public class AppUpgradeStatusMsg extends ReciveMsg {

	public String data;
	public String status;
	public String apppackname;
	public String command;

	@Override
	public String toString() {
		return "AppUpgradeStatusMsg{" +
				"data='" + data + '\'' +
				", status='" + status + '\'' +
				", apppackname='" + apppackname + '\'' +
				", command='" + command + '\'' +
				'}';
	}
}
