package com.lanvofen.android.ferace.view.dialogplus;

import android.view.View;

/**
 * 定义对话框对{@link HolderAdapter} 内容项的监听触发事件。
 * 
 */
public interface OnHolderListener {

	/**
	 *
	 * @param item
	 *            组件点击的item 项。
	 * @param view
	 *            该item 项的view.
	 * @param position
	 *            组件点击的位置。
	 */
	void onItemClick(Object item, View view, int position);
}
