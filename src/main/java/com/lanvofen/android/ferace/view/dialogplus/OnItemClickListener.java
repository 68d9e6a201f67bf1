package com.lanvofen.android.ferace.view.dialogplus;

import android.view.View;

/**
 * 定义对话框对{@link ListHolder} item 项的监听触发事件。
 * 
 */
public interface OnItemClickListener {

	/**
	 *
	 * @param dialogPlus
	 *            The dialog on which listView is defined.
	 * @param item
	 *            用户点击的item 项。
	 * @param view
	 *            该item 项的view.
	 * @param position
	 *            Position on which user performed the click.
	 */
	void onItemClick(DialogPlus dialogPlus, Object item, View view, int position);
}
