/*
 * Hosts a tabbed pager of surah list, favorites and ajza pages, and swaps it for a two-page
 * surah/ayah search pager while search is open. Selections go to a separate detail activity, or in
 * two-pane layout to an ayah list fragment in the same window. The player service is bound in
 * onResume and unbound in onStop; once connected it is handed to the surah list and player
 * fragments, and playback callbacks refresh the surah list. Search state lives in a static flag so
 * it outlives recreation, while the typed text and search tab travel through the saved-instance
 * bundle. Preference changes update the reciter, translation and text in two-pane mode, and a
 * stored rate counter limits FAB taps and surah opens and triggers the rate dialog.
 */
package com.pririlia.myquran;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.callback.AudioPlayback;
import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.Bookmark;
import com.pririlia.myquran.data.RateCounter;
import com.pririlia.myquran.preferences.ActivityPreferences;
import com.pririlia.myquran.preferences.FragmentPreferences;
import com.pririlia.myquran.preferences.FragmentReciterSettings;
import com.pririlia.myquran.preferences.RateAppController;
import com.pririlia.myquran.threads.PlayerService;
import com.pririlia.myquran.ui.AyahDialog;
import com.pririlia.myquran.ui.MainPagerAdapter;
import com.pririlia.myquran.ui.ScrollAwareFabBehavior;

import java.util.ArrayList;
import java.util.List;

