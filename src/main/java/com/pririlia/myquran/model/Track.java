package com.pririlia.myquran.model;

/**
 * What the player shows of the current track: surah title, reciter name and duration in ms.
 */
public class Track {
    private String title;
    private String reciter;
    private int duration;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReciter() {
        return reciter;
    }

    public void setReciter(String reciter) {
        this.reciter = reciter;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
