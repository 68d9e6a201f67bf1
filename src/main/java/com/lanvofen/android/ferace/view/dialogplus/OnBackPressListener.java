package com.lanvofen.android.ferace.view.dialogplus;

/**
 * 定义按返回键的监听触发事件。
 *
 */
public interface OnBackPressListener {

    /**
     *
     * @param dialogPlus
     *            The dialog being closed.
     */
    void onBackPressed(DialogPlus dialogPlus);
}
