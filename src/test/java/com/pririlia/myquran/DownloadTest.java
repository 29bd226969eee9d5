/*
 * Robolectric tests that drive the app's screens against the server Host.startServer runs once for
 * the class. They cover translation downloads, selection and deletion in settings, recitation
 * downloads from the surah rows, and the player panel and its notification. Most tests start from
 * Host.laterLaunch and reach each screen through taps, menu items, and started intents opened with
 * Host.open. Work that finishes later is waited for with Host.await or Host.idle. The helpers find
 * views by their text, climb to the clickable row, force a RecyclerView layout so a row exists,
 * bind PlayerService, and download surahs 1 to 3 in advance.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririlia.myquran.callback.AudioDownloadListener;
import com.pririlia.myquran.data.PlayerDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.preferences.ActivityPreferences;
import com.pririlia.myquran.threads.PlayerService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Translations, audio downloads and the player, against the stand-in download server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The folder name and file prefix of recitations downloaded in tests that pick no reciter. The
     * server path and recitation() are both built from it.
     */
    static final String RECITER = "Abdullah_Ibn_Ali_Basfar";

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the whole class rather than once per test.
        Host.startServer();
    }

    /** A missing translation downloads with the progress dialog, is selected and read. */
    @Test
    public void missingTranslationDownloadsThenReaderShowsIt() throws Exception {
        Activity list = Host.laterLaunch();
        Activity settings = settings(list, "Translation");
        tap(settings, "Русский");
        // Read right after the tap, before any idling, so this is the dialog the tap opened.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Host.await(() -> !dialog.isShowing());
        // The dialog closes only after its progress reaches 100.
        assertEquals(100, dialog.getProgress());
        // A finished download also selects the translation.
        assertEquals("ru", Translations.getQuranTranslation(list));
        RadioButton radio = row(find(settings, "Русский")).findViewById(R.id.translation_radio);
        assertTrue(radio.isChecked());
        // The first Back leaves the translation page, and the idle lets that pop finish. The
        // second Back finishes the settings screen.
        settings.onBackPressed();
        Host.idle();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Row 0 is surah 1, and the reader must show the downloaded translation of its first ayah.
        row(list, 0).performClick();
        Activity reader = Host.open(shadowOf(list).getNextStartedActivity());
        Host.await(() -> find(reader, "Пример русского перевода аята 1:1.") != null);
    }

    /** Recreated during a download, as on a rotation, the screen shows the download's dialog in its own window. */
    @Test
    public void recreatedScreenShowsTheDownloadDialog() throws Exception {
        Activity list = Host.laterLaunch();
        Host.menu(list, R.id.action_settings);
        ActivityController<ActivityPreferences> controller = Robolectric.buildActivity(ActivityPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup();
        tap(controller.get(), "Translation");
        Host.idle();
        tap(controller.get(), "Русский");
        // Recreated while the download runs. The last shown dialog must belong to the new activity
        // instance, which is compared through the base context of the dialog's context.
        controller.recreate();
        Host.await(() -> "ru".equals(Translations.getQuranTranslation(list)));
        Dialog last = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertSame(controller.get(), ((ContextWrapper) last.getContext()).getBaseContext());
    }

    /** A downloaded entry is selected at once; edit mode deletes checked files, never the selected one. */
    @Test
    public void editModeDeletesCheckedFilesButNeverTheSelected() throws Exception {
        Activity list = Host.laterLaunch();
        Activity settings = settings(list, "Translation");
        tap(settings, "Русский");
        Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        File ru = list.getDatabasePath("quran_ru");
        File en = list.getDatabasePath("quran_en");
        // English needs no download: it is selected at once, and the single shown dialog is still
        // the one from Russian.
        tap(settings, "English");
        assertEquals("en", Translations.getQuranTranslation(list));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Host.menu(settings, R.id.action_reciter_edit);
        // Formatter's output is lowercased to match the size text shown for the ru file in edit
        // mode.
        assertNotNull(find(settings, Formatter.formatFileSize(list, ru.length()).toLowerCase()));
        // In edit mode these taps check both files, but delete removes only ru, because en is the
        // selected one.
        tap(settings, "Русский");
        tap(settings, "English");
        Host.menu(settings, R.id.action_reciter_delete);
        assertFalse(ru.exists());
        assertTrue(en.exists());
        assertEquals("en", Translations.getQuranTranslation(list));
        // After the deletion, a row shows the size "0 b".
        assertNotNull(find(settings, "0 b"));
    }

    /** Without network the snackbar offers the settings; a cancelled download leaves no file. */
    @Test
    public void noNetworkGivesSnackbarAndCancelLeavesNoFile() throws Exception {
        Activity list = Host.laterLaunch();
        Activity settings = settings(list, "Translation");
        ConnectivityManager connectivity = list.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network info is kept, so the second attempt can be made online.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(settings, "Русский");
        Host.idle();
        assertNotNull(find(settings, "No internet connection"));
        settings.findViewById(R.id.snackbar_action).performClick();
        // The snackbar's action opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        tap(settings, "Русский");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancelled at once. Waiting for the pool to go idle too means the download thread has
        // ended before the file check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(() -> !dialog.isShowing() && threadsDone());
        assertFalse(list.getDatabasePath("quran_ru").exists());
        assertEquals("en", Translations.getQuranTranslation(list));
    }

    /** Surah rows, the last one too, download their recitations with progress and stop, then offer play. */
    @Test
    public void rowsDownloadRecitationsThenOfferPlay() throws Exception {
        Activity list = Host.laterLaunch();
        // Position 35 is surah 36, and 113 is the last row, surah 114; getAvailable and recitation
        // take the 1-based position + 1.
        for (int position : new int[] {35, 113}) {
            row(list, position).findViewById(R.id.download).performClick();
            // Checked straight after the click, before any await lets the download go on.
            assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.progress).getVisibility());
            assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.stop).getVisibility());
            Host.await(() -> row(list, position).findViewById(R.id.play).getVisibility() == View.VISIBLE);
            assertTrue(new PlayerDatabase(list).getAvailable(RECITER).get(position + 1));
            assertTrue(recitation(list, RECITER, position + 1).length() > 0);
        }
    }

    /** Offline, or online with a recitation the server lacks, a row's download records nothing and offers download again. */
    @Test
    public void failedRowDownloadOffersDownloadAgain() throws Exception {
        Activity list = Host.laterLaunch();
        // Surah 1's file for RECITER under the server's html root; renaming it away leaves the
        // server without it.
        File served = new File("target/server/html/myQuran/common/recitations/" + RECITER + "/" + RECITER + "_1.mp3");
        File away = new File(served.getPath() + ".away");
        assertTrue(served.renameTo(away));
        try {
            // Pass 0 runs online with the file missing. Pass 1 restores the file and drops the
            // network, so each pass fails for a different reason.
            for (int i = 0; i < 2; i++) {
                // The rename is inside the condition, so the network is dropped only once the file
                // is back.
                if (i == 1 && away.renameTo(served)) {
                    shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
                }
                row(list, 0).findViewById(R.id.download).performClick();
                // Waits until the pool is idle and the progress bar has gone before checking the
                // row.
                Host.await(() -> threadsDone() && row(list, 0).findViewById(R.id.progress).getVisibility() != View.VISIBLE);
                assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.download).getVisibility());
                // Neither failure records any surah of RECITER as available.
                assertEquals(0, new PlayerDatabase(list).getAvailable(RECITER).size());
            }
        } finally {
            // Puts the server file back even when an assertion fails. After pass 1 it is already
            // back, and this rename finds nothing to move.
            away.renameTo(served);
        }
    }

    /** The list recreated, as on a rotation, still offers its rows' downloads. */
    @Test
    public void recreatedListStillOffersDownloads() throws Exception {
        ActivityController<ActivitySurahList> controller = Host.surahList();
        controller.recreate();
        Host.idle();
        // The recreated list rebinds its rows with download shown for surah 1.
        assertEquals(View.VISIBLE, row(controller.get(), 0).findViewById(R.id.download).getVisibility());
    }

    /** After another reciter is picked in settings, a row downloads his recitation and the FAB's panel plays it. */
    @Test
    public void pickedReciterRowDownloadsAndPlaysFromFab() throws Exception {
        Activity list = Host.laterLaunch();
        Activity settings = settings(list, "Reciter");
        // Picks the reciter by its shown name; the files go under its underscored folder name.
        tap(settings, "Saad Al-Ghamdi");
        settings.onBackPressed();
        Host.idle();
        settings.onBackPressed();
        // Row 17 is surah 18.
        row(list, 17).findViewById(R.id.download).performClick();
        Host.await(() -> row(list, 17).findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(recitation(list, "Saad_Al_Ghamdi", 18).length() > 0);
        // With a recitation on the device, the FAB opens the player panel instead of the no-audio
        // dialog.
        list.findViewById(R.id.fab).performClick();
        Host.idle();
        View panel = list.findViewById(R.id.player);
        assertNotNull(find(panel, "Saad Al-Ghamdi"));
        panel.findViewById(R.id.play).performClick();
        PlayerService player = service(list);
        // getPlayingIndex is 1-based: 18 for row 17.
        assertEquals(18, player.getPlayingIndex());
        assertTrue(player.isPlaying());
    }

    /** Progress rises to 100, then finish names the surah, now available; a stopped one is not listed. */
    @Test
    public void downloadReportsProgressThenSurahAndStopLeavesNothing() throws Exception {
        Activity list = Host.laterLaunch();
        PlayerService player = service(list);
        List<Integer> seen = new ArrayList<>();
        // 0-based index 1 is surah 2, which onFinishDownloading reports as 2.
        player.downloadAudio(new AudioDownloadListener() {
            public void onStartDownload() {
            }

            public void onDownloading(int percent) {
                // Each percent must be strictly above the one before it.
                assertTrue(seen.isEmpty() || percent > seen.get(seen.size() - 1));
                seen.add(percent);
            }

            public void onFinishDownloading(int surah) {
                // A finish is stored negated so it can share the list with percents: -2 means
                // surah 2 finished.
                seen.add(-surah);
            }

            public void onError() {
            }
        }, 1);
        Host.await(() -> seen.contains(-2));
        // The entry just before the finish marker is the last percent, which must be 100.
        assertEquals(100, (int) seen.get(seen.size() - 2));
        // A finished download no longer counts among the service's downloads.
        assertEquals(0, player.getDownloads().size());
        assertTrue(player.isAvailable(2));

        View row = row(list, 0);
        row.findViewById(R.id.download).performClick();
        row.findViewById(R.id.stop).performClick(); // before the looper hands back any result
        Host.await(DownloadTest::threadsDone);
        assertEquals(0, player.getDownloads().size());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.download).getVisibility());
        // Surah 1 stays unrecorded; getAvailable is keyed by the 1-based number.
        assertFalse(new PlayerDatabase(list).getAvailable(RECITER).get(1));
    }

    /** The FAB tells there is no audio, then opens the player: play, skip, pause, seek, times, repeat. */
    @Test
    public void fabOpensPlayerThatPlaysSkipsSeeksAndRepeats() throws Exception {
        Activity list = Host.laterLaunch();
        // With nothing downloaded, the FAB shows a dialog with the no-audio message.
        list.findViewById(R.id.fab).performClick();
        Host.idle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                list.getString(R.string.no_available_audio)));
        // Surahs 1 to 3 are downloaded, so the second FAB tap opens the panel.
        PlayerService player = audio(list);
        list.findViewById(R.id.fab).performClick();
        Host.idle();
        View panel = list.findViewById(R.id.player);
        assertNotNull(find(panel, "Abdullah Basfar"));
        // Expected 1-based playing index after each click: play starts surah 1, two forwards reach
        // 3, backward goes back to 2, and the second play pauses on 2.
        int[] buttons = {R.id.play, R.id.forward, R.id.forward, R.id.backward, R.id.play};
        int[] playing = {1, 2, 3, 2, 2};
        for (int i = 0; i < buttons.length; i++) {
            panel.findViewById(buttons[i]).performClick();
            assertEquals(playing[i], player.getPlayingIndex());
            // i < 4 holds for every click but the last play, which pauses.
            assertEquals(i < 4, player.isPlaying());
        }
        Host.idle(); // the ticks the panel's timer posted while playing
        SeekBar seek = panel.findViewById(R.id.seek);
        // A progress of 15 becomes position 15000 ms. The panel then shows 00:15 elapsed and
        // -00:45 remaining, a 60-second track in all.
        seek.setProgress(15);
        ((FragmentPlayer) ((AppCompatActivity) list).getSupportFragmentManager()
                .findFragmentByTag(FragmentPlayer.class.getName())).onStopTrackingTouch(seek);
        Host.idle();
        assertEquals(15000, player.getPosition());
        assertNotNull(find(panel, "00:15"));
        assertNotNull(find(panel, "-00:45"));
        panel.findViewById(R.id.repeat).performClick();
        // Repeat is kept in the default preferences under RepeatTrack.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("RepeatTrack", false));
    }

    /** A FAB tap before the player service connects waits for it; then it tells there is no audio. */
    @Test
    public void fabBeforePlayerConnectsWaitsForIt() throws Exception {
        Host.laterLaunch();
        // Run for both screens that have the FAB. ShadowDialog is reset on each pass, so the null
        // check sees only that pass's dialogs.
        for (Class<? extends Activity> screen : Arrays.asList(ActivitySurahList.class, ActivitySurahDetail.class)) {
            ShadowDialog.reset();
            // Stops short of visible(). The first tap is made in that state and must show no
            // dialog; the tap after visible() must show one.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(RuntimeEnvironment.getApplication(), screen)).create().start().postCreate(null).resume();
            View fab = controller.get().findViewById(R.id.fab);
            fab.performClick();
            assertNull(ShadowDialog.getLatestDialog());
            controller.visible();
            fab.performClick();
            Host.idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** A row's play plays its surah and opens the panel; the notification's actions reach the service. */
    @Test
    public void rowPlaysSurahAndNotificationActionsReachService() throws Exception {
        ActivityController<ActivitySurahList> controller = Host.surahList();
        Activity list = controller.get();
        PlayerService player = audio(list);
        // Row 2 is surah 3.
        row(list, 2).findViewById(R.id.play).performClick();
        Host.idle();
        assertEquals(3, player.getPlayingIndex());
        assertTrue(player.isPlaying());
        ImageView button = list.findViewById(R.id.player).findViewById(R.id.play);
        // Cycles the screen as if it were left and then returned to. The panel button fetched
        // earlier must still show the player's state afterwards.
        controller.pause().stop().restart().start().resume();

        NotificationManager notifications = list.getSystemService(NotificationManager.class);
        // The notification is looked up under the id the service posts it with, and its three
        // actions are sent in order.
        Notification shown = shadowOf(notifications).getNotification(1991);
        // Expected playing state after each action: paused, playing again, then stopped with the
        // notification gone.
        boolean[] playingAfter = {false, true, false};
        for (int i = 0; i < 3; i++) {
            // Cleared so that getNextStartedService returns the intent of this action.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            shown.actions[i].actionIntent.send();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
            // The recorded intent is handed to the service by hand, with start ids 1 to 3.
            player.onStartCommand(started, 0, i + 1);
            assertEquals(playingAfter[i], player.isPlaying());
            assertEquals(playingAfter[i] ? R.drawable.ic_player_pause_24dp : R.drawable.ic_player_play_24dp,
                    shadowOf(button.getDrawable()).getCreatedFromResId());
        }
        assertNull(shadowOf(notifications).getNotification(1991));
    }

    /** Previous at the first and next at the last stay; an ending track repeats or goes on, and the last pauses. */
    @Test
    public void endsOfPlaylistAndRepeat() throws Exception {
        Activity list = Host.laterLaunch();
        PlayerService player = audio(list);
        // playAudio(0) starts surah 1, and previousTrack leaves it there because it is the first.
        player.playAudio(0);
        player.previousTrack();
        assertEquals(1, player.getPlayingIndex());
        player.setRepeat(true);
        // With repeat on, the ended track plays again as surah 1.
        end();
        assertEquals(1, player.getPlayingIndex());
        assertTrue(player.isPlaying());
        player.setRepeat(false);
        // With repeat off, the end moves on to surah 2.
        end();
        assertEquals(2, player.getPlayingIndex());
        // From 2, two nexts stop at 3, the last of the three downloaded.
        player.nextTrack();
        player.nextTrack();
        assertEquals(3, player.getPlayingIndex());
        // The last track's end keeps it as the current track but paused.
        end();
        assertEquals(3, player.getPlayingIndex());
        assertFalse(player.isPlaying());
    }

    /** Settings from the list's menu, then the page of the given title. */
    static Activity settings(Activity list, String page) throws Exception {
        Host.menu(list, R.id.action_settings);
        Activity settings = Host.open(shadowOf(list).getNextStartedActivity());
        tap(settings, page);
        // Lets the page's fragment appear before the caller taps inside it.
        Host.idle();
        return settings;
    }

    /** Downloads the server's recitations of surahs 1-3, as the rows do. */
    static PlayerService audio(Activity list) throws Exception {
        PlayerService player = service(list);
        for (int i = 0; i < 3; i++) {
            // No listener is needed. Each download is awaited before the next starts, so an empty
            // downloads map marks this one done.
            player.downloadAudio(null, i);
            Host.await(() -> player.getDownloads().size() == 0);
        }
        return player;
    }

    static PlayerService service(Context context) {
        // An array lets the anonymous connection hand back the service. Host.idle runs before
        // bound[0] is read, so the connection callback has had its turn on the main looper.
        PlayerService[] bound = new PlayerService[1];
        context.bindService(new Intent(context, PlayerService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((PlayerService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        return bound[0];
    }

    /** Where the download job leaves a reciter's recitation of a surah. */
    static File recitation(Context context, String reciter, int surah) {
        return new File(context.getFilesDir(), reciter + "/" + reciter + "_" + surah + ".mp3");
    }

    /** Lets the playing track run to its end. */
    static void end() {
        // One second longer than the 60-second track the panel's times show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    /** Taps the row that shows the text. */
    static void tap(Activity activity, String text) {
        // The text must sit inside a view that has a click listener.
        row(find(activity, text)).performClick();
    }

    static View row(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The download threads have ended. */
    static boolean threadsDone() {
        // Counts running threads in AsyncTask's shared pool; 0 means no download task is active.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    static View row(Activity list, int position) {
        RecyclerView surahs = list.findViewById(R.id.recycler_view);
        // Scrolling brings the row into the adapter's bound range, and the forced layout below
        // makes its holder exist now.
        surahs.scrollToPosition(position);
        // lays the rows out now, as the next frame would
        surahs.measure(exactly(surahs.getWidth()), exactly(surahs.getHeight()));
        surahs.layout(surahs.getLeft(), surahs.getTop(), surahs.getRight(), surahs.getBottom());
        // Returns null until a layout has bound this position, hence the measure and layout above.
        return surahs.findViewHolderForAdapterPosition(position).itemView;
    }

    static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text matches exactly, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