public class ActivitySurahList extends AppCompatActivity
        implements AudioPlayback.OnAudioPlaybackListener, View.OnClickListener, AdapterView.OnItemClickListener,
        OnAyahSelectListener, SharedPreferences.OnSharedPreferenceChangeListener,
        FragmentReciterSettings.OnReciterSettingsChangedListener {

    /**
     * Kept static so the pages are built only once per process; after a recreation, such as a
     * rotation, they stay the keys the pager finds the restored pages by. Index order 0 surah
     * list, 1 favorites, 2 ajza must match the titles array.
     */
    private static List<Fragment> fragments;
    /**
     * Static, so it survives recreation; onCreate reads it to pick the pager set and
     * onCreateOptionsMenu reads it to pick the search icon.
     */
    private static boolean isSearchOpen;
    /**
     * Bundle keys, written by onSaveInstanceState only while search is open.
     */
    private static final String SEARCH_TEXT = "SearchText";
    private static final String SEARCH_MODE = "SearchMode";

    private MainPagerAdapter adapter;
    private ViewPager pager;
    private FragmentSurahList fragmentSurahList;
    private FragmentFavorites fragmentFavorites;
    private TabLayout tabs;
    private String[] titles;
    /**
     * Index 0 surahs, 1 ayahs, matching the order of searchFragments.
     */
    private String[] searchTitles = new String[2];
    /**
     * Null until the first onServiceConnected; the FAB click checks for that before using it.
     */
    private PlayerService playerService;
    /**
     * Set from bindService's return value in onResume, then set true again on connect and cleared
     * on disconnect or unbind.
     */
    private boolean isPlayerBound;
    private LayoutInflater inflater;
    private FloatingActionButton fab;
    private RateCounter rateCounter;
    private RateAppController rateAppController;
    private SharedPreferences preferences;
    private EditText searchEdit;
    private MenuItem searchItem, bookmarkItem;
    /**
     * Unlike fragments this is an instance field, so each new activity instance builds fresh
     * search pages.
     */
    private List<Fragment> searchFragments;
    private FragmentAyahSearch fragmentAyahSearch;
    private FragmentSurahList fragmentSurahSearch;
    private FragmentTafsir fragmentTafsir;
    private FragmentAyahList fragmentAyahList;
    private Bookmark bookmark;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isPlayerBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder type to reach the service object
            // directly.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            //get service
            playerService = binder.getService();
            if (playerService != null)
                fragmentSurahList.setPlayerService(playerService);

            isPlayerBound = true;

            // The player fragment receives the service through a static setter rather than an
            // instance.
            FragmentPlayer.setPlayerService(playerService);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surah_list);

        MyQuran.sendScreen("Quran");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        rateCounter = new RateCounter(preferences);
        rateAppController = new RateAppController(this, preferences);

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (TabLayout) findViewById(R.id.tabs);

        // Only the first onCreate in the process builds the pages; later recreations reuse the
        // same instances.
        if (fragments == null) {
            fragments = new ArrayList<>();
            fragments.add(new FragmentSurahList());
            fragments.add(new FragmentFavorites());
            fragments.add(new FragmentAjza());
        }

        if (searchFragments == null) {
            searchFragments = new ArrayList<>();
            searchFragments.add(new FragmentSurahList());
            searchFragments.add(new FragmentAyahSearch());
        }

        // After a recreation the pager shows the pages the fragment manager restored under their
        // pager tags, not the instances kept in the list, so the fields take the restored ones.
        fragmentSurahList = (FragmentSurahList) shownPage(0);
        fragmentFavorites = (FragmentFavorites) shownPage(1);

        // Title order must follow the fragments list: surah list, favorites, ajza.
        titles = new String[3];
        titles[0] = getString(R.string.quran_title);
        titles[1] = getString(R.string.pager_fav_title);
        titles[2] = getString(R.string.pager_juz_title);

        searchTitles[0] = getString(R.string.pager_surahs_title);
        searchTitles[1] = getString(R.string.pager_ayahs_title);

        // The static flag decides which page set the pager shows right after recreation.
        if (isSearchOpen) setupViewPager(searchFragments, searchTitles);
        else setupViewPager(fragments, titles);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // A tafsir page restored by the fragment manager is picked up again by its tag, so
        // openSurah can still remove it.
        if(getSupportFragmentManager().findFragmentByTag(FragmentTafsir.class.getName()) != null) {
            fragmentTafsir = (FragmentTafsir)
                    getSupportFragmentManager().findFragmentByTag(FragmentTafsir.class.getName());
        }

        bookmark = new Bookmark(this);

        // The ayah pane exists only in two-pane layout; in single-pane layout this field stays
        // null.
        if(MyQuran.isTwoPane()) {
            fragmentAyahList = (FragmentAyahList) getSupportFragmentManager().findFragmentById(R.id.ayahs);
        }

        // A recreated activity has already handled the intent it was launched with.
        if (savedInstanceState == null) checkReceiverIntent(getIntent());

    }

    /**
     * Rebuilds the tag FragmentPagerAdapter gives a page, "android:switcher:" + pager id + ":" +
     * item id, and looks it up. For position 1 the tag ends with the item id that
     * MainPagerAdapter.getItemId gives for the favorites page. On a first launch nothing is
     * restored, so the instance from the static list is returned. It always reads the main list,
     * never the search pages.
     */
    private Fragment shownPage(int position) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + MainPagerAdapter.getItemId(fragments, position));
        return restored != null ? restored : fragments.get(position);
    }

    /**
     * A new adapter is installed on every call, replacing whatever set the pager showed before,
     * and the tabs are relinked to it. An offscreen limit equal to the page count keeps every page
     * of the set alive while switching tabs.
     */
    private void setupViewPager(List<Fragment> fragments, String[] titles) {

        adapter = new MainPagerAdapter(getSupportFragmentManager(), titles, fragments);
        pager.setAdapter(adapter);

        tabs.setupWithViewPager(pager);

        pager.setOffscreenPageLimit(fragments.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onStop.
        preferences.registerOnSharedPreferenceChangeListener(this);

        Intent playerIntent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks then
        // deliver it asynchronously.
        isPlayerBound = bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);

        AudioPlayback.addPlaybackListener(this);

        // The item is null until the menu is built. A new Bookmark is built so the item shows the
        // stored bookmark state on each resume.
        if (bookmarkItem != null) {
            bookmark = new Bookmark(this);
            bookmarkItem.setVisible(bookmark.isBookmarkExists());
        }

    }

    private void checkReceiverIntent(Intent intent) {
        if (intent != null) {
            // A missing extra reads as 0, so both ids must be positive before anything opens.
            final int surahId = intent.getIntExtra("SelectedSurah", 0);
            final int ayahId = intent.getIntExtra("SelectedAyah", 0);

            if (surahId > 0 && ayahId > 0) {
                // Posted to run 70 ms later on the main thread, not inside the current callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openAyahForSurah(surahId, ayahId);
                    }
                }, 70);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents sent to an instance that is already running, which onCreate never sees.
        checkReceiverIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // isPlayerBound is set by the binding in onResume, even before onServiceConnected has run.
        if (isPlayerBound) {
            unbindService(playerConnection);
            isPlayerBound = false;
        }

        preferences.unregisterOnSharedPreferenceChangeListener(this);
        AudioPlayback.removePlaybackListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_surah_list, menu);

        // Both items are kept for later visibility and icon changes; they stay null until this
        // runs.
        bookmarkItem = menu.findItem(R.id.action_bookmark);
        searchItem = menu.findItem(R.id.action_search);

        bookmarkItem.setVisible(bookmark.isBookmarkExists());

        // Restores the close icon when the menu is rebuilt while search is open.
        if (isSearchOpen) searchItem.setIcon(R.drawable.ic_close_24dp);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow is only enabled in search mode, where back closes the search.
                if (isSearchOpen) this.onBackPressed();
                break;

            case R.id.action_settings:
                openPreferences();
                break;

            case R.id.action_sajdas:

                // In two-pane layout the screen replaces the container with a back stack entry, so
                // the next back press pops it before anything else.
                if (MyQuran.isTwoPane()) {
                    getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, new FragmentSajdas())
                            .commit();
                }
                else {
                    Intent intent = new Intent(this, ActivityExtra.class);
                    intent.putExtra(ActivityExtra.EXTRA_CONTENT, ActivityExtra.CONTENT_SAJDAS);
                    startActivity(intent);
                }
                break;

            case R.id.action_supplications:

                if (MyQuran.isTwoPane()) {
                    getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(R.id.container, new FragmentSupplicationList())
                            .commit();
                }
                else {
                    Intent intent = new Intent(this, ActivityExtra.class);
                    intent.putExtra(ActivityExtra.EXTRA_CONTENT, ActivityExtra.CONTENT_SUPPLICATIONS);
                    startActivity(intent);
                }
                break;

            case R.id.action_bookmark:
                // The bookmark is used once: opened, cleared, and its menu item hidden.
                openAyahForSurah(bookmark.getSurah(), bookmark.getAyah());
                bookmark.resetBookmark();
                bookmarkItem.setVisible(false);
                break;

            case R.id.action_search:
                // While search is open this button clears the text instead of closing; the text
                // watcher then empties the results.
                if (isSearchOpen) searchEdit.setText("");
                else openSearch();
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayerPlay(int index) {
        // Both playback callbacks only redraw the surah list so its play state matches the player.
        fragmentSurahList.notifyAdapter();
    }

    @Override
    public void onPlayerPause() {
        fragmentSurahList.notifyAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The player is collapsed before saving; onRestoreInstanceState expands it again if the
        // service reports it visible.
        FragmentPlayer.collapse(this, false);

        if (isSearchOpen) {
            outState.putCharSequence(SEARCH_TEXT, searchEdit.getText());
            outState.putInt(SEARCH_MODE, pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (PlayerService.getPlayerVisibility())
            FragmentPlayer.expand(this);

        if (isSearchOpen) {
            // Puts the search box back into the action bar of the recreated activity.
            switchActionBarIcons(true);

            // Present only when search was open at save time.
            if (savedInstanceState.containsKey(SEARCH_TEXT)) {
                final CharSequence searchText = savedInstanceState.getCharSequence(SEARCH_TEXT);
                int searchMode = savedInstanceState.getInt(SEARCH_MODE);

                openSearch();
                pager.setCurrentItem(searchMode);

                // After 100 ms the text is set, which fires the watcher for the restored tab; the
                // surah filter is then also applied directly. With searchMode 1, for example, both
                // the ayah search and the surah filter run on the same text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchEdit.setText(searchText);
                        fragmentSurahSearch.filterSurahs(searchText.toString());
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back stack entries such as the tafsir, sajdas or preferences pages are popped first.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        }
        else {
            // When no player or search is showing, back sends the user to the home screen instead
            // of finishing this activity.
            if (!PlayerService.getPlayerVisibility() && !isSearchOpen) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            // The player takes priority: with both the player and search open, the first back
            // collapses the player and a second one closes search.
            if (PlayerService.getPlayerVisibility()) FragmentPlayer.collapse(this, true);
            else if (isSearchOpen) closeSearch();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.fab:
                // Every tap counts toward the rate counter; from a count of 15 on, taps no longer
                // show the player.
                rateCounter.updateCount();

                // Until the player service connects there is nothing to show yet.
                if (rateCounter.getCount() < 15 && playerService != null) {
                    if (!playerService.isPlayerEmpty()) FragmentPlayer.expand(this);
                    else {
                        new MaterialDialog.Builder(this)
                        .title(R.string.error)
                        .content(R.string.no_available_audio)
                        .positiveText(R.string.close)
                        .show();
                    }
                }
                break;

            case R.id.favorite:

                // The tag is cast to int, so the tapped view must carry the surah id as an
                // Integer.
                int surahId = (int) v.getTag();

                openSurah(surahId, FragmentAyahList.MODE_FAVORITE);  // load read/add favorites mode

                MyQuran.sendScreen("Favorite");

                break;
        }
    }

    /**
     * Called from elsewhere; bookmarkItem is null until the options menu has been built.
     */
    public void setBookmarkVisibility(boolean visibility) {
        bookmarkItem.setVisible(visibility);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The list position is passed on directly as the surah id.
        openSurah(position, FragmentAyahList.MODE_NORMAL); // open Surah ayahs, mode = 0
        MyQuran.sendScreen("Quran detail");
    }

    @Override
    public void onAyahSelected(String caller, int surahId, int ayahId) {
        // The caller name decides the route: the ayah dialog opens the tafsir, any other caller
        // jumps to the ayah.
        if(caller.equals(AyahDialog.class.getName())) {
            fragmentTafsir = new FragmentTafsir();
            Bundle arguments = new Bundle();
            arguments.putInt("SelectedSurah", surahId);
            arguments.putInt("SelectedAyah", ayahId);
            fragmentTafsir.setArguments(arguments);

           // Added on top of the tafsir container, not replaced, under its class-name tag so
           // onCreate can find it after recreation; the back stack entry lets back remove it.
           getSupportFragmentManager().beginTransaction().
                    add(R.id.tafsir_container, fragmentTafsir, FragmentTafsir.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();

            // The ayah pane's quick scroll is passed to the tafsir right after the commit, which
            // runs asynchronously.
            fragmentTafsir.setQuickScroll(fragmentAyahList.getQuickScroll());
        }
        else {
            // A favorites-mode pane is switched back to normal mode before jumping to the ayah.
            if(MyQuran.isTwoPane()) fragmentAyahList.setMode(FragmentAyahList.MODE_NORMAL);
            openAyahForSurah(surahId, ayahId);
        }
    }

    /**
     * Two-pane layout loads the surah into the side pane and first drops a visible tafsir, without
     * a back stack entry. Single-pane layout starts the detail activity, but only below the rate
     * threshold. After increment, a count of 14 opens the surah, while 15 resets the counter and
     * opens nothing for that tap.
     */
    private void openSurah(int surah, int mode) {
        rateCounter.updateCount();

        if (MyQuran.isTwoPane()) {
            if(fragmentTafsir != null && fragmentTafsir.isResumed()) {
                getSupportFragmentManager().beginTransaction().remove(fragmentTafsir).commit();
            }
            fragmentAyahList.setMode(mode); // update every time a fragment is loaded (0 = ayahs, 1 = add/remove favorite)
            fragmentAyahList.setSurah(surah);
        }
        else {
            if (rateCounter.getCount() < 15) {
                Intent openAyahs = new Intent(this, ActivitySurahDetail.class);
                openAyahs.putExtra("SelectedSurah", surah);
                openAyahs.putExtra("AyahsMode", mode);

                startActivity(openAyahs);
            }
            else rateCounter.resetCount();
        }
    }

    /**
     * In two-pane layout the target ayah is set before the surah is loaded into the pane.
     */
    protected void openAyahForSurah(int surahId, int ayahId) {
        MyQuran.sendScreen("Quran detail");
        if (!MyQuran.isTwoPane()) {
            Intent intent = new Intent(this, ActivitySurahDetail.class);
            intent.putExtra("SelectedSurah", surahId);
            intent.putExtra("SelectedAyah", ayahId);

            startActivity(intent);
        }
        else {
            fragmentAyahList.scrollToSelected(ayahId);
            fragmentAyahList.setSurah(surahId);
        }
    }

    protected void updateFavorites() {
        // Rebuilds the favorites page list.
        fragmentFavorites.createList();
    }

    /**
     * Called from onRestoreInstanceState, possibly before the menu exists, hence the null check on
     * searchItem. The icon starts dimmed at alpha 100 until text is typed.
     */
    private void openSearch() {
        isSearchOpen = true;

        if (searchItem != null) {
            searchItem.setIcon(R.drawable.ic_close_24dp); // update icon
            searchItem.getIcon().setAlpha(100);
        }

        // Index 1 is the ayah search and index 0 the surah list in search mode, as built in
        // onCreate.
        fragmentAyahSearch = (FragmentAyahSearch) searchFragments.get(1);
        fragmentSurahSearch = (FragmentSurahList) searchFragments.get(0);

        fragmentSurahSearch.setMode(FragmentSurahList.MODE_SEARCH);

        // Scroll-driven FAB behaviour is turned off so scrolling the results does not bring the
        // hidden FAB back.
        ScrollAwareFabBehavior.setEnabled(false);
        fab.hide();

        switchActionBarIcons(true);
        setupViewPager(searchFragments, searchTitles);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs after switchActionBarIcons has pointed searchEdit at the newly inflated box.
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

        // Added on each open and removed again in closeSearch.
        searchEdit.addTextChangedListener(textWatcher);
    }

    /**
     * Only the flag is cleared when the menu is not built yet; all other teardown sits inside the
     * null check.
     */
    private void closeSearch() {
        isSearchOpen = false;

        if (searchItem != null) {
            searchItem.setIcon(R.drawable.ic_search_24dp); // update icon
            searchItem.getIcon().setAlpha(255);

            ScrollAwareFabBehavior.setEnabled(true);
            fab.show();
            switchActionBarIcons(false);
            setupViewPager(fragments, titles);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

            searchEdit.removeTextChangedListener(textWatcher);

            // The surah list gets the service again after its pager set has been rebuilt.
            fragmentSurahList.setPlayerService(playerService);
        }
    }

    /**
     * Each call in search mode inflates a new search box and replaces searchEdit, so a watcher
     * added earlier stays on the old view.
     */
    private void switchActionBarIcons(boolean searchMode) {
        if (searchMode) {
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);

            View searchBox = inflater.inflate(R.layout.item_search_input, null);
            searchEdit = (EditText) searchBox.findViewById(R.id.search);

            getSupportActionBar().setCustomView(searchBox, params);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text first sends a query meant to clear ayah results, then afterTextChanged
            // passes the empty string on to the current tab. The icon is at full alpha only while
            // there is text.
            if (s.length() > 0) {
                if (searchItem != null) searchItem.getIcon().setAlpha(255);
            } else {
                fragmentAyahSearch.searchAyahs("!@#$%^&*()_)(*&^%$#@!"); // clean list with garbage text
                if (searchItem != null) searchItem.getIcon().setAlpha(100);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Page index 1 is ayah search and 0 the surah filter, matching searchFragments.
            if (pager.getCurrentItem() == 1)
                fragmentAyahSearch.searchAyahs(s.toString()); // search ayahs
            else if (pager.getCurrentItem() == 0)
                fragmentSurahSearch.filterSurahs(s.toString()); // filter surah

        }

    };

    /**
     * Two-pane layout shows the preferences in the container with a back stack entry; otherwise a
     * separate activity opens.
     */
    private void openPreferences() {
        if (MyQuran.isTwoPane()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FragmentPreferences())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
        else {
            Intent settings = new Intent(this, ActivityPreferences.class);
            startActivity(settings);
        }
    }

    /**
     * Hides or shows the tabs and the FAB together, turning the scroll behaviour off while hidden;
     * the FAB is made visible again only if it is not already shown.
     */
    public void setTabsVisible(boolean visible) {
        if (!visible) {
            tabs.setVisibility(View.GONE);
            ScrollAwareFabBehavior.setEnabled(false);
            fab.setVisibility(View.GONE);
        }
        else {
            tabs.setVisibility(View.VISIBLE);
            ScrollAwareFabBehavior.setEnabled(true);
            if(!fab.isShown()) fab.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The reciter, translation, text and fast-scroll keys are handled only in two-pane layout,
        // where the ayah pane lives in this activity.
        if (MyQuran.isTwoPane()) {
            if(key.equals("QuranReciter")) {
                // The service reloads its reciter, then goes back to the surah list; this matches
                // onReciterSettingsChanged.
                playerService.changeReciter();
                fragmentSurahList.setPlayerService(playerService);
            }
            else if(key.equals("QuranTranslation")) fragmentAyahList.updateSurah();
            else if(key.equals("ArabicFontSize") || key.equals("TranslationFontSize") ||
                    key.equals("ArabicTextVisible") || key.equals("TranslationTextVisible")) {
                fragmentAyahList.adjustText();
            }
            else if(key.equals("FastScroll")) {
                // A missing key defaults to enabled.
                fragmentAyahList.getQuickScroll().setQuickScrollEnabled(preferences.getBoolean(key, true));
            }
        }

        // Handled in every layout: once the count reaches the same threshold of 15 used by the FAB
        // and openSurah, and the counter is not cancelled, the rate dialog is shown.
        if (key.equals("RateCount")) {
            Log.d("myQuranTag", getClass().getSimpleName() +": rateCounter  " + preferences.getInt(key, 0));
            if(!rateCounter.isCancelled() && rateCounter.getCount() >= 15) {
                rateAppController.showDialog();
                Log.d("myQuranTag", getClass().getSimpleName() +": show dialog ");
            }
        }

    }

    @Override
    public void onReciterSettingsChanged() {
        playerService.changeReciter();
        fragmentSurahList.setPlayerService(playerService);
    }


}
