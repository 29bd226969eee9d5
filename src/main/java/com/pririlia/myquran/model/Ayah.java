/*
 * Plain data holder for one ayah: its id, Arabic text, translation, juz, hizb and rub values, plus
 * sajda and favorite flags. TranslationDatabase fills id, arabic, translation, juz, hizb and rub
 * from the quran table, while sajd and isFavorite stay false unless a caller sets them.
 */
package com.pririlia.myquran.model;

/**
 * Model class representing a single ayah
 */
public class Ayah {
    // fields
    private int id;
    private String arabic;
    private String translation;
    /**
     * These hold the raw juz, rub and hizb column values; getJuzs treats a nonzero rub as the
     * start of a rub and a nonzero juz as the start of a juz.
     */
    private int juz;
    private int rub;
    private int hizb;
    private boolean sajd;
    private boolean isFavorite;

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    // constructor
    public Ayah() {
    }

    /**
     * @return the hizbId
     */
    public int getHizb() {
        return hizb;
    }

    /**
     * @param hizbId
     *            the hizbId to set
     */
    public void setHizb(int hizbId) {
        this.hizb = hizbId;
    }

    public boolean getSajd() {
        return sajd;
    }

    public void setSajd(boolean sajd) {
        this.sajd = sajd;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getArabic() {
        return arabic;
    }

    public void setArabic(String arabic) {
        this.arabic = arabic;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public int getJuz() {
        return juz;
    }

    public void setJuz(int juzId) {
        this.juz = juzId;
    }

    public int getRub() {
        return rub;
    }

    public void setRub(int rubId) {
        this.rub = rubId;
    }
}
