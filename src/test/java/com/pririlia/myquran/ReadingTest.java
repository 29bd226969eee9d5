/*
 * Drives the surah list and the reader, ActivitySurahDetail, under Robolectric, and checks what
 * each shows. Helpers open a reader either from a list row or from an intent carrying
 * SelectedSurah, SelectedAyah and AyahsMode. They then wait until its RecyclerView has an adapter
 * and the wanted row is bound before reading text, colour, alpha or visibility from it. Adapter
 * position 0 is the surah header and position n is ayah n, and the tests rely on this throughout.
 * Taps and swipes are synthesized as MotionEvents followed by an idle of the main looper, which is
 * how the ayah dialog is opened. Favorites are seeded and checked through FavoriteDatabase, and
 * bookmarks and counters through the default SharedPreferences.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.data.FavoriteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Reading surahs from the surah list, the ayah dialog, tafsir, favorites, bookmark. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** Taps the surah list's row and opens the reader it asks for. */
    private static ActivitySurahDetail reader(Activity list, int row) throws Exception {
        // row() first waits for the row to be bound, so the click reaches a real item view.
        row(list, row).performClick();
        // The list only starts an intent; Host.open turns it into a running reader, and shown()
        // waits for its content.
        return shown(Host.open(shadowOf(list).getNextStartedActivity()));
    }

    private static ActivitySurahDetail shown(ActivitySurahDetail reader) throws Exception {
        // Right after creation the reader has no adapter yet, so every caller waits for one before
        // touching rows.
        Host.await(() -> ((RecyclerView) reader.findViewById(R.id.recycler_view)).getAdapter() != null);
        return reader;
    }

    private static View row(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so this polls
        // until the row exists.
        Host.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The surah number in the reader's header, once it is laid out. */
    private static String number(Activity reader) {
        RecyclerView.ViewHolder header = ((RecyclerView) reader.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0);
        // Returns an empty string instead of failing, so it can be polled inside Host.await while
        // the list is rebinding after a surah change.
        return header == null ? "" : text(header.itemView, R.id.ayahId);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger moving along x through the given points (one point: a tap), then the tap timeout. */
    private static void touch(View view, int y, int... xs) {
        long t = SystemClock.uptimeMillis();
        // Sends xs.length + 1 events: a DOWN at xs[0], MOVEs through the middle points, and an UP
        // at the last point. For example, xs = {10} gives DOWN and UP at x 10, which is a tap. xs
        // = {300, 200, 100} gives DOWN 300, MOVE 200, MOVE 100, UP 100, which is a leftward swipe.
        for (int i = 0; i < xs.length + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times step by 10 ms from a shared down time, and Math.min makes the final UP
            // reuse the last point.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[Math.min(i, xs.length - 1)], y, 0));
        }
        // Advancing the main looper 400 ms lets the delayed callbacks of the touch handling run,
        // such as opening the ayah dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static MaterialDialog ayahDialog(Activity reader, int ayah) throws Exception {
        touch(row(reader, ayah), 10, 10);
        // The dialog opened by the tap is the most recently created dialog; the cast relies on it
        // being a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void surahRowOpensThatSurah() throws Exception {
        ActivitySurahDetail reader = reader(Host.surahList().get(), 1);
        // Opening a surah from the list counts once toward the rate prompt.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reader).getInt("RateCount", 0));
        // SelectedSurah is zero-based: row 1 of the list opens index 1, and the header reads "2."
        // Al-Baqarah.
        assertEquals(1, reader.getIntent().getIntExtra("SelectedSurah", -1));
        assertEquals("2.", text(row(reader, 0), R.id.ayahId));
        assertEquals("Al-Baqarah", text(row(reader, 0), R.id.title));
    }

    @Test
    public void readerShowsSurahWrapsAroundAndQuickScrolls() throws Exception {
        ActivitySurahDetail reader = reader(Host.surahList().get(), 0);
        View header = row(reader, 0);
        assertEquals("1.", text(header, R.id.ayahId));
        assertEquals("The Opening", text(header, R.id.translation));
        // The first surah's header hides the basmallah view.
        assertEquals(View.GONE, header.findViewById(R.id.basmallah).getVisibility());
        View first = row(reader, 1);
        assertEquals("Sample English translation of ayah 1:1.", text(first, R.id.translation));
        // The first ayah of a juz shows the juz number and the rub mark; the next ayah hides the
        // juz number.
        assertEquals("1", text(first, R.id.juz));
        assertEquals(View.VISIBLE, first.findViewById(R.id.rub).getVisibility());
        assertEquals(View.GONE, row(reader, 2).findViewById(R.id.juz).getVisibility());

        View handle = reader.findViewById(R.id.quickscroll);
        // A DOWN far below the handle, at y 10000, drags the quick scroll to the end. The
        // indicator must then read 7, the last ayah of this surah, and that row must be bound.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10000, 0));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.quickscrollindicator).getVisibility());
        assertEquals("7", text(reader.getWindow().getDecorView(), R.id.indicatorTextView));
        assertEquals("7", text(row(reader, 7), R.id.ayahId));

        // The header's left arrow on surah 1 wraps back to surah 114. The right-to-left swipe that
        // follows moves forward from 114 and wraps to 1. Both checks poll number(), because the
        // header is rebound after each change.
        header.findViewById(R.id.left).performClick();
        Host.await(() -> number(reader).equals("114."));
        touch(row(reader, 1), 10, 300, 200, 100);
        Host.await(() -> number(reader).equals("1."));
    }

    @Test
    public void ayahDialogStarsBookmarksAndShares() throws Exception {
        ActivitySurahDetail reader = reader(Host.surahList().get(), 1);
        MaterialDialog dialog = ayahDialog(reader, 1);
        // The dialog's index shows surah and ayah as 1-based numbers, surah:ayah.
        assertEquals("2:1", text(dialog.getView(), R.id.index));
        dialog.findViewById(R.id.favorite).performClick();
        assertTrue(new FavoriteDatabase(reader).checkFavorite(2, 1));
        Host.idle();
        // After the star is saved and the looper idles, the favorite ayah's number is drawn in
        // white.
        assertEquals(reader.getColor(android.R.color.white), ((TextView) row(reader, 1).findViewById(R.id.ayahId)).getCurrentTextColor());

        dialog.findViewById(R.id.bookmark).performClick();
        // The bookmark stores the zero-based surah index and the ayah number.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reader).getInt("BookmarkSurah", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(reader).getInt("BookmarkAyah", -1));

        dialog.findViewById(R.id.share).performClick();
        Intent send = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Sample English translation of ayah 2:1."));
    }

    @Test
    public void tafsirOpensSharesAndCloses() throws Exception {
        Activity list = Host.surahList().get();
        row(list, 1).performClick();
        ActivityController<ActivitySurahDetail> controller = Robolectric.buildActivity(ActivitySurahDetail.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ActivitySurahDetail reader = shown(controller.get());
        // The positive button of ayah 2's dialog opens the tafsir. The expected passage covers
        // ayahs 1 to 3 of surah 2 and lists those three ayahs as children.
        ayahDialog(reader, 2).getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        controller.pause().stop().restart().start().resume(); // a trip to the background keeps it as it is
        assertEquals("Sample English tafsir of 2:1-3.", text(reader.findViewById(R.id.ayahs), R.id.text));
        assertEquals(3, ((ViewGroup) reader.findViewById(R.id.ayahs_container)).getChildCount());
        // While the tafsir is shown, the fab and quick scroll are hidden and the share-tafsir menu
        // item is offered.
        assertEquals(View.GONE, reader.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.quickscroll).getVisibility());
        assertTrue(menu(reader).findItem(R.id.action_share_tafsir).isVisible());

        menu(reader).performIdentifierAction(R.id.action_share_tafsir, 0);
        Intent send = shadowOf(reader).getNextStartedActivity();
        // Only the start of the shared text is fixed; more may follow the tafsir.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sample English tafsir of 2:1-3."));

        // Back leaves the tafsir view: its container is removed, the reading controls come back
        // and the menu returns to its reading items.
        reader.onBackPressed();
        Host.idle();
        assertNull(reader.findViewById(R.id.ayahs_container));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.quickscroll).getVisibility());
        assertFalse(menu(reader).findItem(R.id.action_share_tafsir).isVisible());
        assertTrue(menu(reader).findItem(R.id.change_settings).isVisible());
    }

    @Test
    public void favoritesTabListsSurahsAndOpensFavoriteMode() throws Exception {
        ActivityController<ActivitySurahList> controller = Host.surahList();
        ActivitySurahList list = controller.get();
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView favorites = list.findViewById(R.id.listView);
        // No favorites are stored yet, so the tab starts empty.
        assertEquals(0, favorites.getAdapter().getCount());

        // Favorites are added while the list is stopped, so the restart is what must reload them.
        // Both are in surah index 1, so they form one row: "2. Al-Baqarah" with a count of 2.
        controller.pause().stop();
        FavoriteDatabase database = new FavoriteDatabase(list);
        database.addFavorite("Al-Baqarah", 1, 7);
        database.addFavorite("Al-Baqarah", 1, 3);
        controller.restart().start().resume();
        Host.idle();
        View row = favorites.getChildAt(0);
        assertEquals("2. Al-Baqarah", text(row, R.id.title));
        assertEquals("2", text(row, R.id.count));

        row.performClick();
        ActivitySurahDetail reader = shown(Host.open(shadowOf(list).getNextStartedActivity()));
        // Favorite mode lists the header plus the two starred ayahs, so the adapter holds 3 items.
        // Ayah 3 comes first although it was added after ayah 7.
        assertEquals(3, ((RecyclerView) reader.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("3", text(row(reader, 1), R.id.ayahId));
        // In favorite mode the header hides the left arrow used for surah wrapping.
        assertEquals(View.GONE, row(reader, 0).findViewById(R.id.left).getVisibility());
    }

    @Test
    public void bookmarkMenuItemOpensBookmarkedAyahAndClearsIt() throws Exception {
        ActivityController<ActivitySurahList> controller = Host.surahList();
        ActivitySurahList list = controller.get();
        // With no bookmark stored, the bookmark menu item stays hidden.
        assertFalse(menu(list).findItem(R.id.action_bookmark).isVisible());
        ActivitySurahDetail reader = reader(list, 1);
        ayahDialog(reader, 2).findViewById(R.id.bookmark).performClick();

        // The lifecycle round trip makes the list re-read the bookmark that was just set.
        controller.pause().stop().restart().start().resume();
        assertTrue(menu(list).findItem(R.id.action_bookmark).isVisible());
        menu(list).performIdentifierAction(R.id.action_bookmark, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("SelectedSurah", -1));
        assertEquals(2, open.getIntExtra("SelectedAyah", -1));
        // Opening the bookmark consumes it: the item hides again and BookmarkAyah becomes -1.
        assertFalse(menu(list).findItem(R.id.action_bookmark).isVisible());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(list).getInt("BookmarkAyah", 0));
    }

    private static ActivitySurahDetail reader(int surah, int ayah, int mode) throws Exception {
        return shown(Host.open(new Intent(RuntimeEnvironment.getApplication(), ActivitySurahDetail.class)
                .putExtra("SelectedSurah", surah).putExtra("SelectedAyah", ayah).putExtra("AyahsMode", mode)));
    }

    @Test
    public void settingsHideArabicSizeTranslationAndTurnOffQuickScroll() throws Exception {
        // Settings are committed before the reader is created, so it reads them when it builds its
        // rows.
        PreferenceManager.getDefaultSharedPreferences(Host.start()).edit()
                .putBoolean("ArabicTextVisible", false).putString("TranslationFontSize", "21")
                .putBoolean("FastScroll", false).commit();
        ActivitySurahDetail reader = reader(0, 0, 0);
        View first = row(reader, 1);
        assertEquals(View.GONE, first.findViewById(R.id.arabic).getVisibility());
        // The translation size is stored as the string "21"; at the default test density that size
        // is 21 pixels.
        assertEquals(21f, ((TextView) first.findViewById(R.id.translation)).getTextSize(), 0.1f);
        assertEquals(View.GONE, reader.findViewById(R.id.quickscroll).getVisibility());
    }

    @Test
    public void favoritesAreMarkedInBothModesAndUnstarred() throws Exception {
        Host.start();
        FavoriteDatabase database = new FavoriteDatabase(RuntimeEnvironment.getApplication());
        // addFavorite takes the zero-based surah index 1, while checkFavorite below asks about
        // surah 2; both mean Al-Baqarah here.
        database.addFavorite("Al-Baqarah", 1, 2);
        database.addFavorite("Al-Baqarah", 1, 1);
        int white = RuntimeEnvironment.getApplication().getColor(android.R.color.white);
        ActivitySurahDetail reader = reader(1, 0, 0);
        // In mode 0 each stored favorite has its ayah number drawn in white.
        for (int i = 1; i <= 2; i++) assertEquals(white, ((TextView) row(reader, i).findViewById(R.id.ayahId)).getCurrentTextColor());

        reader = reader(1, 0, 1);
        // In mode 1 both listed favorites start at full alpha. Unstarring ayah 1 through its
        // dialog dims that row to 0.5 and deletes only that favorite.
        for (int i = 1; i <= 2; i++) assertEquals(1f, row(reader, i).getAlpha(), 0f);
        ayahDialog(reader, 1).findViewById(R.id.favorite).performClick();
        Host.idle();
        assertEquals(0.5f, row(reader, 1).getAlpha(), 0f);
        assertFalse(database.checkFavorite(2, 1));
        assertTrue(database.checkFavorite(2, 2));
    }

    @Test
    public void bookmarkOfFirstSurahShowsInDialogAndResets() throws Exception {
        Host.start();
        ActivitySurahDetail reader = reader(0, 0, 0);
        ayahDialog(reader, 1).findViewById(R.id.bookmark).performClick();
        // Reopening the dialog for the bookmarked ayah shows the filled bookmark icon; a second
        // tap clears the bookmark and the icon goes back to the outline.
        ImageView icon = (ImageView) ayahDialog(reader, 1).findViewById(R.id.bookmark);
        assertEquals(R.drawable.ic_bookmark_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(reader).getInt("BookmarkSurah", 0) < 0);
        icon = (ImageView) ayahDialog(reader, 1).findViewById(R.id.bookmark);
        assertEquals(R.drawable.ic_bookmark_outline_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, and wraps, as on a device
    public void headerShowsNumberAndTitleOnOneLine() throws Exception {
        Host.start();
        // Headers of surah indices 17 and 59 are laid out with native text measuring, and each
        // title must fit on one line.
        for (int surah : new int[] {17, 59}) {
            View header = row(reader(surah, 0, 0), 0);
            assertEquals(1, ((TextView) header.findViewById(R.id.title)).getLineCount());
        }
    }

    /** Put away before its first load has shown the surah, the reader still keeps which surah it reads. */
    @Test
    public void readerPutAwayBeforeItsFirstLoadKeepsItsSurah() throws Exception {
        Host.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySurahDetail.class).putExtra("SelectedSurah", 5);
        Bundle state = new Bundle();
        // The state is saved after create and start only, before the first load has shown the
        // surah.
        Robolectric.buildActivity(ActivitySurahDetail.class, intent).create().start().saveInstanceState(state);
        ActivitySurahDetail again = shown(Robolectric.buildActivity(ActivitySurahDetail.class, intent).setup(state).get());
        // The recreated reader must still show index 5, whose header reads "6.".
        assertEquals("6.", text(row(again, 0), R.id.ayahId));
    }

    @Test
    public void selectedAyahOpensAtItsRowWithSajdaMark() throws Exception {
        Host.start();
        // Opening at ayah 206 scrolls the reader there, so that row is bound. Only that ayah shows
        // the sajda mark, and ayah 205 does not.
        ActivitySurahDetail reader = reader(6, 206, 0);
        assertEquals("206", text(row(reader, 206), R.id.ayahId));
        assertEquals(View.VISIBLE, row(reader, 206).findViewById(R.id.sajda).getVisibility());
        assertEquals(View.GONE, row(reader, 205).findViewById(R.id.sajda).getVisibility());
    }
}
