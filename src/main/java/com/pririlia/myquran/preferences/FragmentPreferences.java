/*
 * Builds the main settings list from R.xml.preferences and routes every registered click through
 * onPreferenceClick. Translation, tafsir, reciter and about each open a sub-screen through
 * replaceFragment. That method pushes a back-stack entry named after the fragment's class and
 * records the name for the host's back handling. Rate and share open a dialog or a send intent.
 * The Arabic-text and translation-text switches are kept so that the one still on is disabled
 * whenever the other is off. In two-pane layout the fragment hides host tabs and menu items while
 * shown and restores them in onStop. The summaries of the three list-backed choices are re-read
 * from SharedPreferences on every resume.
 */
package com.pririlia.myquran.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.XpPreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;

import java.util.Arrays;

import net.xpece.android.support.preference.ListPreference;
import net.xpece.android.support.preference.SwitchPreference;

public class FragmentPreferences extends XpPreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Kept as fields because setSummary rewrites their summaries on each resume.
     */
    private Preference translation, tafsir, reciter;
    private SharedPreferences preferences;
    private SwitchPreference arabicVisible, translationVisible;
    /**
     * Class name of the sub-screen last pushed by replaceFragment. It stays null until one is
     * opened.
     */
    private String activeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences2(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        translation = findPreference("QuranTranslation");
        tafsir = findPreference("TafsirTranslation");
        reciter = findPreference("QuranReciter");
        Preference rateApp = findPreference("RateApp");
        Preference shareApp = findPreference("ShareApp");
        Preference about = findPreference("AboutApp");

        translation.setOnPreferenceClickListener(this);
        tafsir.setOnPreferenceClickListener(this);
        reciter.setOnPreferenceClickListener(this);
        rateApp.setOnPreferenceClickListener(this);
        shareApp.setOnPreferenceClickListener(this);
        about.setOnPreferenceClickListener(this);
        arabicVisible = (SwitchPreference) findPreference("ArabicTextVisible");
        translationVisible = (SwitchPreference) findPreference("TranslationTextVisible");

        arabicVisible.setOnPreferenceClickListener(this);
        translationVisible.setOnPreferenceClickListener(this);

        // Initial state: translation text hidden disables the Arabic switch, so Arabic stays on.
        // Otherwise, Arabic hidden disables the translation switch. With both on, both stay
        // enabled.
        if (!translationVisible.isChecked()) {
            arabicVisible.setEnabled(false);
        } else if (!arabicVisible.isChecked()) {
            translationVisible.setEnabled(false);
        }

        ListPreference arabicFont = (ListPreference) findPreference("ArabicFontSize");
        ListPreference translationFont = (ListPreference) findPreference("TranslationFontSize");

        // With no stored font size, the list is set to its entry at index 1.
        if (arabicFont.getValue() == null) {
            arabicFont.setValueIndex(1);
        }
        if (translationFont.getValue() == null) {
            translationFont.setValueIndex(1);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyQuran.sendScreen("Settings");
        RecyclerView listView = getListView();
        listView.setFocusable(false);
        listView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In two-pane layout the host activity's main menu group, bookmark and search items are
        // hidden while settings are visible.
        if (MyQuran.isTwoPane()) {
            menu.setGroupVisible(R.id.main_menu, false);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In two-pane layout Up is routed to the activity's back press. The return value still
        // comes from super.
        if (MyQuran.isTwoPane() && item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // The switches toggle before this listener runs, so isChecked is the new state. Turning
        // Arabic off disables the translation switch, which keeps at least one text visible. The
        // translation branch mirrors this.
        if (preference.getKey().equals("ArabicTextVisible")) {
            if (arabicVisible.isChecked()) {
                translationVisible.setEnabled(true);
            } else {
                translationVisible.setEnabled(false);
            }
        } else if (preference.getKey().equals("TranslationTextVisible")) {
            if (translationVisible.isChecked()) {
                arabicVisible.setEnabled(true);
            } else {
                arabicVisible.setEnabled(false);
            }
        } else if (preference.getKey().equals("QuranTranslation")) {
            FragmentTranslationSettings translationSettings = new FragmentTranslationSettings();
            translationSettings.setMode(FragmentTranslationSettings.EditMode.QuranEditor);
            replaceFragment(translationSettings);

        } else if (preference.getKey().equals("TafsirTranslation")) {
            FragmentTranslationSettings tafsirSettings = new FragmentTranslationSettings();
            tafsirSettings.setMode(FragmentTranslationSettings.EditMode.TafsirEditor);
            replaceFragment(tafsirSettings);

        } else if (preference.getKey().equals("QuranReciter")) {
            FragmentReciterSettings reciterSettings = new FragmentReciterSettings();
            replaceFragment(reciterSettings);

        } else if (preference.getKey().equals("RateApp")) {
            RateAppController rateAppController = new RateAppController(getContext(), preferences);
            rateAppController.showDialog();

        } else if (preference.getKey().equals("ShareApp")) {
            shareApp();

        } else if (preference.getKey().equals("AboutApp")) {
            replaceFragment(new FragmentAbout());
        }
        // Returning false lets the click continue to the default preference handling after this
        // listener.
        return false;
    }

    private void setSummary() {

        // Stored values carry a "quran_" or "tafsir_" prefix, which is stripped to match the code
        // arrays. For example, the default "quran_en" becomes "en". Its index in transl_lang_code
        // picks the display name at the same index in transl_lang. Each code array and its name
        // array are read as parallel.
        String translStr = preferences.getString("QuranTranslation", "quran_en").replace("quran_", "");
        String tafsirStr = preferences.getString("TafsirTranslation", "tafsir_en").replace("tafsir_", "");
        String reciterStr = preferences.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar");
        int translIndex = Arrays.asList(getResources().getStringArray(R.array.transl_lang_code)).indexOf(translStr);
        int tafsirIndex = Arrays.asList(getResources().getStringArray(R.array.tafsir_translation_code)).indexOf(tafsirStr);
        int reciterIndex = Arrays.asList(getResources().getStringArray(R.array.reciter_values)).indexOf(reciterStr);

        translation.setSummary(getResources().getStringArray(R.array.transl_lang)[translIndex]);
        tafsir.setSummary(getResources().getStringArray(R.array.tafsir_translation_lang)[tafsirIndex]);
        reciter.setSummary(getResources().getStringArray(R.array.reciter_names)[reciterIndex]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In two-pane layout the host's tabs are hidden and Up is shown while settings are on
        // screen.
        if (MyQuran.isTwoPane()) {
            if (getActivity() instanceof ActivitySurahList) {
                ((ActivitySurahList) getActivity()).setTabsVisible(false);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Refreshed on every resume, so coming back from a sub-screen shows the newly chosen
        // value.
        setSummary();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reverses the onResume changes when the fragment stops in two-pane layout.
        if (MyQuran.isTwoPane()) {
            if (getActivity() instanceof ActivitySurahList) {
                ((ActivitySurahList) getActivity()).setTabsVisible(true);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void shareApp() {
        // The share text is the rate string, two line separators, then a hashtag and the store
        // listing link. It is sent as plain text through ACTION_SEND.
        String playMarketText = getResources().getString(R.string.rate_4_stars_text);
        StringBuilder sb = new StringBuilder();
        sb.append(playMarketText);
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("#myQuranApp " + "https://play.google.com/store/apps/details?id=com.pririlia.myquran");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(sb));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }


    /**
     * The back-stack name and the tag are both the fragment's class name.
     * ActivityPreferences.onBackPressed and FragmentReciterSettings' Up handler pop by that name.
     */
    public void replaceFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(fragment.getClass().getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, fragment, fragment.getClass().getName())
                .commit();

        // Recorded right away, although the transaction commits asynchronously. The name is all
        // the activity needs for popping.
        activeFragment = fragment.getClass().getName();
    }

    public String getActiveFragment() {
        return activeFragment;
    }
}
