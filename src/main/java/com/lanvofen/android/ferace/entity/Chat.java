/*
 * Stores one chat message as a row through LitePal's DataSupport base class, whose inherited save
 * and query methods map the fields to columns. Every field is a plain getter and setter pair with
 * no checks, so the numeric codes for type, direct, chatType and status are whatever the caller
 * sets. Primitive fields start at 0 or false on a new instance.
 */
package com.lanvofen.android.ferace.entity;

import org.litepal.crud.DataSupport;

/**
 * A chat message kept on the phone (LitePal table, see assets/litepal.xml). ChatActivity
 * pages it by tag (the conversation) ordered by msgTime.
 * type: 1 text, 2 picture, 5 voice. direct: 1 sent, 2 received. chatType: 1 single, 2 group.
 * status: 1 sent, 2 failed, 3 still sending (outgoing) or new (incoming).
 */
public class Chat extends DataSupport {

    /**
     * The paging query selects by tag, so a message saved under a different tag string does not
     * appear in that conversation's pages.
     */
    private String tag;
    private String msgId;
    private int type;
    private int direct;
    private int chatType;
    /**
     * Starts at 0, outside the codes 1 to 3, until a caller sets it.
     */
    private int status;
    private String content;
    private String localUrl;
    private int duration;
    /**
     * Sorted numerically. A message left at 0 sorts before every set time in an ascending page, so
     * it shows as the oldest.
     */
    private long msgTime;
    /**
     * acked and listened both start false on a new instance.
     */
    private boolean acked;
    private boolean listened;
    private String groupId;
    /**
     * The from and to groups each hold an id, a name and a photo as plain strings on this row;
     * nothing in this class links them to another table.
     */
    private String fromUserid;
    private String fromUsername;
    private String fromUserphoto;
    private String toUserid;
    private String toUsername;
    private String toUserphoto;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFromUserid() {
        return fromUserid;
    }

    public void setFromUserid(String fromUserid) {
        this.fromUserid = fromUserid;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getFromUserphoto() {
        return fromUserphoto;
    }

    public void setFromUserphoto(String fromUserphoto) {
        this.fromUserphoto = fromUserphoto;
    }

    public String getToUserid() {
        return toUserid;
    }

    public void setToUserid(String toUserid) {
        this.toUserid = toUserid;
    }

    public String getToUsername() {
        return toUsername;
    }

    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public String getToUserphoto() {
        return toUserphoto;
    }

    public void setToUserphoto(String toUserphoto) {
        this.toUserphoto = toUserphoto;
    }
}
