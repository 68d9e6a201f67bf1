/*
 * Serializable picker image identified by path alone. equals and hashCode both use only path, so
 * two images with the same path but a different name or time count as equal.
 */
package com.lanvofen.android.ferace.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class PhotoPickerImage implements Serializable {
    private static final long serialVersionUID = 1L;
    public long time;
    public String name;
    public String path;

    /**
     * Arguments come in the order path, name, time.
     */
    public PhotoPickerImage(String path,String name,long time) {

        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        try {
            // An argument of another type throws ClassCastException, which is logged before
            // falling back to identity equality.
            PhotoPickerImage other = (PhotoPickerImage) o;
            return TextUtils.equals(path, other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, which matches TextUtils.equals treating two null paths as
        // equal.
        return path == null ? 0 : path.hashCode();
    }
}
