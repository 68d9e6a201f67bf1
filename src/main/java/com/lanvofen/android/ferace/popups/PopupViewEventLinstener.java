package com.lanvofen.android.ferace.popups;

/**
 * The buttons of a prompt from PopupsManager.
 */
public interface PopupViewEventLinstener {

    void onConfirmClick();

    void onCancelClick();
}
