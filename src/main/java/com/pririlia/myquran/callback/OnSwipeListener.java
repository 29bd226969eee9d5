/*
 * Receives left and right swipe events, each without arguments.
 */
package com.pririlia.myquran.callback;

public interface OnSwipeListener {
    void onSwipeLeft ();
    void onSwipeRight();
}
