/*
 * Lets the user pick which Quran or tafsir translation database is active, download missing ones
 * and delete downloaded ones. onCreateView loads three parallel resource arrays (display names,
 * authors, codes) by index for the current EditMode, and builds each database file name as a
 * prefix plus the code, such as "quran_" + code. Tapping a row either selects an existing file or
 * starts a DownloadTask, whose progress, finish and error callbacks come back to this fragment.
 * The task outlives activity recreation because the instance is retained, so its listener is
 * detached in onSaveInstanceState and reattached in onViewStateRestored. Options-menu items switch
 * the adapter into a multi-select delete mode.
 */
package com.pririlia.myquran.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.Intro;
import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;
import com.pririlia.myquran.callback.OnDownloadListener;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.threads.DownloadTask;
import com.pririlia.myquran.ui.TranslationsAdapter;

import java.io.File;
import java.util.Arrays;

public class FragmentTranslationSettings extends Fragment implements AdapterView.OnItemClickListener, OnDownloadListener {
    /**
     * Bundle key under which the checked row index survives recreation.
     */
    private static final String CHECKED_POSITION = "Checked";
    String[] translations;
    String[] authors;
    String[] values;
    String[] fileSizes;
    private ListView listView;
    private Context context;
    private TranslationsAdapter adapter;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String currentLanguage;
    private MenuItem itemEdit;
    private MenuItem itemDelete;
    /**
     * Index of the row being downloaded or selected; it titles a rebuilt progress dialog in
     * onProgress and is reset from the adapter on error.
     */
    private int checked=2;
    ProgressDialog dialog;
    DownloadTask task;
    /**
     * File-name prefix ("quran_" or "tafsir_") joined with a code from values to name a database
     * file.
     */
    String operatingValue;
    private MaterialDialog materialDialog;

    /**
     * Chosen by the caller through setMode before the view is built; null falls back to
     * QuranEditor.
     */
    EditMode mode;

