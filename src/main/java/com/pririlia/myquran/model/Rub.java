package com.pririlia.myquran.model;

/**
 * A quarter (rub) entry of a juz: the ayah where it starts, with its hizb number (0 when it does
 * not start a hizb) and its quarter number 1 to 4.
 */
public class Rub extends Juz {
    private int surahId;
    private int ayahId;
    private int hizbId;
    private int rubId;

    public int getSurahId() {
        return surahId;
    }

    public void setSurahId(int surahId) {
        this.surahId = surahId;
    }

    public int getAyahId() {
        return ayahId;
    }

    public void setAyahId(int ayahId) {
        this.ayahId = ayahId;
    }

    public int getHizbId() {
        return hizbId;
    }

    public void setHizbId(int hizbId) {
        this.hizbId = hizbId;
    }

    public int getRubId() {
        return rubId;
    }

    public void setRubId(int rubId) {
        this.rubId = rubId;
    }
}
