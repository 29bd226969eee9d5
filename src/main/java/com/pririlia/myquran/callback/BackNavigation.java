package com.pririlia.myquran.callback;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry that forwards a back press to every added listener, in the order they were
 * added.
 */
public class BackNavigation {

    private static List<OnBackNavigationListener> mListeners = new ArrayList<>();
    private static List<String> mKeys = new ArrayList<>();

    /**
     * The string argument is the key the listener is removed by; adding the same listener twice
     * appends it twice, so it is notified twice.
     */
    public static void addBackNavigationListener(String key, OnBackNavigationListener listener) {
        mKeys.add(key);
        mListeners.add(listener);
        Log.d("myQuranTag", ":OnBackNavigationListener get " + listener.getClass().getName());
    }

    public static void removeBackNavigationListener(String key) {
        int i = mKeys.indexOf(key);
        if (i > -1) {
            mKeys.remove(i);
            mListeners.remove(i);
        }
    }

    public interface OnBackNavigationListener {
        void onBackPressed(Activity activity);
    }

    public static void fireOnBackNavigation(Activity activity) {
        for (int i = 0; i < mListeners.size(); i++){
            mListeners.get(i).onBackPressed(activity);
        }
    }
}
