/*
 * Static helpers that build and show the app's dialogs for an Activity. A single progress dialog
 * is kept in a static field and reused while the same activity owns it. closeProgress dismisses it
 * and clears the field, so the next show creates a fresh one. The message, single-button, wheel
 * and text-input dialogs each inflate a layout and wire its buttons to a listener; none can be
 * cancelled, so a button or code must close them. With a listener, closing is left to the
 * listener; with none, a button just dismisses, and nothing is shown for a finishing activity.
 */
package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.view.MyProgressDialog;
import com.lanvofen.android.ferace.view.WheelView;

import java.util.List;

public class DialogUtil {

    /**
     * The one progress dialog for the whole process. It keeps a reference to the activity it was
     * created for until closeProgress runs. There is no locking, so calls belong on the main
     * thread as Android UI work requires.
     */
    private static MyProgressDialog mProgress;


    /**
     * The shorter overloads below all end in the full showProgress with cancelable set to true;
     * the ones taking a resource id look the text up with getString first.
     */
    public static void showProgress(Activity context,
                                    int id,
                                    DialogInterface.OnDismissListener dismissListener) {
        showProgress(context, context.getString(id), true, null, dismissListener);
    }

    public static void showProgress(Activity context,
                                    int id) {
        showProgress(context, context.getString(id), true, null, null);
    }

    public static void showProgress(Activity context,
                                    CharSequence message) {
        showProgress(context, message, true, null, null);
    }

    public static void showProgress(Activity context,
                                    CharSequence message, DialogInterface.OnDismissListener onDismissListener) {
        showProgress(context, message, true, null, onDismissListener);
    }

    public static void showProgress(Activity context,
                                    CharSequence message, DialogInterface.OnCancelListener cancelListener,
                                    DialogInterface.OnDismissListener onDismissListener) {
        showProgress(context, message, true, cancelListener, onDismissListener);
    }

    public static void showProgress(Activity context,
                                    CharSequence message,
                                    boolean cancelable,
                                    DialogInterface.OnCancelListener cancelListener,
                                    DialogInterface.OnDismissListener onDismissListener) {
        // A finishing activity must not get a new window, so this closes any existing progress
        // dialog instead of showing one.
        if (context.isFinishing()) {
            closeProgress();
        } else {
            // The dismiss listener applies only when the dialog is created. While one exists for
            // this activity, a later call's listener is ignored, but the message, cancelable flag
            // and cancel listener are updated on every call.
            if (mProgress == null || mProgress.getOwnerActivity() != context) {
                mProgress = MyProgressDialog.createDialog(context, onDismissListener);
            }
            mProgress.setMessage(message);
            mProgress.setCancelable(cancelable);
            mProgress.setOnCancelListener(cancelListener);
            // Calling show on a dialog that is already showing only keeps it on screen, so
            // repeated calls update one dialog instead of stacking new ones.
            mProgress.show();
        }
    }

