/*
 * Drives the app's surah list through Robolectric after a later launch and checks what a user
 * finds through the Ajza tab, toolbar search, and the sajdas and supplications screens. Each test
 * starts from Host.laterLaunch and reaches a list through the pager, the tabs or a toolbar item
 * via Host.menu. It reads rows back with the small view helpers, then taps one and uses opened to
 * check the intent sent to ActivitySurahDetail. After every action, Host.idle or Host.await runs
 * so that posted work and background results reach the views before they are read.
 */
package com.pririlia.myquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The Ajza tab, search, sajdas and supplications, from the app's start in single-pane mode. */
@RunWith(RobolectricTestRunner.class)
public class FindingTest {

    /** The pager's current page, checked to be the one the pager shows. */
    private static View page(ActivitySurahList a) {
        // getItem hands back the adapter's fragment for the current position, and the parent check
        // below fails unless that fragment's view is the one attached to the pager, so callers
        // never read a detached view.
        ViewPager pager = a.findViewById(R.id.pager);
        View v = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        assertSame(pager, v.getParent());
        return v;
    }

    /**
     * The tab is selected first so that the query lands on that tab's page; every caller has
     * opened search through the toolbar, so the action bar's custom view holds the field.
     */
    private static EditText search(ActivitySurahList a, int tab, String query) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(tab).select();
        EditText edit = a.getSupportActionBar().getCustomView().findViewById(R.id.search);
        edit.setText(query);
        // Idling the main looper lets the filtering that follows setText reach the list before the
        // caller reads it.
        Host.idle();
        return edit;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The reader was asked for the 0-based surah index and the ayah. */
    private static Intent opened(Activity from, int surahIndex, int ayah) {
        // getNextStartedActivity consumes the intent it returns, so each call checks the next
        // launch. The surah default of -1 fails a missing extra, but an absent ayah passes when 0
        // is expected.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivitySurahDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(surahIndex, next.getIntExtra("SelectedSurah", -1));
        assertEquals(ayah, next.getIntExtra("SelectedAyah", 0));
        return next;
    }

    /** Taps the expandable list's row (group or child) at a flat position. */
    private static void tap(ExpandableListView list, int position) {
        // getChildAt indexes visible children only, so the flat position is offset by the first
        // visible one; with row 9 first, flat position 10 is child 1.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** The shown text of a group (its surah title) or child (its ayah text) row. */
    private static String row(ExpandableListView list, int position) {
        // The position is used directly as a child index, which holds only while the list is
        // scrolled to its top; a row with an R.id.title view is read from it, and any other row
        // from R.id.ayah_text.
        View row = list.getChildAt(position);
        return text(row, row.findViewById(R.id.title) != null ? R.id.title : R.id.ayah_text);
    }

    @Test
    public void ajzaTabListsNamedJuzsWithRubsAndOpensTheAyah() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
        RecyclerView juzs = page(a).findViewById(R.id.recycler_view);
        // The adapter arrives from the app's own thread, so Host.await polls up to 500 times at 20
        // ms while idling the looper.
        Host.await(() -> juzs.getAdapter() != null);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = juzs.getAdapter();
        List<String> names = new ArrayList<>();
        // The asset holds one name per line, and line j names juz j + 1.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(a.getAssets().open("juz_names.txt")))) {
            in.lines().forEach(names::add);
        }
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position is bound into a fresh holder rather than read from visible children,
            // so rows off screen count too; rows of view type 0 are juz headers.
            RecyclerView.ViewHolder row = adapter.createViewHolder(juzs, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (adapter.getItemViewType(i) == 0) headers.add(text(row.itemView, R.id.juz) + " " + text(row.itemView, R.id.text));
        }
        assertEquals(30, headers.size());
        // Besides the 30 headers, the adapter holds 72 further rows.
        assertEquals(72 + 30, adapter.getItemCount());
        for (int j = 0; j < 30; j++) assertEquals((j + 1) + " " + names.get(j), headers.get(j));

