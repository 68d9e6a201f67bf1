/*
 * Holds the names of the city database files and the table and columns used to query it.
 * LATEST_DB_NAME resolves to the second file name.
 */
package com.lanvofen.android.ferace.utils.city;

public class CityDBConfig {

    public static final String DB_NAME_V1 = "china_cities.db";
    public static final String DB_NAME_V2 = "china_cities_v2.db";
    public static final String LATEST_DB_NAME = DB_NAME_V2;
    public static final String TABLE_NAME = "cities";
    public static final String COLUMN_C_CODE = "c_code";
    public static final String COLUMN_C_NAME = "c_name";
    public static final String COLUMN_C_PINYIN = "c_pinyin";
    public static final String COLUMN_C_PROVINCE = "c_province";
}
