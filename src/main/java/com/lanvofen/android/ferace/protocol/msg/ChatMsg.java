/*
 * Received chat message. FeraceService broadcasts its type and tag, and type 1 also sets a stored
 * flag.
 */
package com.lanvofen.android.ferace.protocol.msg;

import com.lanvofen.commcenter.protocol.ReciveMsg;

public class ChatMsg extends ReciveMsg {

	private static final long serialVersionUID = 1L;
	public String id;
	public int chatType;
	public String chatTag;

	public ChatMsg() {
		super();
	}

}
