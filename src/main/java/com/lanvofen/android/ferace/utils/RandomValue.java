/*
 * Builds a string of the requested length from the 62 letters and digits in CHARS, drawing each
 * character independently from one shared Random.
 */
package com.lanvofen.android.ferace.utils;

import java.util.Random;

/**
 * Random text for local message ids.
 */
public class RandomValue {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random sRandom = new Random();

    /**
     * A length of 0 gives an empty string, and a negative length makes the StringBuilder
     * constructor throw.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
