/*
 * Reads the twoPane layout flag when the app process starts and sets up a single Google Analytics
 * tracker. Both are then exposed through static helpers that can be called from anywhere in the
 * app. sendScreen and sendEvent log each hit they send.
 */
package com.pririlia.myquran;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyQuran extends Application{
    /**
     * These static fields are filled in onCreate, which runs before any activity. A call made
     * before that sees false and a null tracker.
     */
    private static boolean twoPane;
    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        twoPane = getResources().getBoolean(R.bool.twoPane);

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are dispatched in batches every 15 seconds.
        analytics.setLocalDispatchPeriod(15);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(false);
        // Exceptions are reported automatically. Screen views are sent only through sendScreen,
        // not for each activity.
        tracker.enableAutoActivityTracking(false);
        tracker.setAppVersion("2.2");
        
        Log.d("myQuranTag", getClass().getSimpleName() + ": version 2.2");        
    }
    
    public static boolean isTwoPane(){
        return twoPane;
    }
    
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Width in pixels of the default display, read fresh on each call.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
    
    public static void sendScreen(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.d("myQuranTag", "App : Отправлены данные Google Analytics: " + screenName);
    }
    
    
    public static void sendEvent(String category, String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
        Log.d("myQuranTag", "App : Отправлены данные Google Analytics " + category + ", " + action);
    }
}
