package com.lanvofen.android.ferace.interfaces;

/**
 * Told by the moments pages when their unread state changes, so the host screen can update its
 * badges; type says which page.
 */
public interface MessageStatusListener {

    void updateMessageStatus(int type);
}
