/*
 * Folder of picker images identified by path alone. equals and hashCode both use only path, so two
 * folders with the same path collapse into one entry in a hash set, whatever their images.
 */
package com.lanvofen.android.ferace.entity;

import android.text.TextUtils;

import java.util.List;

public class PhotoPickerFolder{
    public String name;
    public String path;
    public PhotoPickerImage cover;
    public List<PhotoPickerImage> images;

    @Override
    public boolean equals(Object o) {
        try {
            // An argument of another type throws ClassCastException, which is logged before
            // falling back to identity equality.
            PhotoPickerFolder other = (PhotoPickerFolder) o;
            return TextUtils.equals(other.path, path);
        }catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
