/*
 * Drives ActivitySurahList through Robolectric on a wide landscape screen, where the app should
 * report two-pane mode and show the tab pages and an ayah pane side by side. Each test opens the
 * activity and waits for the ayah pane's row count. It then clicks, taps or picks menu items and
 * checks which fragments, views and menu items show. The helpers are used in one order: await an
 * adapter, fetch a bound row with row, then act on it. count turns a 0-based surah index into the
 * row total read from the app's own translation database, so no ayah totals are written into the
 * tests.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.preferences.FragmentPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** On a sw600dp screen the surah list and the ayahs stand side by side in one activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
public class TwoPaneTest {

    @Test
    public void listAndAyahsSideBySideWithTafsirAndSideScreens() throws Exception {
        ActivitySurahList a = launch();
        RecyclerView ayahs = pane(a);
        assertEquals(114, rows(a, FragmentSurahList.class).getAdapter().getItemCount());
        // Waiting for the first surah's rows before any click keeps the later count check from
        // being met by the initial load.
        await(ayahs, 8);
        row(rows(a, FragmentSurahList.class), 1).performClick();
        await(ayahs, count(1));

        // Ayah rows react to touch through a gesture detector rather than performClick, so tap
        // sends real touch events; the positive action of the dialog it opens should show the
        // tafsir.
        tap(row(ayahs, 1));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertTrue(a.findViewById(R.id.tafsir_container).isShown());
        // Surah index 1 is shown 1-based as 2, and row 1 is ayah 1 because row 0 is the surah
        // header, giving 2:1.
        assertTrue(((TextView) a.findViewById(R.id.tafsirIndex)).getText().toString().endsWith(" 2:1"));
        a.findViewById(R.id.share).performClick();
        // getNextStartedActivity returns the intent the share button started, which must be a send
        // intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.backButton).performClick();
        Host.idle();
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.tafsir_container));
        assertEquals(View.GONE, a.findViewById(R.id.backButton).getVisibility());

        // The two arrays are index-aligned: the menu item at i should put the fragment class at i
        // into R.id.container, hide the tabs and leave the ayah pane visible; back should remove
        // it and bring the tabs back.
        Class<?>[] screens = {FragmentPreferences.class, FragmentSajdas.class, FragmentSupplicationList.class};
        int[] items = {R.id.action_settings, R.id.action_sajdas, R.id.action_supplications};
        for (int i = 0; i < 3; i++) {
            Host.menu(a, items[i]);
            assertEquals(screens[i], a.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
            assertTrue(ayahs.isShown());
            a.onBackPressed();
            Host.idle();
            assertNull(a.getSupportFragmentManager().findFragmentById(R.id.container));
            assertTrue(a.findViewById(R.id.tabs).isShown());
        }
    }

    /** The tafsir's controls stay while it shows, over a trip to the background, and go with it; the header keeps one line. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, and wraps, as on a device
    public void tafsirControlsGoWithTheTafsirOnBackOrAnotherSurah() throws Exception {
        // A controller is kept so the test can drive the activity's lifecycle, not just its views.
        ActivityController<ActivitySurahList> controller = Host.surahList();
        ActivitySurahList a = controller.get();
        RecyclerView ayahs = pane(a);
        await(ayahs, 8);
        // Pass 0 closes the tafsir with back, and pass 1 closes it by picking surah index 17. Each
        // pass first cycles the activity through stop and restart, and the back button must still
        // show afterwards.
        for (int i = 0; i < 2; i++) {
            tap(row(ayahs, 1));
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            Host.idle();
            controller.pause().stop().restart().start().resume();
            assertTrue(a.findViewById(R.id.backButton).isShown());
            if (i == 0) a.onBackPressed();
            else row(rows(a, FragmentSurahList.class), 17).performClick();
            Host.idle();
            // The tafsir's container view should be gone, and the back, share and index controls
            // hidden with it.
            assertNull(a.findViewById(R.id.ayahs_container));
            for (int id : new int[] {R.id.backButton, R.id.share, R.id.tafsirIndex}) {
                assertEquals(View.GONE, a.findViewById(id).getVisibility());
            }
        }
        await(ayahs, count(17));
        // The header row of the surah opened in the last pass must not wrap; only native graphics
        // measure text, hence the test's graphics mode.
        assertEquals(1, ((TextView) row(ayahs, 0).findViewById(R.id.title)).getLineCount());
    }

    @Test
    public void settingsChangesApplyToSidePaneAtOnce() throws Exception {
        ActivitySurahList a = launch();
        RecyclerView ayahs = pane(a);
        await(ayahs, 8);
        Host.menu(a, R.id.action_settings);
        // The settings screen goes into the same container as the other side screens, so it can be
        // fetched from there.
        FragmentPreferences settings = (FragmentPreferences) a.getSupportFragmentManager().findFragmentById(R.id.container);

        click(settings, "TranslationFontSize");
        Host.idle();
        ListView sizes = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 3 is the fourth entry of the size list, which should give translation text of 21
        // pixels; 0.01 is the float tolerance.
        sizes.performItemClick(sizes.getChildAt(3), 3, 3);
        Host.idle();
        // row fetches the view holder again after idling, so the rebound text size is seen rather
        // than a stale view.
        assertEquals(21f, ((TextView) row(ayahs, 1).findViewById(R.id.translation)).getTextSize(), 0.01);

        click(settings, "TranslationTextVisible");
        click(settings, "FastScroll");
        Host.idle();
        // Both switches flip at once, and the pane should hide each ayah's translation and the
        // fast-scroll control without reopening.
        assertEquals(View.GONE, row(ayahs, 1).findViewById(R.id.translation).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.quickscroll).getVisibility());
    }

    @Test
    public void favoriteJuzAndBookmarkLoadInSidePane() throws Exception {
        ActivityController<ActivitySurahList> controller = Host.surahList();
        ActivitySurahList a = controller.get();
        RecyclerView ayahs = pane(a);
        await(ayahs, 8);
        // Row 2 is the second ayah; its dialog's favorite button saves it, and the first favorites
        // row should load a pane of 2 rows.
        tap(row(ayahs, 2));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getCustomView().findViewById(R.id.favorite).performClick();
        dialog.dismiss();
        row(page(a, FragmentFavorites.class).findViewById(R.id.listView), 0).performClick();
        await(ayahs, 2);

        RecyclerView ajza = rows(a, FragmentAjza.class);
        // The juz page fills its adapter later, so the test waits for it before reading a row.
        Host.await(() -> ajza.getAdapter() != null);
        Host.idle();
        String source = ((TextView) row(ajza, 1).findViewById(R.id.source)).getText().toString();
        row(ajza, 1).performClick();
        // The source text has the form (surah:ayah), with a 1-based surah. For example, (5:10)
        // becomes 5:10, then [5, 10], and count(4) is awaited.
        String[] at = source.replaceAll("[()]", "").split(":");
        await(ayahs, count(Integer.parseInt(at[0]) - 1));

        row(rows(a, FragmentSurahList.class), 2).performClick();
        await(ayahs, count(2));
        // Bookmarking an ayah in surah index 2 should show the bookmark menu item. After moving to
        // surah 0 and pausing, that item should lead back to surah index 2.
        tap(row(ayahs, 5));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.bookmark).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(item(a, R.id.action_bookmark).isVisible());
        row(rows(a, FragmentSurahList.class), 0).performClick();
        await(ayahs, 8);
        controller.pause().resume();
        Host.menu(a, R.id.action_bookmark);
        await(ayahs, count(2));
        Host.menu(a, R.id.action_sajdas); // the menu is made anew as a side screen comes and goes
        a.onBackPressed();
        Host.idle();
        // The bookmark item is expected to hide once a side screen has come and gone.
        assertFalse(item(a, R.id.action_bookmark).isVisible());
    }

    @Test
    public void dailyAyahNotificationOpensAyahInSidePane() throws Exception {
        // The first-launch setup runs first, so the receiver finds the databases it reads.
        Host.start();
        new DailyAyahReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification's tap is a PendingIntent, and Robolectric keeps the intent inside it;
        // that intent starts the activity as a tap on the notification would.
        Intent tap = shadowOf(shadowOf(manager).getNotification(1030).contentIntent).getSavedIntent();
        assertEquals(ActivitySurahList.class.getName(), tap.getComponent().getClassName());
        ActivityController<ActivitySurahList> controller = Robolectric.buildActivity(ActivitySurahList.class, tap).setup();
        ActivitySurahList a = controller.get();
        // Posted work is given 100 ms of simulated time to run before the pane is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The pane must open at the surah the intent names, read 0-based as count expects.
        await(pane(a), count(tap.getIntExtra("SelectedSurah", 0)));

        int other = tap.getIntExtra("SelectedSurah", 0) == 2 ? 3 : 2; // read on in another surah, then turn the screen
        row(rows(a, FragmentSurahList.class), other).performClick();
        await(pane(a), count(other));
        // After recreation the pane must stay on the surah picked last, not go back to the one in
        // the launching intent.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(pane(controller.get()), count(other));
    }

    @Test
    public void playerPanelTakesTheDividedWidth() throws Exception {
        Host.startServer();
        ActivitySurahList a = launch();
        RecyclerView surahs = rows(a, FragmentSurahList.class);
        row(surahs, 0).findViewById(R.id.download).performClick();
        // The download should run against the local server Host starts, and the play button shows
        // once it ends.
        Host.await(() -> row(surahs, 0).findViewById(R.id.play).isShown());
        a.findViewById(R.id.fab).performClick();
        Host.idle();
        View player = a.findViewById(R.id.player);
        // The player must span half the window, the width of one pane.
        assertEquals(a.getWindow().getDecorView().getWidth() / 2, player.getWidth());
    }

    private static ActivitySurahList launch() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        // This fails early if the screen qualifiers did not put the app in two-pane mode.
        assertTrue(MyQuran.isTwoPane());
        return a;
    }

    /** Ayah rows of a surah (0-based) plus its header, from the translation the app reads. */
    private static int count(int surah) {
        // A new database object is opened on each call, so the expected count always comes from
        // the data the app reads.
        return new com.pririlia.myquran.data.TranslationDatabase(RuntimeEnvironment.getApplication(), "quran_en")
                .getAyahsForSurah(surah).size() + 1;
    }

    private static RecyclerView pane(ActivitySurahList a) {
        // The fragment in R.id.ayahs must have a RecyclerView as its root view; otherwise the cast
        // fails.
        return (RecyclerView) a.getSupportFragmentManager().findFragmentById(R.id.ayahs).getView();
    }

    private static RecyclerView rows(ActivitySurahList a, Class<?> page) {
        return page(a, page).findViewById(R.id.recycler_view);
    }

    private static View page(ActivitySurahList a, Class<?> page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Classes are matched exactly, so a subclass of the page is not found; when no
            // fragment matches, an AssertionError names the class.
            if (f.getClass() == page) return f.getView();
        }
        throw new AssertionError(page);
    }

    private static View row(View list, int position) {
        Host.idle();
        // getChildAt counts laid-out children, not adapter positions, so this only holds while the
        // list shows from its first row.
        if (list instanceof ListView) return ((ListView) list).getChildAt(position);
        RecyclerView r = (RecyclerView) list;
        // Scrolling and then idling lets the holder at that position bind. If it is still
        // off-screen, findViewHolderForAdapterPosition gives null and the test fails here.
        r.scrollToPosition(position);
        Host.idle();
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void await(RecyclerView list, int count) throws InterruptedException {
        // Host.await keeps checking until an adapter is set and its count matches; idling
        // afterwards lets the rows bind.
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        Host.idle();
    }

    /** A finger tap: the ayah rows take taps through a gesture detector. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up land 50 ms apart at (5, 5), inside the view, which reads as a short tap
        // rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling 400 ms of simulated time lets delayed tap handling run, such as a single tap
        // confirmed after Android's default double-tap timeout of 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static android.view.MenuItem item(ActivitySurahList a, int id) {
        // Menu state is read from the toolbar's menu, where the activity's items are expected to
        // be.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static void click(FragmentPreferences p, String key) {
        RecyclerView list = p.getListView();
        // The preference list's adapter maps a key to its row position, so a preference is clicked
        // by key however the screen is ordered.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        row(list, position).performClick();
    }
}
