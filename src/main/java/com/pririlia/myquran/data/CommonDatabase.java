/*
 * Wraps a prebuilt SQLite database that holds supplications, daily ayahs and sajda positions; its
 * create and upgrade hooks do nothing, so the tables must already be in the file. Queries read
 * daily ayah pairs by id, count supplications per category and list the sajda ayahs of a surah.
 * copyLanguage fills supplication text and titles from a language-specific Quran database, and the
 * detach at its end needs an earlier attachQuranDatabase call under the name quran.
 */
package com.pririlia.myquran.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class CommonDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "CommonDatabase";
    public static final int DATABASE_VERSION = 9;

    public static final String SUPPLICATIONS_TABLE = "supplications";
    public static final String TABLE_DAILY_AYAHS = "daily";
    public static final String ID_KEY = "_id";
    public static final String CATEGORY = "category";
    public static final String SURAH = "surah_id";
    public static final String AYAH = "ayah_id";
    public static final String TITLE = "title";
    public static final String SAJDAS_TABLE = "Sajdas";
    public static final String FAVORITES_TABLE = "favorites";

    /**
     * Used by attachQuranDatabase to resolve the database file path.
     */
    Context context;
    private static final String DB_PATH = "/data/data/com.pririlia.myquran/databases";

    public CommonDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Inserts one supplication row with the category, surah and ayah exactly as given; no number
     * is shifted.
     */
    public void addRow(int cat, int surah, int ayah) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CATEGORY, cat);
        cv.put(SURAH, surah);
        cv.put(AYAH, ayah);
        db.insert(SUPPLICATIONS_TABLE, null, cv);
    }

    /**
     * Returns {surah_id, ayah_id} taken from the first row of the daily table whose _id matches
     * id.
     */
    public int[] getDailyAyahIndex (int id) {
        int[] dailyAyahIndex = new int[2];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_DAILY_AYAHS, new String[]{SURAH, AYAH}, ID_KEY + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();
        dailyAyahIndex[0] = cursor.getInt(0);
        dailyAyahIndex[1] = cursor.getInt(1);
        cursor.close();
        return dailyAyahIndex;
    }

    public List<String[]> getSupplicationList() {
        List<String[]> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Groups supplications by category, so each result row is {category, count} as text; three
        // rows in category 2 give {"2", "3"}.
        String selectQuery = "select " + CATEGORY +
                ", count(" + CATEGORY + ") from " + SUPPLICATIONS_TABLE
                + " group by " + CATEGORY;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String[] row = new String[]{c.getString(0), c.getString(1)};
                list.add(row);
            } while (c.moveToNext());
        }
        c.close();
        return list;
    }

    /**
     * Writes each supplication's text into column language and sets its surah title, looked up through
     * qdb, then detaches quran. The column language must exist and the supplications table must have
     * rows, because the loop reads before checking for one.
     */
    public void copyLanguage (String language, SQLiteDatabase qdb) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "select " + SURAH + ", " + AYAH + " from " + SUPPLICATIONS_TABLE;
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        ContentValues cv = new ContentValues();
        do {
            // Text and title are looked up in qdb for the supplication's surah and ayah pair, and
            // the update is keyed on that same pair, so every supplication row sharing it gets the
            // same values.
            String qSelectQuery = "select text from quran where " + SURAH + " = " + c.getInt(0) + " and " + AYAH + " = " + c.getInt(1);
            Cursor textCursor = qdb.rawQuery(qSelectQuery, null);
            Cursor titleCursor = qdb.rawQuery("select " + TITLE + " from surah_info where " + SURAH + " = " + c.getInt(0), null);
            titleCursor.moveToFirst();
            textCursor.moveToFirst();
            // cv is reused across iterations and cleared so that only this row's two columns are
            // written.
            cv.clear();
            cv.put(language, textCursor.getString(0));
            cv.put(TITLE, titleCursor.getString(0));
            db.update(SUPPLICATIONS_TABLE, cv, SURAH + " = ? and " + AYAH + " = ?", new String[]{c.getString(0), c.getString(1)});
            textCursor.close();
            titleCursor.close();
        } while (c.moveToNext());
        c.close();
        detachQuranDatabase();
        Log.d("myQuranTag", getClass().getSimpleName() + "База данных " + language + " скопирована");
    }

    /**
     * surahId is zero-based and sajdas are stored one-based, so surahId 0 queries surah_id 1.
     * The result maps each sajda ayah number to true.
     */
    public SparseBooleanArray getSajdaAyahs (int surahId) {
        SparseBooleanArray ayahs = new SparseBooleanArray();
        SQLiteDatabase db = getReadableDatabase();
        String query = "select " + AYAH + " from " + SAJDAS_TABLE + " where " + SURAH + "= " + (surahId+1);
        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        // The row count, not the result of moveToFirst, decides whether the loop runs; a surah
        // without sajdas gives an empty array.
        if (c.getCount() > 0) {
            do {
                int ayah = c.getInt(0);
                ayahs.put(ayah, true);
            } while (c.moveToNext());
        }
        c.close();
        return ayahs;
    }

    public void attachQuranDatabase(String lang) {
        String path = context.getDatabasePath("quran_" + lang).toString();
        // Makes the language's Quran database, stored in the app's database folder as quran_
        // followed by lang, visible to this connection under the schema name quran.
        getReadableDatabase().execSQL("attach database '" + path + "' as quran");
    }

    public void detachQuranDatabase () {
        getReadableDatabase().execSQL("detach database 'quran' ");
    }

    /**
     * Returns the same mapping as getSajdaAyahs through a parameterized query, with the same
     * plus-one shift and an empty array when the surah has no sajdas.
     */
    public SparseBooleanArray getSajdas(int surahId) {
        SQLiteDatabase db = this.getReadableDatabase();
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        Cursor cursor = db.query(SAJDAS_TABLE, new String[]{AYAH}, SURAH + " = ?", new String[]{String.valueOf(surahId + 1)}, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                sparseBooleanArray.put(cursor.getInt(0), true);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sparseBooleanArray;
    }
}
