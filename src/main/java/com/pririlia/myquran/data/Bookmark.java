/*
 * Persists a single reading bookmark as two integers in the default shared preferences and mirrors
 * them in static fields. The constructor loads the saved pair, and a bookmark counts as existing
 * only when both values are zero or greater.
 */
package com.pririlia.myquran.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Bookmark {

    private static final String BOOKMARK_SURAH = "BookmarkSurah";
    private static final String BOOKMARK_AYAH = "BookmarkAyah";
    private Context context;
    private SharedPreferences preferences;
    private boolean bookmarkExists = false;
    /**
     * Static, so every Bookmark instance reads the pair last loaded or set by any instance.
     */
    private static int surah;
    private static int ayah;

    public Bookmark(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        surah = preferences.getInt(BOOKMARK_SURAH, -1);
        ayah = preferences.getInt(BOOKMARK_AYAH, -1);

        if (surah > -1 && ayah > -1) bookmarkExists = true;
    }

    public void setBookmark(int surahId, int ayahId) {
        // The stored surah is one less than the argument, so setBookmark(5, 12) saves surah 4 and
        // ayah 12.
        surah = surahId - 1;
        ayah = ayahId;
        preferences.edit().putInt(BOOKMARK_SURAH, surah).commit();
        preferences.edit().putInt(BOOKMARK_AYAH, ayahId).commit();
        if (surah > -1 && ayah > -1) bookmarkExists = true;
    }

    public int[] getBookmarkArray() {
        return new int[]{surah, ayah};
    }

    public boolean isBookmarkExists() { return bookmarkExists; }

    public void resetBookmark() {
        setBookmark(-1,-1);
        bookmarkExists = false;
    }

    public int getAyah() { return ayah; }

    public int getSurah() {
        return surah;
    }
}