    @Override
    public void onResume() {
        super.onResume();
        if (MyQuran.isTwoPane()) {
            if (getActivity() instanceof ActivitySurahList) {
                ((ActivitySurahList) getActivity()).setTabsVisible(false);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setMode(EditMode mode) {
        this.mode = mode;
        Log.d("myQuranTag",this.getClass().getSimpleName()+": Установить режим "+mode.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // The instance survives configuration changes, so task, mode and arrays persist while the
        // view and activity are rebuilt.
        setRetainInstance(true);
        if (!(getActivity() instanceof Intro)){
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.listview, null);
        // A retained instance is handed a new activity after recreation; its dialogs show there.
        context = getActivity();
        // Each case fills translations, authors and values so that one index describes one entry
        // in all three.
        if (mode ==null)mode= EditMode.QuranEditor;
        switch (mode){
            case QuranEditor:
                translations = getResources().getStringArray(R.array.transl_lang);
                authors = getResources().getStringArray(R.array.transl_author);
                values = getResources().getStringArray(R.array.transl_lang_code);
                currentLanguage = Translations.getQuranTranslation(context);
                operatingValue="quran_";
                break;
            case TafsirEditor:
                translations = getResources().getStringArray(R.array.tafsir_translation_lang);
                authors = getResources().getStringArray(R.array.tafsir_translation_author);
                values = getResources().getStringArray(R.array.tafsir_translation_code);
                currentLanguage = Translations.getTafsirTranslation(context);
                operatingValue="tafsir_";
                break;
        }
        // Gives -1 when the stored code is not in this mode's list, so no row starts checked.
        int currentSelection = Arrays.asList(values).indexOf(currentLanguage);
        checked=currentSelection;
        listView = (ListView) v.findViewById(R.id.listView);
        // Sizes must be built after values and operatingValue are set, because file names depend
        // on both.
        fileSizes = createSizesArray();
        adapter = new TranslationsAdapter(getActivity(),
                R.layout.item_preference_translation,
                fileSizes,
                translations, authors, values,
                currentSelection, this);
        listView.setAdapter(adapter);
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        listView.setOnItemClickListener(this);
        return v;
    }

    /**
     * Returns one lower-cased, human-readable size per code, in the same order as values.
     * File.length() gives 0 for a missing file, so entries that are not downloaded show a zero
     * size.
     */
    public String[] createSizesArray(){
        String[] array = new String[values.length];
        for (int i = 0; i < values.length; i ++) {
            File file = context.getDatabasePath(operatingValue + values[i]);
            String size = Formatter.formatFileSize(context, file.length()).toLowerCase();
            array[i] = size;
        }
        return array;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!(getActivity() instanceof Intro)){
            getActivity().getMenuInflater().inflate(R.menu.preference_edit_menu, menu);

        }
        // Menus contributed by the host activity are hidden while this screen is shown.
        if (menu.findItem(R.id.action_settings)!=null){
            menu.setGroupVisible(R.id.main_menu,false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        // These references are kept so later handlers can swap the edit and delete items; they
        // stay null if the menu was not inflated.
        itemEdit = menu.findItem(R.id.action_reciter_edit);
        itemDelete = menu.findItem(R.id.action_reciter_delete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // In delete mode, Up only leaves that mode; otherwise it pops this fragment and
            // everything above it, using the class name as the back-stack tag.
            if (adapter.isDeleteMode()) {
                adapter.setDeleteMode(false);
                itemDelete.setVisible(false);
                itemEdit.setVisible(true);
            } else {
                getActivity().getSupportFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            return true;
        } else if (item.getItemId() == R.id.action_reciter_edit) {
            adapter.setDeleteMode(true);
            itemDelete.setVisible(true);
            itemEdit.setVisible(false);
        } else if (item.getItemId() == R.id.action_reciter_delete) {
            // Nothing happens unless at least one row is checked for deletion.
            if (adapter.getCheckedFiles().size() > 0) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                        .title(R.string.wait)
                        .content(R.string.deleting)
                        .progress(true, 0);
                materialDialog = builder.build();
                materialDialog.show();
                // The adapter's selected row is stored as the active translation before its file
                // may be deleted.
                switch (mode){
                    case QuranEditor:
                        Translations.setQuranTranslation(context, values[adapter.getSelectedPosition()]);
                        break;
                    case TafsirEditor:
                        Translations.setTafsirTranslation(context, values[adapter.getSelectedPosition()]);
                        break;
                }
                // getCheckedFiles is keyed by row position; keyAt(i) turns the i-th entry back
                // into the index into values.
                for (int i = 0; i < adapter.getCheckedFiles().size(); i++) {
                    int index = adapter.getCheckedFiles().keyAt(i);
                    File file = context.getDatabasePath(operatingValue + values[index]);
                    // The "-journal" companion file that SQLite may leave next to the database is
                    // removed along with it.
                    File journal = new File(file.getAbsoluteFile() + "-journal");
                    if (file.exists()) {
                        file.delete();
                        if (journal.exists()){
                            journal.delete();
                        }
                    }
                    // Sets the displayed size to zero so the row reads as not downloaded.
                    adapter.setSize(index, 0);
                }
                adapter.notifyDataSetChanged();
                // The wait dialog stays up for one second before it closes and the check marks are
                // cleared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        materialDialog.dismiss();
                        adapter.clearCheckedFiles();
                    }
                }, 1000);
            }
        }

        // Edit and delete fall through to the superclass; only Up returns true here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a non-cancelable dialog with a 0–100 bar; null formats hide the numeric and percent
     * text. Its Cancel button cancels the running task and closes the dialog.
     */
    public ProgressDialog createDialog(String message) {
        final ProgressDialog dialog = new ProgressDialog(context, R.style.myAlertDialog);
        dialog.setMessage(message);
        dialog.setTitle(getResources().getString(R.string.downloading));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setProgressNumberFormat(null);
        dialog.setProgressPercentFormat(null);
        dialog.setMax(100);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                task.cancel(true);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHECKED_POSITION, checked);
        // Detaching the listener stops callbacks from reaching the old activity's dialog; a null
        // dialog makes onProgress build a new one after recreation.
        if (task != null) {
            task.removeListener();
            dialog=null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(CHECKED_POSITION)) {
            checked = savedInstanceState.getInt(CHECKED_POSITION);
            // Restores the check mark after recreation; adapter was built in onCreateView, which
            // runs before this callback.
            adapter.setChecked(checked);
        }
        // Reattaches the surviving download task to the retained fragment.
        if (task!=null){
            task.setListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String url = null;
        switch (mode){
            case QuranEditor:
                url="https://www.downloads.example/data/android/quran/quran_"+values[position]+".rar";
                break;
            case TafsirEditor:
                url="https://www.downloads.example/data/android/tafsir/tafsir_"+values[position]+".rar";
                break;
        }
        String outFileName =  context.getDatabasePath(operatingValue+values[position]).toString();
        File file = new File(outFileName); //Путь к файлу
        // An existing file is selected at once and its code and position are committed to
        // preferences under mode-specific keys; a missing file is downloaded instead.
        if (file.exists()) {
            switch (mode){
                case QuranEditor:
                    editor.putString("QuranTranslation", values[position]);
                    editor.putInt("SelectedQuranPosition", position);
                    break;
                case TafsirEditor:
                    editor.putString("TafsirTranslation", values[position]);
                    editor.putInt("SelectedTafsirPosition", position);
                    break;
            }
            editor.commit();
            adapter.setChecked(position);
        } else {
            if (networkAvailable()){
                dialog = createDialog(translations[position]);
                dialog.show();
                task = new DownloadTask(context, url, outFileName, position);
                task.setListener(this);
                task.execute();
                // Recorded so a dialog rebuilt after recreation carries this entry's name.
                checked = position;
            } else {
                // When offline, a snackbar offers a shortcut to the system Wi-Fi settings.
                final Snackbar snackbar = Snackbar.make(getView(), R.string.check_connection, Snackbar.LENGTH_LONG);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.white));
                snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).show();
            }
        }
    }

