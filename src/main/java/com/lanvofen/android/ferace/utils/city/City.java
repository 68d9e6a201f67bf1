package com.lanvofen.android.ferace.utils.city;

/**
 * A row of the city database. The section is the index letter the picker groups by: the first
 * letter of the pinyin, or "#".
 */
public class City {

    private final String mCode;
    private final String mName;
    private final String mPinyin;
    private final String mProvince;
    private boolean mFirstLetter;

    public City(String code, String name, String pinyin, String province) {
        mCode = code;
        mName = name;
        mPinyin = pinyin;
        mProvince = province;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getSection() {
        if (mPinyin == null || mPinyin.isEmpty()) {
            return "#";
        }
        String s = mPinyin.substring(0, 1).toUpperCase();
        return s.matches("[A-Z]") ? s : "#";
    }

    /** Whether this city is the first of its section, so the picker shows the letter above it. */
    public boolean isFirstLetter() {
        return mFirstLetter;
    }

    public void setFirstLetter(boolean firstLetter) {
        mFirstLetter = firstLetter;
    }
}
