package com.pririlia.myquran.model;

/**
 * This class is to be used as model class for quran's juz items
 */
public class Juz {
    private int juzId;
    private String text;
    /**
     * true marks a juz header entry in the list built by getJuzs. Those entries set only juzId and
     * leave text null.
     */
    private boolean isSection;

    public int getJuzId() {
        return juzId;
    }

    public void setJuzId(int juzId) {
        this.juzId = juzId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSection() {
        return isSection;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }
}
