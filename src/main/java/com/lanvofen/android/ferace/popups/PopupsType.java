package com.lanvofen.android.ferace.popups;

/**
 * The prompts PopupsManager shows. OFFLINE: the account was signed in elsewhere and this session
 * ended; the user logs in again or leaves.
 */
public enum PopupsType {
    OFFLINE
}
