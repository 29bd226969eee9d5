/*
 * Counts app events toward a rating prompt in shared preferences, cycling the stored count from 0
 * up to 15 and back to 0 unless the user has cancelled. The cancelled flag is loaded at
 * construction and refreshed by isCancelled.
 */
package com.pririlia.myquran.data;

import android.content.SharedPreferences;

public class RateCounter {

    int count;
    boolean cancelled;
    SharedPreferences settings;

    public RateCounter(SharedPreferences settings) {
        this.settings = settings;
        cancelled = settings.getBoolean("RateCountCancelled", false);
    }

    public void updateCount() {
        count = settings.getInt("RateCount", 0);
        if (cancelled) {
            return;
        } else if (count >= 15) {
            count = 0;
            settings.edit().putInt("RateCount", count).commit();
        } else {
            count++;
            settings.edit().putInt("RateCount", count).commit();
        }
    }

    public int getCount() {
        return settings.getInt("RateCount", 0);
    }

    public void resetCount () {
        settings.edit().putInt("RateCount", 0).commit();
    }

    public void setCancelled() {
        cancelled = true;
        settings.edit().putBoolean("RateCountCancelled", true).commit();
    }

    public boolean isCancelled() {
        cancelled = settings.getBoolean("RateCountCancelled", false);
        return cancelled;
    }

}
