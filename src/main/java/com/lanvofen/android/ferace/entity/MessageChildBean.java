/*
 * Top-level message entry with public version and time fields plus accessors. It is a different
 * type from MessageBean's inner class of the same name, so the two are not interchangeable.
 */
package com.lanvofen.android.ferace.entity;

public class MessageChildBean{
    public String messageVersion;
    public String messageTime;

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }
}
