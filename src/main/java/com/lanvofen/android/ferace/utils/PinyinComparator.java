package com.lanvofen.android.ferace.utils;

import com.lanvofen.android.ferace.entity.ComparatorBean;

import java.util.Comparator;

/**
 * Orders friends and contacts by the index letter CharacterParser (pinyin4j) gave them, with the
 * "#" group (names that start with no letter) last.
 */
public class PinyinComparator implements Comparator<ComparatorBean> {

    @Override
    public int compare(ComparatorBean o1, ComparatorBean o2) {
        String a = o1.sortLetters == null ? "#" : o1.sortLetters;
        String b = o2.sortLetters == null ? "#" : o2.sortLetters;
        if (a.equals(b)) {
            return 0;
        }
        if (a.equals("#")) {
            return 1;
        }
        if (b.equals("#")) {
            return -1;
        }
        return a.compareTo(b);
    }
}
