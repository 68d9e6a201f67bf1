package com.lanvofen.android.ferace.view.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Date choice box: a DatePicker under a title, with OK and cancel. OK hands the picked year,
 * month (1 to 12) and day, as the picker's strings, to onChoiceDuration.
 */
public abstract class ChoiceDateDailog {
    /** The picker, there from construction, so callers can preset its date. */
    public DatePicker datePicker;
    private final AlertDialog mDialog;

    public ChoiceDateDailog(Context context, int titleId) {
        datePicker = new DatePicker(context);
        mDialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChoiceDuration(datePicker.getYearString(), datePicker.getMonthString(), datePicker.getDayString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void showDialog() {
        mDialog.show();
    }

    protected abstract void onChoiceDuration(String year, String month, String day);
}
