/*
 * Checks the two alarms the app schedules when it starts, the daily ayah and the reading reminder,
 * under Robolectric. Each test shifts the default time zone so the wall clock reads a chosen hour,
 * starts the app through Host, and finds an alarm by the class name of its receiver. It then fires
 * that alarm through the shadow AlarmManager and inspects the notifications that were posted.
 * assertDay checks that an alarm's trigger falls on today or a later day, at half past a given
 * hour. restoreZone puts back the zone captured at class load, so one test's shifted clock never
 * reaches the next.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The daily ayah and the reading reminder: the splash's alarms delivered to their receivers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Read once, when the class loads and before any test has changed the default, so restoreZone
     * always has the real zone to put back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void dailyAyahShowsTodaysAyahThatOpensItAndComesAgainTomorrow() throws Exception {
        // At about 05:00 the clock is before both alarm times, 10:30 and 19:30, so startAt leaves
        // both alarms set for today.
        startAt(5);
        Notification n = fire(DailyAyahReceiver.class).get(0);
        assertNotNull(n.getLargeIcon());
        // Flag 1 is SQLiteDatabase.OPEN_READONLY; the test only reads which ayah belongs to today.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("CommonDatabase").getPath(), null, 1);
        // The row is chosen by today's day of year in the shifted zone, so the expected ayah
        // follows the date the test runs on. For example, on 1 February DAY_OF_YEAR is 32, so the
        // query reads row _id 32.
        Cursor c = db.rawQuery("select surah_id, ayah_id from daily where _id = ?",
                new String[] {"" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)});
        c.moveToFirst();
        // The English test data holds one fixed sentence per ayah, built from its surah and ayah
        // numbers, so the expected text can be computed here.
        String text = "Sample English translation of ayah " + c.getInt(0) + ":" + c.getInt(1) + ".";
        assertEquals(text, shadowOf(n).getContentText());

        n.contentIntent.send();
        ActivitySurahDetail detail = Host.open(shadowOf(app).getNextStartedActivity());
        RecyclerView ayahs = detail.findViewById(R.id.recycler_view);
        // The ayah number is used directly as the adapter position, because position 0 holds the
        // surah header and ayah n sits at position n.
        Host.await(() -> ayahs.findViewHolderForAdapterPosition(c.getInt(1)) != null);
        TextView shown = ayahs.findViewHolderForAdapterPosition(c.getInt(1)).itemView.findViewById(R.id.translation);
        assertEquals(text, shown.getText().toString());
        // After firing, the receiver must have re-armed itself for the same time on the next day.
        assertDay(1, 10, DailyAyahReceiver.class);
    }

    @Test
    public void reminderOpensTheSurahListAndComesAgainTomorrow() throws Exception {
        startAt(5);
        Notification n = fire(ReadQuranReceiver.class).get(0);
        assertNotNull(n.getLargeIcon());
        n.contentIntent.send();
        assertEquals(ActivitySurahList.class, Host.open(shadowOf(app).getNextStartedActivity()).getClass());
        assertDay(1, 19, ReadQuranReceiver.class);
    }

    /** The splash sets each alarm today while its time is ahead, else tomorrow. */
    @Test
    public void splashSetsTheComingTimeOfEachAlarm() throws Exception {
        startAt(5);
        assertDay(0, 10, DailyAyahReceiver.class);
        assertDay(0, 19, ReadQuranReceiver.class);
        // At about 22:00 both 10:30 and 19:30 have passed, so a fresh launch must move both alarms
        // to the next day.
        zoneAt(22);
        Host.launch();
        assertDay(1, 10, DailyAyahReceiver.class);
        assertDay(1, 19, ReadQuranReceiver.class);
    }

    @Test
    public void dailyAyahTextComesFromTheCurrentTranslation() throws Exception {
        startAt(5);
        File ru = app.getDatabasePath("quran_ru");
        // The English database is copied as quran_ru and every text in it is overwritten with
        // 'ru'. The notification can then only read 'ru' if the receiver takes its text from the
        // translation named by QuranTranslation.
        Files.copy(app.getDatabasePath("quran_en").toPath(), ru.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ru.getPath(), null, 0);
        db.execSQL("update quran set text = 'ru'");
        db.close();
        // commit() writes synchronously, so the receiver that runs inside fire already sees the
        // new translation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("QuranTranslation", "ru").commit();
        assertEquals("ru", shadowOf(fire(DailyAyahReceiver.class).get(0)).getContentText());
    }

    @Test
    public void notificationsOffPostNothingAndSetNoAlarm() throws Exception {
        startAt(5);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Notifications", false).commit();
        assertTrue(fire(DailyAyahReceiver.class).isEmpty());
        assertTrue(fire(ReadQuranReceiver.class).isEmpty());
        // Once both alarms have gone off with notifications off, no receiver may have set a new
        // alarm, so the scheduler must be empty.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** Sets the device's zone so that its clock shows about hour:00, then installs and starts. */
    private void startAt(int hour) throws Exception {
        zoneAt(hour);
        Host.start();
    }

    private static void zoneAt(int hour) {
        // Computes the UTC offset that makes local time equal hour:00 at this moment: local = UTC
        // time of day + offset, taken modulo one day. For example, at 14:00 UTC with hour 5, (5h −
        // 14h + 24h) % 24h = 15h.
        long day = 86400000, offset = (hour * 3600000 - System.currentTimeMillis() % day + day) % day;
        // Offsets above half a day are folded to negative values, so 15h becomes −9h and 14:00 −
        // 9h = 05:00. The cast to int is exact because the folded value stays within ±12h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "At" + hour));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matches on the component class name inside the PendingIntent's saved intent, because
            // that is all that tells the two alarms apart.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        // Throwing AssertionError makes a missing alarm show up as a test failure rather than a
        // null dereference.
        throw new AssertionError(receiver + " has no alarm");
    }

    /** The alarm goes off: the system broadcasts its intent; returns what is then posted. */
    private List<Notification> fire(Class<?> receiver) {
        alarms().fireAlarm(alarm(receiver));
        // Idling runs the delivered broadcast and any work it posts before the posted
        // notifications are read.
        Host.idle();
        // Returns every notification currently posted; callers take element 0 and expect it to be
        // the only one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void assertDay(int days, int hour, Class<?> receiver) {
        Calendar expected = Calendar.getInstance(), at = Calendar.getInstance();
        // Calendar.add rolls over months and years. On 31 December, adding 1 gives 1 January, and
        // both sides are read as DAY_OF_YEAR from the same calendar rules.
        expected.add(Calendar.DATE, days);
        at.setTimeInMillis(alarm(receiver).getTriggerAtMs());
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Compares minutes since midnight: hour 10 expects 10×60+30 = 630, so the trigger must be
        // exactly 10:30 in the current default zone.
        assertEquals(hour * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }
}
