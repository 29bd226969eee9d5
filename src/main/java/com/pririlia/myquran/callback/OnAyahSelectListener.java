package com.pririlia.myquran.callback;

/**
 * Receives the selected ayah's text together with its surah and ayah numbers.
 */
public interface OnAyahSelectListener {
    void onAyahSelected (String text, int surah, int ayah);
}
