/*
 * Keeps a single, lazily created instance whose one TrackBean list is replaced by setData and
 * exposed by getData, so code that stores tracks and code that reads them share it through
 * getInstance.
 */
package com.lanvofen.android.ferace.utils;

import com.lanvofen.android.ferace.entity.TrackBean;

import java.util.ArrayList;
import java.util.List;

public class TrackDataHolder {

    static TrackDataHolder holder;
    List<TrackBean> mList;

    private TrackDataHolder() {

        mList = new ArrayList<>();
    }

    public static TrackDataHolder getInstance() {

        if (holder == null) {
            holder = new TrackDataHolder();
        }

        return holder;
    }

    public void setData(List<TrackBean> list) {

        mList.clear();

        if (list != null && !list.isEmpty()) {
            mList.addAll(list);
        }
    }

    public boolean hasData() {
        return !mList.isEmpty();
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public List<TrackBean> getData() {
        return mList;
    }
}
