package com.lanvofen.android.ferace.view.dialogplus;

/**
 * 定义对话框取消按钮的监听触发事件。
 *
 */
public interface OnCancelListener {

    /**
     *
     * @param dialogPlus
     *            The dialog being cancelled.
     */
    void onCancel(DialogPlus dialogPlus);
}
