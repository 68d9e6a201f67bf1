/*
 * Inflates a row layout once, stores itself in that row's tag, and caches views found by id in a
 * SparseArray keyed by the id. get returns the holder found in a recycled row's tag and inflates a
 * new row otherwise. Every typed getter and setter goes through getView, so a view that has been
 * found once is afterwards served from the cache.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row holder of {@link CommonAdapter}: it is kept in the row's tag, and remembers every view it
 * has looked up once, so binding a recycled row does no findViewById.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Inflating with attachToRoot false gives the row the parent's layout params without
        // adding it to the parent; the adapter view adds the returned row itself.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is how get recognises a recycled row as one of these holders.
        mConvertView.setTag(this);
    }

    /**
     * The holder of a recycled row, or a new row inflated from layoutId.
     */
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        // A recycled view whose tag is not a ViewHolder is not reused, and a fresh row is inflated
        // in its place.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(context, parent, layoutId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // An id that is absent from the layout is stored as null, so it is searched for again on
        // every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public TextView getTextView(int viewId) {
        return getView(viewId);
    }

    public ImageView getImageView(int viewId) {
        return getView(viewId);
    }

    public Button getButton(int viewId) {
        return getView(viewId);
    }

    public LinearLayout getLinearLayout(int viewId) {
        return getView(viewId);
    }

    public void setTextView(int viewId, String text) {
        getTextView(viewId).setText(text);
    }

    public void setTextView(int viewId, int resId) {
        getTextView(viewId).setText(resId);
    }

    public void setButton(int viewId, String text) {
        getButton(viewId).setText(text);
    }

    public void setImageView(int viewId, int resId) {
        getImageView(viewId).setImageResource(resId);
    }

    public void setImageView(int viewId, Drawable drawable) {
        getImageView(viewId).setImageDrawable(drawable);
    }

    public void setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }
}
