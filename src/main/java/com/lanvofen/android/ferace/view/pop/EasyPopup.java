/*
 * Wraps a PopupWindow around an inflated layout and places it beside an anchor view. The setters
 * only record options and return the same object for chaining. setContentView must come before
 * createPopup, and createPopup before showAtAnchorView, which uses the built window. With dim on,
 * showing adds a black drawable to the activity's root overlay, and the dismiss listener set in
 * createPopup removes it before calling the caller's listener.
 */
package com.lanvofen.android.ferace.view.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.PopupWindow;

/**
 * Popup built in steps: new EasyPopup(context).setContentView(layout)...createPopup(), then shown
 * against an anchor view. With background dim on, the screen behind it is darkened by the dim
 * value (0 to 1) while it shows.
 */
public class EasyPopup {
    /** Vertical places against the anchor for showAtAnchorView. */
    public static final int CENTER = 0;
    /**
     * Vertical and horizontal values overlap (ABOVE and LEFT are both 1), but each is read only by
     * its own switch in showAtAnchorView. Any other value there means centre.
     */
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;
    /** Horizontal places against the anchor (CENTER as above). */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

    private final Context mContext;
    private View mContentView;
    private PopupWindow mPopup;
    /**
     * Read only in createPopup, so changing these after it leaves the built popup as it was.
     */
    private boolean mFocusAndOutside = true;
    private boolean mFocusable = true;
    private boolean mDim;
    /**
     * Share of black laid over the screen: 0.7 gives an overlay alpha of (int)(255 * 0.7) = 178.
     */
    private float mDimValue = 0.7f;
    private ColorDrawable mDimDrawable;
    /**
     * Set only while a dim overlay is added, so onDismiss knows whether there is a drawable to
     * remove.
     */
    private ViewGroup mDimRoot;
    private PopupWindow.OnDismissListener mOnDismissListener;

    public EasyPopup(Context context) {
        mContext = context;
    }

    public EasyPopup setContentView(int layoutId) {
        // Inflated without a parent, so the root's own layout params are not applied; the popup's
        // size comes from WRAP_CONTENT in createPopup.
        mContentView = LayoutInflater.from(mContext).inflate(layoutId, null);
        return this;
    }

    /** Whether a touch outside the popup closes it. */
    public EasyPopup setFocusAndOutsideEnable(boolean enable) {
        mFocusAndOutside = enable;
        return this;
    }

    public EasyPopup setFocusable(boolean focusable) {
        mFocusable = focusable;
        return this;
    }

    public EasyPopup setBackgroundDimEnable(boolean dim) {
        mDim = dim;
        return this;
    }

    public EasyPopup setDimValue(float dimValue) {
        mDimValue = dimValue;
        return this;
    }

    public EasyPopup createPopup() {
        mPopup = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setFocusable(mFocusable);
        mPopup.setOutsideTouchable(mFocusAndOutside);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (!mFocusAndOutside) {
            // A focusable popup takes the touches around it and would close on them; they are
            // swallowed instead, so only the popup's own buttons close it.
            mPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Returning true consumes the event so the window does not act on it. A down
                    // at x = -5, or at y equal to the content height, counts as outside.
                    return e.getAction() == MotionEvent.ACTION_OUTSIDE || (e.getAction() == MotionEvent.ACTION_DOWN
                            && (e.getX() < 0 || e.getY() < 0 || e.getX() >= v.getWidth() || e.getY() >= v.getHeight()));
                }
            });
        }
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // After a show without dim there is nothing in the overlay, so it is left alone;
                // the caller's listener runs once the overlay is gone.
                if (mDimRoot != null) {
                    mDimRoot.getOverlay().remove(mDimDrawable);
                    mDimRoot = null;
                }
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        });
        return this;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /** Shows the popup at the given vertical and horizontal place against anchor. */
    public void showAtAnchorView(View anchor, int vertGravity, int horizGravity) {
        // Measured with no limits so the content's own size is known before the popup is placed.
        mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = mContentView.getMeasuredWidth();
        int h = mContentView.getMeasuredHeight();
        // Offsets from the anchor's bottom-left corner, where showAsDropDown puts the popup.
        int y;
        // Example with anchor height 40 and popup height 100: ABOVE gives -140, so the popup's
        // bottom meets the anchor's top; the default gives -70, which lines up both centres.
        switch (vertGravity) {
            case ABOVE: y = -anchor.getHeight() - h; break;
            case BELOW: y = 0; break;
            case ALIGN_TOP: y = -anchor.getHeight(); break;
            case ALIGN_BOTTOM: y = -h; break;
            default: y = -(anchor.getHeight() + h) / 2; break;
        }
        int x;
        // With anchor width 200 and popup width 80, the default gives 60 and ALIGN_RIGHT gives
        // 120, lining up the right edges.
        switch (horizGravity) {
            case LEFT: x = -w; break;
            case RIGHT: x = anchor.getWidth(); break;
            case ALIGN_LEFT: x = 0; break;
            case ALIGN_RIGHT: x = anchor.getWidth() - w; break;
            default: x = (anchor.getWidth() - w) / 2; break;
        }
        // Dimming needs an Activity's window; with any other context the popup shows undimmed.
        if (mDim && mContext instanceof Activity) {
            mDimRoot = (ViewGroup) ((Activity) mContext).getWindow().getDecorView().getRootView();
            mDimDrawable = new ColorDrawable(Color.BLACK);
            mDimDrawable.setBounds(0, 0, mDimRoot.getWidth(), mDimRoot.getHeight());
            mDimDrawable.setAlpha((int) (255 * mDimValue));
            ViewGroupOverlay overlay = mDimRoot.getOverlay();
            overlay.add(mDimDrawable);
        }
        mPopup.showAsDropDown(anchor, x, y, Gravity.NO_GRAVITY);
    }

    public void dismiss() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }
}