        // Child 0 is the first juz header, child 1 its first hizb row, and child 2 a quarter row
        // that shows the secondary hizb view in place of the main one.
        View hizb = juzs.getChildAt(1), quarter = juzs.getChildAt(2);
        assertEquals("1", text(hizb, R.id.hizb));
        assertEquals("(1:1)", text(hizb, R.id.source));
        assertEquals(View.VISIBLE, quarter.findViewById(R.id.hizbSecondary).getVisibility());
        assertEquals(View.GONE, quarter.findViewById(R.id.hizb).getVisibility());
        assertEquals("(2:26)", text(quarter, R.id.source));

        quarter.performClick();
        // The intent carries 0-based index 1 for surah 2, while the translation text below uses
        // the 1-based "2:26".
        ActivitySurahDetail reader = Host.open(opened(a, 1, 26));
        RecyclerView ayahs = reader.findViewById(R.id.recycler_view);
        Host.await(() -> ayahs.getAdapter() != null && ayahs.getChildCount() > 0);
        LinearLayoutManager shown = (LinearLayoutManager) ayahs.getLayoutManager();
        // The reader must scroll so that ayah position 26 is the first visible row.
        assertEquals(26, shown.findFirstVisibleItemPosition());
        assertTrue(text(shown.findViewByPosition(26), R.id.translation).contains(" 2:26."));
    }

    @Test
    public void searchFiltersSurahsFindsAyahsThenClosesBackToTabs() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        TabLayout tabs = a.findViewById(R.id.tabs);
        Host.menu(a, R.id.action_search);
        // While search is open, only two tabs are shown; the three tabs return after back.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Surahs", tabs.getTabAt(0).getText());
        assertEquals("Ayahs", tabs.getTabAt(1).getText());

        search(a, 0, "cow");
        RecyclerView surahs = page(a).findViewById(R.id.recycler_view);
        assertEquals(1, surahs.getAdapter().getItemCount());
        assertEquals("Al-Baqarah", text(surahs.getChildAt(0), R.id.title));
        surahs.getChildAt(0).performClick();
        // A surah row opens at ayah 0 with AyahsMode 0.
        assertEquals(0, opened(a, 1, 0).getIntExtra("AyahsMode", -1));

        EditText edit = search(a, 1, "2:255");
        ExpandableListView ayahs = (ExpandableListView) page(a);
        // One group holds the single match, so flat position 0 is its group row and position 1 its
        // child.
        assertEquals(1, ayahs.getExpandableListAdapter().getGroupCount());
        assertEquals("255", text(ayahs.getChildAt(1), R.id.ayah_number));
        tap(ayahs, 1);
        opened(a, 1, 255);

        // Toggling search again clears the query and the ayah groups; back then restores the Ajza
        // tab, all 114 surahs and the floating button.
        Host.menu(a, R.id.action_search);
        assertEquals("", edit.getText().toString());
        assertEquals(0, ayahs.getExpandableListAdapter().getGroupCount());

        a.onBackPressed();
        Host.idle();
        assertEquals(3, tabs.getTabCount());
        assertEquals("Ajza", tabs.getTabAt(2).getText());
        assertEquals(114, ((RecyclerView) page(a).findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void sajdasMenuListsTheirSurahsExpandedAndOpensTheAyah() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        Host.menu(a, R.id.action_sajdas);
        ActivityExtra extra = Host.open(shadowOf(a).getNextStartedActivity());
        ExpandableListView sajdas = extra.findViewById(R.id.ayah_search_list);
        assertEquals(14, sajdas.getExpandableListAdapter().getGroupCount());
        // getCount includes child rows only of expanded groups, so 14 groups plus 15 children
        // means every group is expanded.
        assertEquals(14 + 15, sajdas.getCount());
        assertEquals("Al-Araf", row(sajdas, 0));
        assertEquals("Sample English translation of ayah 7:206.", row(sajdas, 1));
        tap(sajdas, 1);
        // The first child belongs to Al-Araf, surah 7, so the intent carries index 6 and ayah 206.
        opened(extra, 6, 206);
    }

    @Test
    public void supplicationsMenuListsCategoriesThenACategorysAyahs() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        Host.menu(a, R.id.action_supplications);
        ActivityExtra extra = Host.open(shadowOf(a).getNextStartedActivity());
        ListView categories = extra.findViewById(R.id.listView);
        String[] expected = {"Forgiveness 8", "Guidance 4", "Parents 5", "Patience 2", "Protection 6"};
        for (int i = 0; i < 5; i++) {
            View row = categories.getChildAt(i);
            assertEquals(expected[i], text(row, R.id.title) + " " + text(row, R.id.count));
        }
        // Position 2 is Parents in the alphabetical list above.
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        Host.idle();
        assertEquals("Parents", extra.getSupportActionBar().getTitle());
        ExpandableListView ayahs = extra.findViewById(R.id.ayah_search_list);
        assertEquals(5 + 5, ayahs.getCount());
        assertEquals("Ibrahim", row(ayahs, 0));

        extra.onBackPressed();
        Host.idle();
        assertEquals(extra.getString(R.string.app_name), extra.getSupportActionBar().getTitle());
        // Back from a category rebuilds the list, so it is looked up again before the second tap.
        categories = extra.findViewById(R.id.listView);
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        Host.idle();
        tap((ExpandableListView) extra.findViewById(R.id.ayah_search_list), 1);
        opened(extra, 13, 41);
    }

    /** A filtered or re-filtered list opens the surah of the row tapped; an empty filter lists all. */
    @Test
    public void filteredSurahRowOpensItsOwnSurah() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        Host.menu(a, R.id.action_search);
        search(a, 0, "al");
        // Refining "al" to "al-a" filters the already filtered list; row 1 must still open its own
        // surah, index 6, and not surah index 1.
        search(a, 0, "al-a");
        RecyclerView surahs = page(a).findViewById(R.id.recycler_view);
        assertEquals("7 Al-Araf", text(surahs.getChildAt(1), R.id.number) + " " + text(surahs.getChildAt(1), R.id.title));
        surahs.getChildAt(1).performClick();
        opened(a, 6, 0);
        // An empty surah query lists all surahs again.
        search(a, 0, "");
        assertEquals(114, surahs.getAdapter().getItemCount());
    }

    /** Matches group under their own surah, a tap in a later group opens that group's surah. */
    @Test
    public void ayahMatchesGroupBySurahAndAnEmptyQueryClears() throws Exception {
        ActivitySurahList a = Host.laterLaunch();
        Host.menu(a, R.id.action_search);
        search(a, 1, "7:20");
        ExpandableListView found = (ExpandableListView) page(a);
        ExpandableListAdapter groups = found.getExpandableListAdapter();
        int[] surahs = {7, 17, 27, 37, 47, 57, 67, 77};
        assertEquals(surahs.length, groups.getGroupCount());
        for (int g = 0; g < surahs.length; g++) {
            // Surah 7's group holds eight matches ending at ayah 206, and every later group holds
            // only ayah 20.
            assertEquals(g == 0 ? 8 : 1, groups.getChildrenCount(g));
            // Group and child views are built straight from the adapter, so groups off screen are
            // checked too.
            View group = groups.getGroupView(g, true, null, found);
            assertEquals(String.valueOf(surahs[g]), text(group, R.id.surah_number));
            String last = text(groups.getChildView(g, groups.getChildrenCount(g) - 1, true, null, found), R.id.ayah_number);
            assertEquals(g == 0 ? "206" : "20", last);
        }
        // Group 0 and its eight children fill flat rows 0 to 8, so row 9 is surah 17's group and
        // row 10 its ayah 20, sent as index 16.
        found.setSelection(9);
        Host.idle();
        assertEquals("Al-Isra", text(found.getChildAt(0), R.id.surah_title));
        tap(found, 10);
        opened(a, 16, 20);

        search(a, 1, "");
        // Unlike the surah tab, an empty ayah query leaves no groups at all.
        assertEquals(0, found.getExpandableListAdapter().getGroupCount());
    }
}
