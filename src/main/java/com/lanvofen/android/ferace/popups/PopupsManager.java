package com.lanvofen.android.ferace.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.hoinnet.android.cmcc.wear.R;

/**
 * Shows app-wide prompts over whichever screen is in front. One at a time: a new prompt replaces
 * one still open, so repeated pushes don't stack dialogs.
 */
public class PopupsManager {

    private static final PopupsManager sInstance = new PopupsManager();

    private Dialog mDialog;

    public static PopupsManager getInstance() {
        return sInstance;
    }

    /** content is the server's text; without one the type's own message is shown. */
    public void show(Activity activity, PopupsType type, String content, final PopupViewEventLinstener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Only OFFLINE exists: it must be answered, as the session is over either way.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.popup_offline_title)
                .setMessage(TextUtils.isEmpty(content) ? activity.getString(R.string.popup_offline_message) : content)
                .setCancelable(false)
                .setPositiveButton(R.string.popup_offline_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmClick();
                    }
                })
                .setNegativeButton(R.string.popup_offline_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelClick();
                    }
                })
                .show();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Lets go of the screen the prompt was shown over.
                if (mDialog == dialog) {
                    mDialog = null;
                }
            }
        });
    }
}
