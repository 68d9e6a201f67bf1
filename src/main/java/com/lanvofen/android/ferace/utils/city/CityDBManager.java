package com.lanvofen.android.ferace.utils.city;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the city database shipped in assets (CityDBConfig.LATEST_DB_NAME). SQLite can't open an
 * asset in place, so the first use copies it to the app's database folder.
 */
public class CityDBManager {

    private final File mDbFile;

    public CityDBManager(Context context) {
        mDbFile = context.getDatabasePath(CityDBConfig.LATEST_DB_NAME);
        if (!mDbFile.exists()) {
            mDbFile.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(CityDBConfig.LATEST_DB_NAME);
                 OutputStream out = new FileOutputStream(mDbFile)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                mDbFile.delete();
                throw new IllegalStateException("city database asset", e);
            }
        }
    }

    /** Every city ordered by pinyin, so each index letter's cities come together. */
    public List<City> getAllCities() {
        return query(null, null);
    }

    /** Cities whose name or pinyin contains the keyword (SQLite's LIKE ignores the case of letters). */
    public List<City> searchCity(String keyword) {
        String like = "%" + keyword + "%";
        return query(CityDBConfig.COLUMN_C_NAME + " LIKE ? OR " + CityDBConfig.COLUMN_C_PINYIN + " LIKE ?",
                new String[]{like, like});
    }

    private List<City> query(String where, String[] args) {
        List<City> list = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.query(CityDBConfig.TABLE_NAME, new String[]{CityDBConfig.COLUMN_C_CODE,
                        CityDBConfig.COLUMN_C_NAME, CityDBConfig.COLUMN_C_PINYIN, CityDBConfig.COLUMN_C_PROVINCE},
                where, args, null, null, CityDBConfig.COLUMN_C_PINYIN)) {
            while (c.moveToNext()) {
                list.add(new City(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            db.close();
        }
        return list;
    }
}
