/*
 * Collects the picker's options as extras on one Intent and then sends that Intent to
 * PhotoPickActivity for a result. Each chained setter writes a single extra and returns the same
 * builder, so a later call replaces an earlier one with the same key. For example, multi() after
 * single() leaves the multi mode. Options that are never called are simply absent from the Intent.
 */
package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.content.Intent;

import com.lanvofen.android.ferace.activity.PhotoPickActivity;

import java.util.ArrayList;

/**
 * Starts the picture picker for a result: PhotoPicker.create().showCamera(..).single() or
 * .count(n).multi().origin(picked).start(activity, requestCode). The chosen paths come back as
 * the string list extra PhotoPickActivity.EXTRA_RESULT ("select_result").
 */
public class PhotoPicker {

    /**
     * This is the only state the builder keeps. start() sets its target class last and sends this
     * same object, so every option must be set before start().
     */
    private final Intent mIntent = new Intent();

    public static PhotoPicker create() {
        return new PhotoPicker();
    }

    public PhotoPicker showCamera(boolean show) {
        mIntent.putExtra(PhotoPickActivity.EXTRA_SHOW_CAMERA, show);
        return this;
    }

    public PhotoPicker count(int count) {
        mIntent.putExtra(PhotoPickActivity.EXTRA_SELECT_COUNT, count);
        return this;
    }

    /**
     * single() and multi() write the same EXTRA_SELECT_MODE key, so whichever is called last wins.
     */
    public PhotoPicker single() {
        mIntent.putExtra(PhotoPickActivity.EXTRA_SELECT_MODE, PhotoPickActivity.MODE_SINGLE);
        return this;
    }

    public PhotoPicker multi() {
        mIntent.putExtra(PhotoPickActivity.EXTRA_SELECT_MODE, PhotoPickActivity.MODE_MULTI);
        return this;
    }

    /** Paths already picked, shown as selected. */
    public PhotoPicker origin(ArrayList<String> images) {
        mIntent.putStringArrayListExtra(PhotoPickActivity.EXTRA_DEFAULT_SELECTED_LIST, images);
        return this;
    }

    /**
     * The result arrives in the activity's onActivityResult under the requestCode given here.
     */
    public void start(Activity activity, int requestCode) {
        mIntent.setClass(activity, PhotoPickActivity.class);
        activity.startActivityForResult(mIntent, requestCode);
    }
}
