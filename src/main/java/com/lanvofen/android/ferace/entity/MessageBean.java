/*
 * Groups message entries under a week label. The entries use a non-static inner class, so each
 * MessageChildBean here needs an enclosing MessageBean instance before it can be created.
 */
package com.lanvofen.android.ferace.entity;

import java.util.List;

public class MessageBean {

    public String week;
    /**
     * No list is created by default; this stays null until assigned.
     */
    public List<MessageChildBean> childBean;

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    /**
     * A separate type from the top-level MessageChildBean in this package, despite the shared
     * name.
     */
    public class MessageChildBean {
        private String messageVersion;
        private String messageTime;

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
}
