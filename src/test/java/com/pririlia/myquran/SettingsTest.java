/*
 * Covers the first-run wizard (Intro), the settings screens hosted by ActivityPreferences, picking
 * reciters and deleting their audio, and the rate dialog, then tests RateCounter on its own. Most
 * tests begin with surahList(), which skips the wizard and opens the surah list, and reach
 * settings through its menu. Fragments are found either by tag or in the R.id.container slot after
 * Host.idle. Downloaded audio is faked by audio(), which writes a file and adds a PlayerDatabase
 * row. The player is read from FragmentPlayer's static playerService field by reflection. State
 * passes between screens through the default SharedPreferences.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlia.myquran.data.PlayerDatabase;
import com.pririlia.myquran.data.RateCounter;
import com.pririlia.myquran.preferences.ActivityPreferences;
import com.pririlia.myquran.preferences.FragmentAbout;
import com.pririlia.myquran.preferences.FragmentPreferences;
import com.pririlia.myquran.preferences.FragmentReciterSettings;
import com.pririlia.myquran.preferences.FragmentTranslationSettings;
import com.pririlia.myquran.threads.PlayerService;

import net.xpece.android.support.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The setup wizard, settings, reciters and the rate dialog, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Reciter keys used both as preference values and as folder names. In the reciter list, row 0
     * is Basfar, the default, and row 1 is Alafasy.
     */
    private static final String BASFAR = "Abdullah_Ibn_Ali_Basfar", ALAFASY = "Mishary_Rashid_Alafasy";

    @Test
    public void wizardStepsForwardAndBackThenDoneOpensSurahList() throws Exception {
        Intro intro = (Intro) Host.start();
        View begin = intro.findViewById(R.id.begin);
        // The begin button steps forward, back steps one page back, and Up does the same on page
        // 3. On page 3 the button reads the done text, and the tap after that stores FirstLaunch
        // false and opens the surah list.
        begin.performClick();
        page(intro, 1);
        begin.performClick();
        page(intro, 2);
        intro.onBackPressed();
        page(intro, 1);
        begin.performClick();
        begin.performClick();
        page(intro, 3);
        assertEquals(intro.getString(R.string.intro_done), ((TextView) begin).getText().toString());
        up(intro);
        page(intro, 2);
        begin.performClick();
        begin.performClick();
        assertFalse(prefs().getBoolean("FirstLaunch", true));
        assertEquals(ActivitySurahList.class, Host.open(next(intro)).getClass());
    }

    @Test
    public void skipOnFirstPageStoresFirstLaunchAndOpensSurahList() throws Exception {
        // surahList() taps skip on the first page, which alone must clear FirstLaunch.
        surahList();
        assertFalse(prefs().getBoolean("FirstLaunch", true));
    }

    @Test
    public void settingsFromSurahListShowSummariesFontsShareAndAbout() throws Exception {
        ActivityPreferences a = settings(surahList());
        FragmentPreferences f = fragment(a);
        // Default summaries and font sizes on a fresh install.
        assertEquals("English", summary(f, "QuranTranslation"));
        assertEquals("English", summary(f, "TafsirTranslation"));
        assertEquals("Abdullah Basfar", summary(f, "QuranReciter"));
        assertEquals("30", ((ListPreference) f.findPreference("ArabicFontSize")).getValue());
        assertEquals("15", ((ListPreference) f.findPreference("TranslationFontSize")).getValue());

        f.findPreference("ShareApp").performClick();
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.pririlia.myquran"));

        f.findPreference("AboutApp").performClick();
        // About replaces the main page in the container. Back and Up both return to the same
        // fragment instance, and only a back on the main page finishes the activity.
        assertTrue(page(a) instanceof FragmentAbout);
        a.onBackPressed();
        assertSame(f, page(a));
        f.findPreference("AboutApp").performClick();
        page(a);
        up(a);
        assertSame(f, page(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void surahScreenMenuOpensReciterTranslationAndSettingsPages() throws Exception {
        ActivitySurahList list = surahList();
        RecyclerView surahs = list.findViewById(R.id.recycler_view);
        surahs.getChildAt(0).performClick();
        Activity detail = Host.open(next(list));
        int[] items = {R.id.change_reciter, R.id.change_translation, R.id.change_settings};
        Class<?>[] pages = {FragmentReciterSettings.class, FragmentTranslationSettings.class, FragmentPreferences.class};
        // Each reader menu item opens ActivityPreferences at its own page, and Up there finishes
        // the activity instead of showing the main settings.
        for (int i = 0; i < 3; i++) {
            Host.menu(detail, items[i]);
            ActivityPreferences a = Host.open(next(detail));
            assertEquals(pages[i], page(a).getClass());
            up(a);
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void pickedReciterReachesPlayerAndEditModeDeletesItsAudio() throws Exception {
        ActivityPreferences a = settings(surahList());
        File dir = audio(ALAFASY, 1000);
        ListView rows = reciters(a);
        // Picking a reciter must reach the running player at once: its path changes, and the surah
        // 1 audio seeded above counts as available.
        rows.getChildAt(1).performClick();
        assertEquals(ALAFASY, prefs().getString("QuranReciter", null));
        PlayerService player = player();
        assertEquals(ALAFASY, player.getReciterPath());
        assertTrue(player.isAvailable(1));

        Host.menu(a, R.id.action_reciter_edit);
        TextView size = rows.getChildAt(1).findViewById(R.id.size);
        assertTrue(size.isShown());
        // Edit mode shows each reciter's stored size, here 1000 bytes, formatted and lowercased.
        assertEquals(Formatter.formatFileSize(a, 1000).toLowerCase(), size.getText().toString());
        // In edit mode a tap checks the row instead of picking it; delete then removes the folder
        // and the database rows, and leaves the player empty.
        rows.getChildAt(1).performClick();
        Host.menu(a, R.id.action_reciter_delete);
        assertFalse(dir.exists());
        assertEquals(0, new PlayerDatabase(a).getAvailable(ALAFASY).size());
        assertTrue(player.isPlayerEmpty());
    }

    @Test
    public void rateFromSettingsMailsBelowFourAndOpensStoreFromFour() throws Exception {
        ActivityPreferences a = settings(surahList());
        // RateCount is set to 7 first; rating 3, below 4, must open a mail chooser
        // (message/rfc822) and reset the count to 0.
        prefs().edit().putInt("RateCount", 7).commit();
        fragment(a).findPreference("RateApp").performClick();
        Dialog dialog = emoji(3);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(0, prefs().getInt("RateCount", -1));
        // The dialog closes after a short delay, so the looper is advanced 50 ms before checking.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(dialog.isShowing());

        fragment(a).findPreference("RateApp").performClick();
        emoji(4);
        // A rating of 4 or more opens the market link and stops future prompts through
        // RateCountCancelled.
        assertEquals(Uri.parse("market://details?id=com.pririlia.myquran"), next(a).getData());
        assertTrue(prefs().getBoolean("RateCountCancelled", false));
    }

    @Test
    public void rateDialogAtCountFifteenOpensWebStoreWithoutStoreAppThenStopsAsking() throws Exception {
        ActivitySurahList list = surahList();
        RecyclerView surahs = list.findViewById(R.id.recycler_view);
        prefs().edit().putInt("RateCount", 14).commit();
        // At 14 the tap raises the count to 15 and shows the rate dialog instead of opening the
        // reader, so nothing has started yet.
        surahs.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.pririlia.myquran");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store URL gets a handler, and checkActivities(true) makes unresolvable
        // intents fail to start, so the app must fall back from the market link to the web link.
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog dialog = emoji(5);
        assertEquals(web, next(list).getData());

        shadowOf(list.getMainLooper()).idleFor(Duration.ofMillis(50));
        // With the count back at 14 the next tap opens the reader: no new dialog is created,
        // because the earlier rating stopped the asking.
        prefs().edit().putInt("RateCount", 14).commit();
        surahs.getChildAt(1).performClick();
        assertEquals(ActivitySurahDetail.class.getName(), next(list).getComponent().getClassName());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void visibilitySwitchesNeverBothOff() throws Exception {
        ActivitySurahList list = surahList();
        FragmentPreferences f = fragment(settings(list));
        Preference arabic = f.findPreference("ArabicTextVisible"), translation = f.findPreference("TranslationTextVisible");
        // Turning either text off disables the other switch, so both can never be off. A freshly
        // opened settings page applies the same rule from the stored values.
        arabic.performClick();
        assertFalse(translation.isEnabled());
        arabic.performClick();
        assertTrue(translation.isEnabled());
        translation.performClick();
        assertFalse(arabic.isEnabled());
        assertFalse(fragment(settings(list)).findPreference("ArabicTextVisible").isEnabled());
    }

    @Test
    public void summariesFollowStoredCodesAndTheReciterPicked() throws Exception {
        ActivitySurahList list = surahList();
        // Stored codes are shown by language name: both "ru" and "tafsir_ru" read as Русский.
        prefs().edit().putString("QuranTranslation", "ru").putString("TafsirTranslation", "tafsir_ru").commit();
        ActivityPreferences a = settings(list);
        FragmentPreferences f = fragment(a);
        assertEquals("Русский", summary(f, "QuranTranslation"));
        assertEquals("Русский", summary(f, "TafsirTranslation"));
        // Row 2 is Saad Al-Ghamdi. Back returns to the main page, which must show the new reciter.
        reciters(a).getChildAt(2).performClick();
        a.onBackPressed();
        page(a);
        assertEquals("Saad Al-Ghamdi", summary(f, "QuranReciter"));
    }

    @Test
    public void deleteRemovesOnlyReciterStillChecked() throws Exception {
        ActivityPreferences a = settings(surahList());
        File kept = audio(BASFAR, 500), deleted = audio(ALAFASY, 700);
        ListView rows = reciters(a);
        Host.menu(a, R.id.action_reciter_edit);
        // Row 0 is tapped twice, checked then unchecked, so only Alafasy stays checked and is
        // deleted. Basfar's file, database row and player availability must all survive.
        rows.getChildAt(0).performClick();
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        Host.menu(a, R.id.action_reciter_delete);
        assertFalse(deleted.exists());
        assertTrue(new File(kept, BASFAR + "_1.mp3").exists());
        assertTrue(new PlayerDatabase(a).getAvailable(BASFAR).get(1));
        assertTrue(player().isAvailable(1));
    }

    @Test
    public void rateCounterWrapsAfterFifteenAndStopsOnceCancelled() {
        SharedPreferences p = prefs();
        RateCounter counter = new RateCounter(p);
        p.edit().putInt("RateCount", 14).commit();
        // 14 becomes 15, and the next update wraps back to 0.
        counter.updateCount();
        assertEquals(15, counter.getCount());
        counter.updateCount();
        assertEquals(0, counter.getCount());
        counter.setCancelled();
        // Cancelling is stored in the preferences, so a new counter on the same preferences
        // neither counts nor forgets it.
        RateCounter later = new RateCounter(p);
        later.updateCount();
        assertEquals(0, later.getCount());
        assertTrue(later.isCancelled());
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ActivitySurahList surahList() throws Exception {
        Intro intro = (Intro) Host.start();
        intro.findViewById(R.id.skip).performClick();
        return Host.open(next(intro));
    }

    private static ActivityPreferences settings(ActivitySurahList list) throws Exception {
        Host.menu(list, R.id.action_settings);
        return Host.open(next(list));
    }

    private static FragmentPreferences fragment(ActivityPreferences a) {
        // The main preferences fragment is registered under its class name as its tag.
        return (FragmentPreferences) a.getSupportFragmentManager().findFragmentByTag(FragmentPreferences.class.getName());
    }

    private static android.support.v4.app.Fragment page(ActivityPreferences a) {
        // Idling first lets pending fragment transactions commit, so the container holds the page
        // just requested.
        Host.idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String summary(FragmentPreferences f, String key) {
        return f.findPreference(key).getSummary().toString();
    }

    /** Shows the wizard page of the given step (1-3): its container alone and its title. */
    private static void page(Intro intro, int step) {
        int[] containers = {R.id.container_1, R.id.container_2, R.id.container_3};
        int[] titles = {R.string.intro_translation, R.string.intro_tafsir, R.string.intro_reciter};
        // Exactly the container of the given step is shown, the other two are hidden, and the
        // title matches that step.
        for (int i = 0; i < 3; i++) assertEquals(i + 1 == step, intro.findViewById(containers[i]).isShown());
        assertEquals(intro.getString(titles[step - 1]), ((TextView) intro.findViewById(R.id.title)).getText().toString());
    }

    /** Taps the action bar's Up arrow. */
    private static void up(Activity activity) {
        // A RoboMenuItem carrying android.R.id.home stands for the Up arrow; idling lets any
        // fragment change it causes finish.
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        Host.idle();
    }

    private static ListView reciters(ActivityPreferences a) {
        fragment(a).findPreference("QuranReciter").performClick();
        // page() idles so the reciter page is attached before its ListView is looked up.
        page(a);
        return a.findViewById(R.id.listView);
    }

    /** Taps emoji number n in the rate dialog on screen. */
    private static Dialog emoji(int n) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(R.id.emojiRating)).getChildAt(n - 1).performClick();
        return dialog;
    }

    /** A reciter's recitation of surah 1 as the download job leaves it: file and Playlist row. */
    private static File audio(String reciter, int bytes) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), reciter);
        dir.mkdirs();
        // The file is named reciter_1.mp3 and filled with the given number of zero bytes, so its
        // size is known exactly.
        try (FileOutputStream out = new FileOutputStream(new File(dir, reciter + "_1.mp3"))) {
            out.write(new byte[bytes]);
        }
        new PlayerDatabase(RuntimeEnvironment.getApplication()).addAudioData(reciter, 1);
        return dir;
    }

    private static PlayerService player() throws Exception {
        // playerService is a static field, so it is read with a null instance.
        Field field = FragmentPlayer.class.getDeclaredField("playerService");
        field.setAccessible(true);
        return (PlayerService) field.get(null);
    }
}
