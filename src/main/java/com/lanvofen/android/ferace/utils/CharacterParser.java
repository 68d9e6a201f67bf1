/*
 * Maps a string to one uppercase index letter from its first character: Hanzi give the initial of
 * their pinyin, Latin letters are uppercased, and anything else gives "#".
 */
package com.lanvofen.android.ferace.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

public class CharacterParser {
    public static String convert(String strContent) {
        if(!TextUtils.isEmpty(strContent)){
            char fw =strContent.charAt(0);
            // This range is the CJK Unified Ideographs block; for example "中国" yields "Z".
            if (fw >= 0x4E00 && fw <= 0x9FA5) {
                try {
                    HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
                    outputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
                    String[] array = PinyinHelper.toHanyuPinyinStringArray(fw, outputFormat);
                    // A character with several readings uses only the first; a null array throws
                    // and ends at "#".
                    String str = String.valueOf(array[0].charAt(0));
                    return str;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                String s = String.valueOf(fw);
                if(s.matches("[A-Z]") || s.matches("[a-z]")){
                    return  s.toUpperCase();
                }
            }
        }
        return "#";
    }

}
