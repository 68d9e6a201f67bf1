/*
 * Received message. When it arrives, FeraceService logs out and broadcasts the content text.
 */
package com.lanvofen.android.ferace.protocol.msg;

import com.lanvofen.commcenter.protocol.ReciveMsg;

public class OfflineMsg extends ReciveMsg {

	private static final long serialVersionUID = 1L;
	public String content;

	public OfflineMsg() {
		super();
	}

}
