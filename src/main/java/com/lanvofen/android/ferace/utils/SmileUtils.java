/*
 * Maps 35 bracketed text keys to drawable names, and getSmiledText covers each occurrence of every
 * key in a message with an ImageSpan of the matching picture. The static block builds each
 * drawable name from the key's position in KEYS. Messages keep their plain text, and only the
 * display swaps in pictures.
 */
package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat smileys: each is sent as its text key and drawn from the drawable of the same field name
 * (ee_1 ... ee_35). ChatActivity reads the fields by reflection, so they stay public.
 */
public class SmileUtils {

    public static final String ee_1 = "[smile]";
    public static final String ee_2 = "[grin]";
    public static final String ee_3 = "[laugh]";
    public static final String ee_4 = "[wink]";
    public static final String ee_5 = "[blush]";
    public static final String ee_6 = "[love]";
    public static final String ee_7 = "[kiss]";
    public static final String ee_8 = "[tongue]";
    public static final String ee_9 = "[cool]";
    public static final String ee_10 = "[shy]";
    public static final String ee_11 = "[sad]";
    public static final String ee_12 = "[cry]";
    public static final String ee_13 = "[angry]";
    public static final String ee_14 = "[surprised]";
    public static final String ee_15 = "[sleepy]";
    public static final String ee_16 = "[sick]";
    public static final String ee_17 = "[confused]";
    public static final String ee_18 = "[silent]";
    public static final String ee_19 = "[sweat]";
    public static final String ee_20 = "[scared]";
    public static final String ee_21 = "[think]";
    public static final String ee_22 = "[bye]";
    public static final String ee_23 = "[yes]";
    public static final String ee_24 = "[no]";
    public static final String ee_25 = "[ok]";
    public static final String ee_26 = "[clap]";
    public static final String ee_27 = "[strong]";
    public static final String ee_28 = "[heart]";
    public static final String ee_29 = "[broken]";
    public static final String ee_30 = "[rose]";
    public static final String ee_31 = "[sun]";
    public static final String ee_32 = "[moon]";
    public static final String ee_33 = "[coffee]";
    public static final String ee_34 = "[gift]";
    public static final String ee_35 = "[run]";

    /**
     * Order matters here, because position i becomes the drawable name ee_(i+1). For example,
     * KEYS[0] "[smile]" maps to "ee_1". Moving an entry would pair its key with another picture.
     */
    private static final String[] KEYS = {ee_1, ee_2, ee_3, ee_4, ee_5, ee_6, ee_7, ee_8, ee_9, ee_10,
            ee_11, ee_12, ee_13, ee_14, ee_15, ee_16, ee_17, ee_18, ee_19, ee_20, ee_21, ee_22, ee_23,
            ee_24, ee_25, ee_26, ee_27, ee_28, ee_29, ee_30, ee_31, ee_32, ee_33, ee_34, ee_35};

    /** Key to drawable name. */
    private static final Map<String, String> sEmoticons = new HashMap<>();

    static {
        for (int i = 0; i < KEYS.length; i++) {
            sEmoticons.put(KEYS[i], "ee_" + (i + 1));
        }
    }

    /**
     * Only an exact key matches: "[smile]" gives true, while "[smile" or " [smile]" gives false.
     */
    public static boolean containsKey(String key) {
        return sEmoticons.containsKey(key);
    }

    /** The text with every smiley key drawn as its picture, sized to the text. */
    public static Spannable getSmiledText(Context context, String text) {
        // A null text gives an empty Spannable rather than failing.
        Spannable spannable = new SpannableString(text == null ? "" : text);
        // Every picture is drawn 20 dp square, converted to pixels once for the whole text.
        int size = DensityUtil.dip2px(context, 20);
        for (Map.Entry<String, String> entry : sEmoticons.entrySet()) {
            // The drawable is looked up by name at run time, so each ee_n must exist as a
            // drawable. getIdentifier returns 0 for a missing name, and getDrawable then throws at
            // the first occurrence.
            int resId = context.getResources().getIdentifier(entry.getValue(), "drawable", context.getPackageName());
            String key = entry.getKey();
            // Each search resumes just past the previous match, so every repeat of a key gets its
            // own span and spans never overlap. In "[ok][ok]" the spans cover 0 to 4 and 4 to 8.
            for (int at = spannable.toString().indexOf(key); at >= 0; at = spannable.toString().indexOf(key, at + key.length())) {
                // The drawable is fetched for each occurrence, so every ImageSpan gets its own
                // Drawable object with its own bounds.
                Drawable drawable = context.getResources().getDrawable(resId, null);
                drawable.setBounds(0, 0, size, size);
                // Exclusive span edges mean that text inserted right before or after a smiley is
                // not pulled into its span.
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), at, at + key.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
