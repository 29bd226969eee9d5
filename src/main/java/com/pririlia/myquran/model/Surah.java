package com.pririlia.myquran.model;

/**
 * Model class for a surah row. surahId is the 1-based surah number as stored; list callers
 * that want the 0-based index use surahId - 1.
 */
public class Surah {
    private int surahId;
    private String title;
    private String location;
    private int ayahCount;

    public int getSurahId() {
        return surahId;
    }

    public void setSurahId(int surahId) {
        this.surahId = surahId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getAyahCount() {
        return ayahCount;
    }

    public void setAyahCount(int ayahCount) {
        this.ayahCount = ayahCount;
    }
}
