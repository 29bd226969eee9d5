/*
 * Records which surah audio has been downloaded for which reciter, one row per reciter and surah
 * id in a playlist table created on first open. addAudioData adds a row, getAvailable turns a
 * reciter's rows into a lookup of surah ids, and deleteAudioDirectory drops all of a reciter's
 * rows; each of these closes the database when done.
 */
package com.pririlia.myquran.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;

public class PlayerDatabase extends SQLiteOpenHelper {

    public static final int DB_VERSION = 9;
    public static final String DB_NAME = "Playlist";
    public static final String KEY_ID = "_id";
    public static final String TABLE_PLAYER = "playlist";
    public static final String RECITER = "reciter";
    public static final String SURAH_ID = "surah_id";

    public PlayerDatabase(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps creation from failing when the table is already in the file.
        String createTableQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYER + " (" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                RECITER + " TEXT, " +
                SURAH_ID + " " + SURAH_ID + " TEXT " + ")";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps each recorded surah id for the reciter to true; repeated rows for the same id collapse
     * into one key.
     */
    public SparseBooleanArray getAvailable(String reciter) {
        SQLiteDatabase db = getReadableDatabase();
        SparseBooleanArray booleanArray = new SparseBooleanArray();
        String query = "SELECT " + SURAH_ID + " FROM " + TABLE_PLAYER
                + " WHERE " + RECITER + " = ?";
        Cursor cursor = null;
        try {
            // The reciter is bound as a parameter, so its value is matched literally as text.
            cursor = db.rawQuery(query, new String[]{reciter});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor.moveToFirst()) {
            do {
                // surah_id is read back as an integer, so the array is keyed by surah number; rows
                // 1 and 114 give keys 1 and 114.
                int pos = cursor.getInt(0);
                booleanArray.put(pos, true);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return booleanArray;
    }

    public void addAudioData(String reciter, int surahId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(RECITER, reciter);
        // surahId is stored as given, with no shift, and duplicates are not checked, so calling
        // twice adds two rows.
        cv.put(SURAH_ID, surahId);
        db.insert(TABLE_PLAYER, null, cv);
        db.close();
    }

    /**
     * Removes every row for the reciter; only table rows are affected, and no files are deleted
     * here.
     */
    public void deleteAudioDirectory (String reciter) {
        SQLiteDatabase db = getReadableDatabase();
        db.delete(TABLE_PLAYER, RECITER + " = ?", new String[]{reciter});
        db.close();
    }


}
