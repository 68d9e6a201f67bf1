package com.lanvofen.android.ferace.view.dialogplus;

/**
 * 定义对话框关闭时的监听触发事件。
 *
 */
public interface OnDismissListener {

	/**
	 *
	 * @param dialogPlus
	 *            The dialog being dismissed.
	 */
	void onDismiss(DialogPlus dialogPlus);
}
