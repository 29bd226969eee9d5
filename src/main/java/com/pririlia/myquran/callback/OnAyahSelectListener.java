package com.pririlia.myquran.callback;

/**
 * Receives the caller's class name together with the selected surah and ayah numbers.
 */
public interface OnAyahSelectListener {
    void onAyahSelected (String caller, int surah, int ayah);
}