    /**
     * True when a network is connected or in the middle of connecting.
     */
    public boolean networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onProgress(int progress) {
        // If no dialog is showing (for example after recreation nulled it), one is rebuilt from
        // checked, unless the task was cancelled or no context is set.
        if (dialog != null && dialog.isShowing()) {
            dialog.setProgress(progress);
        } else if (!task.isCancelled() && context != null) {
            dialog = createDialog(translations[checked]);
            dialog.show();
        }
    }

    @Override
    public void onFinish(int position, int size) {
        // The finished row becomes checked and shows its size, and the code becomes the active
        // translation for the current mode.
        dialog.dismiss();
        adapter.setChecked(position);
        adapter.setSize(position, size);
        switch (mode){
            case QuranEditor:
                Translations.setQuranTranslation(context, values[position]);
                editor.putInt("SelectedQuranPosition",position);
                break;
            case TafsirEditor:
                Translations.setTafsirTranslation(context, values[position]);
                editor.putInt("SelectedTafsirPosition",position);
                break;
        }
        File dbFile = context.getDatabasePath(operatingValue + values[position]);
        // The saved position is committed only if the downloaded database file is actually there.
        if (dbFile.exists()) {
            editor.commit();
        }
        Log.w("myQuranTag", getClass().getSimpleName() + ": Kill async task ");
    }

    @Override
    public void onError() {
        // After a failed download, checked returns to the row the adapter still marks.
        dialog.dismiss();
        checked = adapter.getChecked();
    }

    /**
     * Selects which resource arrays, file prefix, download path and preference keys the fragment
     * uses.
     */
    public enum EditMode{QuranEditor, TafsirEditor}
}
