/*
 * Checks both launch paths in one test. A first start should land on Intro, having written three
 * databases and set two alarms. Once the FirstLaunch preference is cleared, a later launch should
 * show the surah list with 114 rows.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** The first launch sets the app up and opens the wizard; a later launch lists the surahs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchSetsUpThenLaterLaunchListsSurahs() throws Exception {
        Activity intro = Host.start();
        assertEquals(Intro.class, intro.getClass());
        // Each database file must exist with some content; a missing file has length 0, and its
        // name becomes the failure message.
        for (String name : new String[] {"quran_en", "CommonDatabase", "tafsir_en"}) {
            assertTrue(name, intro.getDatabasePath(name).length() > 0);
        }
        AlarmManager alarms = intro.getSystemService(AlarmManager.class);
        int[] hours = new int[2];
        // Robolectric's getNextScheduledAlarm takes the earliest pending alarm off its list, so
        // the two passes read two different alarms; if fewer than two were set, the second pass
        // gets null and fails.
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(30, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
            hours[i] = at.get(Calendar.HOUR_OF_DAY);
        }
        // Only the sum of the two hours is pinned, so the test passes whichever alarm is earlier.
        assertEquals(29, hours[0] + hours[1]);

        // commit writes synchronously, so the flag is stored before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(intro).edit().putBoolean("FirstLaunch", false).commit();
        Activity list = Host.launch();
        assertEquals(ActivitySurahList.class, list.getClass());
        RecyclerView surahs = list.findViewById(R.id.recycler_view);
        assertEquals(114, surahs.getAdapter().getItemCount());
    }
}
