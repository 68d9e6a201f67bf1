/*
 * Builds a full-screen, titleless Dialog whose only view is a FrameLayout overlay, and adds the
 * holder's view to it at the chosen gravity and height. Builder only records settings; create()
 * runs the constructor, which does all the work: it passes the adapter to the holder when that is
 * a HolderAdapter, asks the holder for its view, then sets up the window. show, isShowing and
 * dismiss forward to the inner Dialog.
 */
package com.lanvofen.android.ferace.view.dialogplus;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Sheet laid over the whole screen: the holder's content sits at the builder's gravity on an
 * overlay; a tap on the overlay closes it when cancelable. Made by newDialog(context)...create().
 */
public class DialogPlus {
    private final Dialog mDialog;

    private DialogPlus(Builder builder) {
        Context context = builder.mContext;
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundResource(builder.mOverlayBackgroundResource);
        // The adapter is handed over before getView, so the holder can attach it to the view it
        // builds.
        if (builder.mAdapter != null && builder.mHolder instanceof HolderAdapter) {
            ((HolderAdapter) builder.mHolder).setAdapter(builder.mAdapter);
        }
        // A holder is required: create() with none set fails here with a NullPointerException.
        View content = builder.mHolder.getView(LayoutInflater.from(context), overlay);
        // Not expanded, the content takes the height asked for; expanded, the whole screen.
        int height = builder.mExpanded ? ViewGroup.LayoutParams.MATCH_PARENT : builder.mContentHeight;
        // With the defaults the content is full width, wraps its height and sits at the bottom; a
        // content height is in pixels or a LayoutParams constant.
        overlay.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, builder.mGravity));
        // Taps on the content must not reach the overlay, or any tap would close the sheet.
        content.setClickable(true);

        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(overlay);
        // This also decides whether the back key closes the sheet.
        mDialog.setCancelable(builder.mCancelable);
        Window window = mDialog.getWindow();
        if (window != null) {
            // A transparent, match-parent window lets the overlay fill the screen and be the only
            // background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (builder.mCancelable) {
            // Only cancelable sheets close on an overlay tap; otherwise such taps do nothing.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    /** Settings of a DialogPlus; each setter returns the builder. */
    public static class Builder {
        private final Context mContext;
        private Holder mHolder;
        private BaseAdapter mAdapter;
        /**
         * Defaults: cancelable, not expanded, bottom gravity, wrap-content height and a
         * transparent overlay.
         */
        private boolean mCancelable = true;
        private boolean mExpanded;
        private int mGravity = Gravity.BOTTOM;
        private int mContentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mOverlayBackgroundResource = android.R.color.transparent;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setContentHolder(Holder holder) {
            mHolder = holder;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** An android.view.Gravity value, e.g. Gravity.BOTTOM. */
        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            mAdapter = adapter;
            return this;
        }

        /**
         * When expanded, any setContentHeight value is ignored.
         */
        public Builder setExpanded(boolean expanded) {
            mExpanded = expanded;
            return this;
        }

        public Builder setContentHeight(int height) {
            mContentHeight = height;
            return this;
        }

        public Builder setOverlayBackgroundResource(int resource) {
            mOverlayBackgroundResource = resource;
            return this;
        }

        public DialogPlus create() {
            return new DialogPlus(this);
        }
    }
}
