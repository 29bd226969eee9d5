/*
 * Reads surah metadata and ayah rows from a prebuilt translation database through
 * SQLiteOpenHelper, turning cursor rows into Surah, Ayah, Rub and Juz models. onCreate and
 * onUpgrade are empty, so the surah_info and quran tables must already exist in the file named by
 * the constructor. Most queries open the readable database, read the cursor, then close both, so
 * the helper reopens the database on the next call. The favorites query attaches the favorites
 * database to the same connection, joins against it, then detaches it, and needs that order.
 * getSurahInfo, getAyahsForSurah and getAyahsForFavSurah take a zero-based surah index and add one
 * before querying.
 */
package com.pririlia.myquran.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pririlia.myquran.model.Ayah;
import com.pririlia.myquran.model.Juz;
import com.pririlia.myquran.model.Rub;
import com.pririlia.myquran.model.Surah;

import java.util.ArrayList;
import java.util.List;

/**
 * Database access class for quran translation
 */
public class TranslationDatabase extends SQLiteOpenHelper {
    /**
     * Kept so getAyahsForFavSurah can resolve the favorites file path when attaching it.
     */
    private Context context;

    // Database version
    private static int VERSION = 9;

    // database fields
    private static final String LOCATION = "location";
    private static final String TITLE = "title";
    private static final String TITLE_TRANSLATION = "title_translation";
    private static final String SURAH_ID = "surah_id";
    private static final String AYAH_COUNT = "ayah_count";

    // table names of suwar and ayat
    private static final String TABLE_SURAHS = "surah_info";
    public static final String TABLE_QURAN = "quran";

    // table ayat fields
    public static final String AYAH_ID = "ayah_id";
    public static final String ARABIC = "original";
    public static final String RUB = "rub";
    public static final String JUZ = "juz";
    public static final String HIZB = "hizb";
    public static final String TRANSLATION = "text";

    /**
     * Constructor for translation database class
     * 
     * @param context
     *            The application context
     * @param translationName
     *            The translation file for the given translation of the quran
     */
    public TranslationDatabase(Context context, String translationName) {
        super(context, translationName, null, VERSION);
        this.context = context;
    }

