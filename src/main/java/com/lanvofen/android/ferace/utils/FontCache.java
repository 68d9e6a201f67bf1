package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts shipped in assets, loaded once each: every load from assets makes a new Typeface.
 */
public class FontCache {

    private static final Map<String, Typeface> sCache = new HashMap<>();

    /** The font at that path under assets, or null (the default font) when it can't be loaded. */
    public static synchronized Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = sCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                sCache.put(fontName, typeface);
            } catch (RuntimeException e) {
                Log.w("FontCache", "no font " + fontName, e);
            }
        }
        return typeface;
    }
}
