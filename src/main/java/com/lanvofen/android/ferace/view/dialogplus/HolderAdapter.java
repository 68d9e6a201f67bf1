package com.lanvofen.android.ferace.view.dialogplus;

import android.widget.BaseAdapter;

/**
 * 用于ListView等可扩展的容纳实体类型的接口定义。
 * 
 */
public interface HolderAdapter extends Holder {

    /**
     * 
     * @param adapter
     *            Adapter for the dialog ListView.
     */
    void setAdapter(BaseAdapter adapter);

    /**
     * @param listener
     *            The OnHolderListener to assign to this instance.
     */
    void setOnItemClickListener(OnHolderListener listener);
}