    /**
     * Returns an arraylist of all suwar. This method is used to generate a list
     * from the given translation
     * 
     * @return An arraylist object of all the suwar
     */
    public ArrayList<Surah> getSurahList() {
        // Builds one Surah per surah_info row, in the order the database returns them, copying id,
        // title, location and ayah count by column position; an empty table gives an empty list.
        ArrayList<Surah> surahs = new ArrayList<Surah>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[] { SURAH_ID, TITLE, LOCATION, AYAH_COUNT, TITLE_TRANSLATION };

        Cursor cursor = db.query(TABLE_SURAHS, columns, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Surah surah = new Surah();
                surah.setSurahId(cursor.getInt(0));
                surah.setTitle(cursor.getString(1));
                surah.setLocation(cursor.getString(2));
                surah.setAyahCount(cursor.getInt(3));

                surahs.add(surah);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Closing here means the helper must reopen the database on the next getReadableDatabase
        // call.
        db.close();
        return surahs;
    }

    /**
     * Returns an arraylist of all suwar that matches the search string. This
     * method is used to filter the list of suwar based on the search keyword
     * 
     * @param search
     *            The string to match suwar titles
     * @return An arraylist of surah
     */
    public ArrayList<Surah> getSurahList(String search) {
        ArrayList<Surah> surahs = new ArrayList<Surah>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "select " + SURAH_ID + ", " + TITLE + ", " + LOCATION + ", " + AYAH_COUNT + " from "
                + TABLE_SURAHS + " where " + TITLE + " like ? " + " or " + TITLE_TRANSLATION
                + " like ?";
        // Wraps the keyword for a substring match, so "bak" becomes "%bak%"; the same pattern is
        // bound to both placeholders, so a surah is returned if either its title or its translated
        // title contains the keyword.
        String pattern = "%" + search + "%";

        Cursor cursor = db.rawQuery(query, new String[] { pattern, pattern });
        if (cursor.moveToFirst()) {
            do {
                Surah surah = new Surah();
                surah.setSurahId(cursor.getInt(0));
                surah.setTitle(cursor.getString(1));
                surah.setLocation(cursor.getString(2));
                surah.setAyahCount(cursor.getInt(3));

                surahs.add(surah);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return surahs;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public String getSurahTitle(int suraNumber) {
        String result;

        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = new String[] { TITLE };
        Cursor cursor = db.query(TABLE_SURAHS, columns, SURAH_ID + " = ?", new String[] { String.valueOf(suraNumber) },
                null, null, null);
        // suraNumber is used as stored, with no offset; the method requires a matching surah_info
        // row, because with none the cursor is not on a row when column 0 is read.
        cursor.moveToFirst();
        result = cursor.getString(0);

        cursor.close();
        db.close();

        return result;
    }

    public String[] getSurahInfo(int surahId) {
        String[] result;
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = new String[] { SURAH_ID, TITLE, TITLE_TRANSLATION };
        // surahId is zero-based here: index 0 looks up surah_id 1. The result holds the id, title
        // and translated title, in that order, as strings.
        String[] args = new String[] { String.valueOf(surahId + 1) };
        Cursor cursor = db.query(TABLE_SURAHS, columns, SURAH_ID + " = ?", args, null, null, null);
        cursor.moveToFirst();
        result = new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) };
        cursor.close();
        db.close();
        return result;
    }

    public void closeDatabase() {
        // getReadableDatabase opens the database if the helper has none open, so this call may
        // open it only to close it.
        this.getReadableDatabase().close();
    }

    public List<Ayah> getAyahsForSurah(int surahNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Ayah> ayahs = new ArrayList<Ayah>();
        String[] columns = new String[] { AYAH_ID, ARABIC, TRANSLATION, JUZ, HIZB, RUB };
        String whereClause = SURAH_ID + " = ?";
        // Zero-based index again: surahNumber 1 selects rows with surah_id 2. No orderBy is given,
        // so ayahs come back in the order the table query yields.
        String[] args = new String[] { String.valueOf(surahNumber + 1) };

        Cursor cursor = db.query(TABLE_QURAN, columns, whereClause, args, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                Ayah item = new Ayah();

                item.setId(cursor.getInt(0));
                item.setArabic(cursor.getString(1));
                item.setTranslation(cursor.getString(2));
                item.setJuz(cursor.getInt(3));
                item.setHizb(cursor.getInt(4));
                item.setRub(cursor.getInt(5));

                ayahs.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ayahs;
    }

    public List<Ayah> getAyahsForFavSurah(int surahNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        List<Ayah> ayahs = new ArrayList<Ayah>();

        // attach db
        final String DB_NAME = FavoriteDatabase.DB_NAME;
        // Attaches the favorites file to this connection under the alias DB_NAME, so the join
        // below can refer to it by that name.
        this.attachDatabase(context, DB_NAME);

        // The inner join keeps only the ayahs of this surah that have a row with the same surah_id
        // and ayah_id on the DB_NAME side, and takes the ayah id from that side; the surah number
        // is concatenated into the SQL as surahNumber + 1 instead of being bound.
        String query = "select " + DB_NAME + ".ayah_id, " + TABLE_QURAN + ".original, " + TABLE_QURAN + ".text, " + TABLE_QURAN + ".juz, " + TABLE_QURAN + ".hizb, " + TABLE_QURAN + ".rub from " + TABLE_QURAN + " join " + DB_NAME
                + " on " + TABLE_QURAN + ".surah_id = " + DB_NAME + ".surah_id and " + TABLE_QURAN + ".ayah_id = " + DB_NAME + ".ayah_id where " + DB_NAME + ".surah_id = "
                + (surahNumber + 1) + " order by " + TABLE_QURAN + ".surah_id";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                Ayah item = new Ayah();
                item.setId(cursor.getInt(0));
                item.setArabic(cursor.getString(1));
                item.setTranslation(cursor.getString(2));
                item.setJuz(cursor.getInt(3));
                item.setHizb(cursor.getInt(4));
                item.setRub(cursor.getInt(5));

                ayahs.add(item);
            } while (cursor.moveToNext());
        }

        // detach favorite database
        this.detachDatabase(context, DB_NAME);

        cursor.close();
        db.close();
        return ayahs;
    }

    public List<Juz> getJuzs() {
        // params
        List<Juz> result = new ArrayList<Juz>();
        Juz juzItem;
        Rub rubItem;

        SQLiteDatabase db = this.getReadableDatabase();

        // get relevant information
        String[] columns = new String[] { TRANSLATION, SURAH_ID, AYAH_ID, HIZB, RUB, JUZ };
        // Only rows with rub above zero are read, giving one list entry per ayah that starts a
        // rub.
        String whereClause = RUB + " > 0";
        Cursor cursor = db.query(TABLE_QURAN, columns, whereClause, null, null, null, null);

        // create list of Rub and juz items
        if (cursor.moveToFirst()) {
            do {
                // A nonzero juz marks the start of a new juz, so a section-header Juz is inserted
                // before that row's Rub; a row with juz 2 and rub 9 adds Juz(2, section) and then
                // the Rub. Because both go into a List of Juz, Rub must be a subtype of Juz.
                if (cursor.getInt(5) != 0) {
                    juzItem = new Juz();
                    juzItem.setJuzId(cursor.getInt(5));
                    juzItem.setIsSection(true);
                    result.add(juzItem);
                }

                rubItem = new Rub();
                rubItem.setText(cursor.getString(0));
                rubItem.setSurahId(cursor.getInt(1));
                rubItem.setAyahId(cursor.getInt(2));
                rubItem.setHizbId(cursor.getInt(3));
                rubItem.setRubId(cursor.getInt(4));

                result.add(rubItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return result;
    }

    public void attachDatabase(Context context, String databaseName) {
        String path = context.getDatabasePath(databaseName).toString();
        SQLiteDatabase db = this.getReadableDatabase();
        // The file path comes from the app's database directory for databaseName, and the same
        // name becomes the schema alias, so detachDatabase has to be given the same name.
        db.execSQL("attach database '" + path + "' as " + databaseName);
    }

    public void detachDatabase(Context context, String databaseName) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Detaching acts on the connection returned by getReadableDatabase, which is the
        // connection the attach used only if the helper was not closed between the two calls.
        db.execSQL("detach database '" + databaseName + "'");
    }

    /**
     * Returns the translation text for a one-based surah and ayah pair bound through toString, so
     * null arguments throw NullPointerException; the empty-string initial value is always
     * overwritten, and with no matching row the cursor read fails.
     */
    public String getDailyAyah(Integer surah, Integer ayah) {
        String result = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = SURAH_ID + " = ? and " + AYAH_ID + " = ?";
        String[] args = new String[] { surah.toString(), ayah.toString() };

        Cursor cursor = db.query(TABLE_QURAN, new String[] { TRANSLATION }, whereClause, args, null, null, null);

        cursor.moveToFirst();
        result = cursor.getString(0);

        cursor.close();
        db.close();

        return result;
    }

}
