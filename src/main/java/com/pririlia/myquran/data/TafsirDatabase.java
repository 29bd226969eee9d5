/*
 * Reads tafsir text from an existing SQLite file opened through SQLiteOpenHelper, looking up the
 * tafsir table either by surah and ayah or, in reverse, by exact text within a surah. onCreate and
 * onUpgrade do nothing, so the table must already exist in the named file; each query opens the
 * readable database on demand and closes its cursor but leaves the database open.
 */
package com.pririlia.myquran.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TafsirDatabase extends SQLiteOpenHelper{
	private static final String DB_PATH = "/data/data/com.pririlia.myquran/databases";
	public static final int DB_VERSION = 9;

	public static final String TABLE_TAFSIR = "tafsir";
	public static final String KEY_ID = "id";
	public static final String SURAH_ID = "surah_id";
	public static final String AYAH_ID = "ayah_id";
	public static final String TEXT = "text";


	public TafsirDatabase(Context context, String name) {
		super(context, name, null, DB_VERSION);

	}

	public boolean isOpen(){
		SQLiteDatabase db = getReadableDatabase();
		return db.isOpen();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldDBVersion, int newDBVersion) {

	}
	
	/**
	 * Returns the text of the first row matching both ids, or null when no row matches; for
	 * example (2, 255) binds the strings "2" and "255" to the two placeholders.
	 */
	public String getTafsirText(int surahId, int ayahId){
		String result = null;
		SQLiteDatabase db = getReadableDatabase();
		String [] columns = new String[]{
				TEXT
		};
		String selection = SURAH_ID + " = ? " + "AND " + AYAH_ID + " = ? ";
		String [] selectionArgs = new String[]{ String.valueOf(surahId), String.valueOf(ayahId)};
		
		Cursor cursor = db.query(TABLE_TAFSIR, columns, selection, selectionArgs, null, null, null, null);
		if (cursor.moveToFirst())
			result = cursor.getString(cursor.getColumnIndex(TEXT));
		cursor.close();
		return result;
	}
	
	/**
	 * Collects the ayah_id of every row in the given surah whose text equals tafsirText exactly,
	 * sized by the cursor count; returns null rather than an empty array when nothing matches or
	 * the query throws, so callers must check for null.
	 */
	public int[] getTafsirIndexes (int surahNumber, String tafsirText){
		int[] result = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT ayah_id FROM tafsir WHERE text = ? AND surah_id = ?";
			String[] args = { tafsirText, String.valueOf(surahNumber)};
			Cursor cursor = db.rawQuery(query, args);
			
			if (cursor.moveToFirst()){
				// one slot per matching ayah
				result = new int[cursor.getCount()];
				int i = 0;
				do {

					result[i] = cursor.getInt(0);
					i++;

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

}
