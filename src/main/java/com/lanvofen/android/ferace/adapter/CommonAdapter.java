package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvofen.android.ferace.entity.ComparatorBean;

import java.util.List;

/**
 * List adapter for rows of one layout: subclasses only bind an item to its row in
 * {@link #convert}. The caller's list is held, not copied, so its changes show after
 * notifyDataSetChanged. Fields are private so that subclasses written inside a screen keep
 * seeing the screen's own mContext and mList.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mDatas;
    private final int mLayoutId;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        mContext = context;
        mDatas = datas;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mLayoutId);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolder holder, T item);

    /**
     * Position of the first item whose sort letter is section (items sorted by letter, as the
     * member lists are), or -1 when none has it; the row at that position shows the letter header.
     */
    public int getPositionForSection(String section) {
        for (int i = 0; i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof ComparatorBean && section != null
                    && section.equals(((ComparatorBean) item).sortLetters)) {
                return i;
            }
        }
        return -1;
    }
}
