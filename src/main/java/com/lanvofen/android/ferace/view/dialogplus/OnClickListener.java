package com.lanvofen.android.ferace.view.dialogplus;

import android.view.View;

/**
 * 定义对话框单击按钮的监听触发事件。
 * 
 */
public interface OnClickListener {

	/**
	 *
	 * @param dialogPlus
	 *            The dialog being clicked.
	 * @param view
	 *            The view being clicked.
	 */
	void onClick(DialogPlus dialogPlus, View view);
}
