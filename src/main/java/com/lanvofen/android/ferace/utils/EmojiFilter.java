package com.lanvofen.android.ferace.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji from typed or pasted text, as the server's profile fields don't store them.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean dropped = false;
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(source, i);
            int len = Character.charCount(cp);
            if (isEmoji(cp)) {
                dropped = true;
            } else {
                kept.append(source, i, i + len);
            }
            i += len;
        }
        // Null keeps the source as it is, spans included.
        return dropped ? kept.toString() : null;
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FFFF) // pictographs, emoticons, transport, flags
                || (cp >= 0xE0000 && cp <= 0xE007F) // tags used in subdivision flags
                || (cp >= 0x2600 && cp <= 0x27BF) // miscellaneous symbols and dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF) // arrows and stars drawn as emoji
                || (cp >= 0xFE00 && cp <= 0xFE0F) // variation selectors
                || cp == 0x200D || cp == 0x20E3; // joiner, keycap
    }
}
