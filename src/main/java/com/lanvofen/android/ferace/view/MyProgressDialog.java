/*
 * Builds a titleless dialog in code, a progress spinner followed by a message text, and hands it
 * out only through createDialog, which ties it to an activity and a dismiss listener. The message
 * view hides itself when its text is empty, so the spinner can stand alone.
 */
package com.lanvofen.android.ferace.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's "please wait" box: a spinner beside a message, kept up until the work dismisses it.
 */
public class MyProgressDialog extends Dialog {
    private final TextView mMessage;

    private MyProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        mMessage.setPadding(pad, 0, 0, 0);
        layout.addView(mMessage);
        setContentView(layout);
        // Taps outside the box don't close it; the back key still cancels it, since cancelable is
        // left at its default.
        setCanceledOnTouchOutside(false);
    }

    public static MyProgressDialog createDialog(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        MyProgressDialog dialog = new MyProgressDialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(onDismissListener);
        return dialog;
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        // Null or empty text takes the view out of the layout (GONE), so no gap is left beside the
        // spinner.
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