    /**
     * With no dialog open, the null check makes this a no-op.
     */
    public static void closeProgress() {
        try {
            if (mProgress != null) {
                // If dismiss throws, the exception is printed and swallowed and the next line is
                // skipped. The field then keeps the old dialog, which showProgress reuses for the
                // same activity.
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button message with centered text; the null okString leaves the confirm button with the
     * label from the layout.
     */
    public static void showMsgDialog(final Activity context, int msg, DialogClickListener listener) {
        showMsgDialog(context, context.getString(msg), null, false, Gravity.CENTER, listener);
    }


    public static void showMsgDialog(final Activity context, int msg, int okString, DialogClickListener listener) {
        showMsgDialog(context, context.getString(msg), context.getString(okString), false, Gravity.CENTER, listener);
    }

    public static void showMsgDialog(final Activity context, String msg, DialogClickListener listener) {
        showMsgDialog(context, msg, null, false, Gravity.CENTER, listener);
    }




    /**
     * The same message dialog with the cancel button and its divider hidden, and the text gravity
     * chosen by the caller.
     */
    public static void showMsgDialogNoCancelButton(final Activity context, int msg, int gravity, DialogClickListener listener) {
        showMsgDialog(context, context.getString(msg), null, true, gravity, listener);
    }

    public static void showMsgDialog(final Activity context, String msg, String okString, boolean onlyOkButton, int gravity, final DialogClickListener listener) {
        // When the activity is finishing, nothing is built or shown and the listener is never
        // called.
        if (!context.isFinishing()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
            tvMsg.setGravity(gravity);
            tvMsg.setText(msg);
            Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
            Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
            if (onlyOkButton) {
                btnCancel.setVisibility(View.GONE);
                //底部按钮的中间那根线，当只有一个确定按钮时不显示
                View vv = view.findViewById(R.id.dialog_bottom_center_line);
                vv.setVisibility(View.GONE);
            }
            // A null or empty okString keeps the layout's own button text.
            if (!TextUtils.isEmpty(okString))
                btnConfirm.setText(okString);
            // The key listener consumes the first Back press (repeat count 0) and passes repeats
            // on. setCancelable(false) stops Back and outside touches from cancelling, so the
            // dialog closes only through the buttons or code.
            final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).setCancelable(false).create();
            // With a listener, the dialog stays open after the click: the listener receives it and
            // must dismiss it itself. Without one, the click just dismisses.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPositiveClick(builder);
                    else
                        builder.dismiss();
                }
            });

            // Cancel follows the same rule, routed to onNegativeClick.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNegativeClick(builder);
                    else
                        builder.dismiss();
                }
            });

            builder.show();
        }
    }

    public static void showSingleMsgDialog(final Activity context, String msg, DialogClickListener listener) {
        showSingleMsgDialog(context, msg, null, listener);
    }

    /**
     * Both resource ids are resolved with getString, so the button label here always replaces the
     * layout default; use the String overload with null to keep it.
     */
    public static void showSingleMsgDialog(final Activity context, int msg, int okString, DialogClickListener listener) {
        showSingleMsgDialog(context, context.getString(msg), context.getString(okString), listener);
    }

    /**
     * One-button variant on its own layout. Only onPositiveClick can be reached from here, so a
     * listener's other methods are never called.
     */
    public static void showSingleMsgDialog(final Activity context, String msg, String okString, final DialogClickListener listener) {
        if (!context.isFinishing()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_single_message, null);
            TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
            tvMsg.setText(msg);
            Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);

            if (!TextUtils.isEmpty(okString))
                btnConfirm.setText(okString);
            final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).setCancelable(false).create();
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPositiveClick(builder);
                    else
                        builder.dismiss();
                }
            });
            builder.show();
        }
    }


    /**
     * Shows a title and a WheelView of the given strings with confirm and cancel buttons;
     * non-cancelable in the same way as the message dialogs.
     */
    public static void showDialogWheelView(final Activity context, String titletext, List<String> list, int select, final DialogClickSelectListener listener) {
        if (!context.isFinishing()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_step, null);
            TextView title = (TextView) view.findViewById(R.id.dialog_title);
            title.setText(titletext);
            final WheelView wheelView = (WheelView) view.findViewById(R.id.wheelview);
            Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
            Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
            wheelView.setOffset(1);
            wheelView.setItems(list);
            // A select of -1 means no preset choice and falls back to index 4. For example, select
            // 2 picks the third item, while -1 with a 10-item list picks the fifth. This method
            // checks neither index against the list size, so with -1 the list should hold at least
            // five items.
            if (-1 != select) {
                wheelView.setSeletion(select);
            } else {
                wheelView.setSeletion(4);
            }
            final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).setCancelable(false).create();
            // onPositiveClick gets the wheel itself rather than a chosen value, so the listener
            // reads the selection from it.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPositiveClick(builder, wheelView);
                    else
                        builder.dismiss();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNegativeClick(builder);
                    else
                        builder.dismiss();
                }
            });

            builder.show();
        }
    }



    /**
     * Reuses the message layout as a text-input prompt: the message view is hidden, the edit field
     * is shown, and msg becomes its hint rather than its text.
     */
    public static void showMsgDialogEd(final Activity context, String msg, final DialogClickListener listener) {
        if (!context.isFinishing()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
            tvMsg.setVisibility(View.GONE);
            final EditText editText = (EditText) view.findViewById(R.id.dialog_msg_ed);
            editText.setVisibility(View.VISIBLE);
            editText.setHint(msg);
            Button btnConfirm = (Button) view.findViewById(R.id.dialog_ok_btn);
            Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel_btn);
            final AlertDialog builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).setCancelable(false).create();
            // The current text, possibly empty, is read at click time and passed to
            // onPositiveClickEd; nothing is trimmed or validated here.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onPositiveClickEd(builder, editText.getText().toString());
                    else
                        builder.dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNegativeClick(builder);
                    else
                        builder.dismiss();
                }
            });

            builder.show();
        }

    }

    /**
     * 弹出框回调
     */

    public interface DialogClickListener {
        /**
         * Called on confirm by the message and single-message dialogs; the dialog is left open for
         * the listener to close.
         */
        void onPositiveClick(Dialog dialog);

        /**
         * Called instead of onPositiveClick only by showMsgDialogEd's confirm button, carrying the
         * entered text.
         */
        void onPositiveClickEd(Dialog dialog, String s);

        /**
         * Called on cancel by the two-button dialogs; the single-button dialog never calls it.
         */
        void onNegativeClick(Dialog dialog);
    }


    /**
     * Callback for showDialogWheelView. Confirm receives the wheel so the selection can be read
     * from it; cancel receives only the dialog.
     */
    public interface DialogClickSelectListener {
        void onPositiveClick(Dialog dialog, WheelView wheelView);
        void onNegativeClick(Dialog dialog);
    }

    public interface DialogWheelClickSelectListener {
        void onClick(Dialog dialog, WheelView wheelView,int cu);
    }


}
