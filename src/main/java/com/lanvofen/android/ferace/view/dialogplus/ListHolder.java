/*
 * Holds list settings until DialogPlus asks for the view, then builds a new ListView in getView
 * with the stored background, header, footer, adapter and key listener, and registers itself for
 * item clicks. setAdapter, setOnKeyListener and setBackgroundResource also apply to a list already
 * built; header and footer only take effect if set before getView. Each click becomes an
 * OnHolderListener call with the item at the tapped position.
 */
package com.lanvofen.android.ferace.view.dialogplus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * DialogPlus content that is a list: rows come from the adapter, a tap on a row goes to the
 * OnHolderListener with its item.
 */
public class ListHolder implements HolderAdapter, AdapterView.OnItemClickListener {
    private ListView mListView;
    private BaseAdapter mAdapter;
    private OnHolderListener mListener;
    private View.OnKeyListener mKeyListener;
    private View mHeader;
    private View mFooter;
    private int mBackgroundResource;

    @Override
    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public void setOnItemClickListener(OnHolderListener listener) {
        mListener = listener;
    }

    @Override
    public View getInflatedView() {
        // Null until getView has run.
        return mListView;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent) {
        // Each call makes a new ListView and replaces the one kept before.
        mListView = new ListView(inflater.getContext());
        // 0 means no resource was set, so the list keeps its default background.
        if (mBackgroundResource != 0) {
            mListView.setBackgroundResource(mBackgroundResource);
        }
        // Header and footer go in before the adapter, as old ListViews require.
        if (mHeader != null) {
            mListView.addHeaderView(mHeader);
        }
        if (mFooter != null) {
            mListView.addFooterView(mFooter);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnKeyListener(mKeyListener);
        return mListView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // position counts header rows, and getItemAtPosition reads through the list's own
            // adapter, which allows for them; with a header, the first adapter item is at position
            // 1.
            mListener.onItemClick(parent.getItemAtPosition(position), view, position);
        }
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {
        mKeyListener = listener;
        if (mListView != null) {
            mListView.setOnKeyListener(listener);
        }
    }

    @Override
    public void addHeader(View view) {
        // Only one header is kept: a second call replaces the first, and neither changes a list
        // already built.
        mHeader = view;
    }

    @Override
    public void addFooter(View view) {
        // As with the header, only one footer is kept, and it has to be set before getView.
        mFooter = view;
    }

    @Override
    public void setBackgroundResource(int resid) {
        mBackgroundResource = resid;
        if (mListView != null) {
            mListView.setBackgroundResource(resid);
        }
    }

    @Override
    public View getHeader() {
        return mHeader;
    }

    @Override
    public View getFooter() {
        return mFooter;
    }
}
