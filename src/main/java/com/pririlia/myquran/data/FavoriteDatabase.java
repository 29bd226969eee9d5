/*
 * Stores favorite ayahs in a favorites table of title, surah and ayah, created when the database
 * is first opened. Surah ids come in zero-based and are written and matched one-based by
 * addFavorite, deleteFavorite and getFavoriteIndexes, while checkFavorite puts surahId into its
 * query unchanged.
 */
package com.pririlia.myquran.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririlia.myquran.model.Ayah;
import com.pririlia.myquran.model.Surah;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDatabase extends SQLiteOpenHelper {

    public FavoriteDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static String DB_NAME = "favorites";
    private static int DB_VERSION = 9;

    private static String TABLE_FAV = "favorites";
    private static String KEY_ID = "id";
    private static String TITLE = "title";
    private static String SURAH_ID = "surah_id";
    private static String AYAH_ID = "ayah_id";


    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE " + TABLE_FAV + " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                TITLE + " TEXT, " +
                SURAH_ID + " INTEGER, " +
                AYAH_ID + " INTEGER )";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Groups rows by surah_id, so each Surah carries the stored one-based id, a title taken from
     * one of that group's rows and the group's row count as its ayah count; two favorites in surah
     * 2 give one Surah with id 2 and count 2.
     */
    public List<Surah> getFavoriteList() {
        List<Surah> surahList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAV, new String[]{SURAH_ID, TITLE, "count(" + SURAH_ID + ")"}, null, null, SURAH_ID, null, null);
        if (cursor.moveToFirst()) {
            do {
                Surah surah = new Surah();
                surah.setSurahId(cursor.getInt(0));
                surah.setTitle(cursor.getString(1));
                surah.setAyahCount(cursor.getInt(2));
                surahList.add(surah);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return surahList;
    }

    public void addFavorite(String title, int surahId, int ayahId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TITLE, title);
        contentValues.put(SURAH_ID, surahId + 1);
        contentValues.put(AYAH_ID, ayahId);
        db.insert(TABLE_FAV, null, contentValues);
        db.close();
    }

    /**
     * Marks the ayahs in list that are favorites of the zero-based surahId; rows come sorted by
     * ayah_id, so both modes walk them in ascending order.
     */
    public void getFavoriteIndexes(List<Ayah> list, int surahId, int mode) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAV, new String[]{AYAH_ID}, SURAH_ID + " = ?",
                new String[]{String.valueOf(surahId + 1)}, null, null, AYAH_ID, null);
        if (cursor.moveToFirst()) {
            // режим 0: позиция в списке равна номеру аята минус один
            if (mode == 0) {
                do {
                    // With mode 0, favorite ayah 7 sets the flag at list index 6, so the list must
                    // hold the surah's ayahs starting from the first one.
                    int index = cursor.getInt(0) - 1;
                    list.get(index).setFavorite(true);
                } while (cursor.moveToNext());
            // иначе номера аятов в списке сверяются с избранными по порядку
            } else {
                for (int i = 0; i < list.size(); i++) {
                    int listId = list.get(i).getId();
                    // Merge step: the cursor advances only on a match, so the list's ids must also
                    // be ascending; list ids 3, 4, 5 with favorites 4 and 5 flag indexes 1 and 2,
                    // and the loop stops once the favorites run out.
                    if (listId == cursor.getInt(0)) {
                        list.get(i).setFavorite(true);
                        if (!cursor.moveToNext()) break;
                    }
                }
            }
        }
        cursor.close();
        db.close();
    }

    public boolean checkFavorite(int surahId, int ayahId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from " + TABLE_FAV + " where " + SURAH_ID + " = " + surahId + " AND " + AYAH_ID + " = " + ayahId;
        Cursor cursor = db.rawQuery(query, null);
        boolean favorite;
        if (cursor.getCount() > 0) {
            cursor.close();
            db.close();
            favorite = true;
        } else {
            cursor.close();
            favorite = false;
        }
        return favorite;
    }

    public void deleteFavorite(int surahId, int ayahId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAV, SURAH_ID + " = " + (surahId + 1) + " AND " + AYAH_ID + " = " +  ayahId, null);
        db.close();
    }
}
