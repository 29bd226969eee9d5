/*
 * Reciter settings, used inside ActivityPreferences and also hosted by Intro. onCreate reads the
 * preferences, the reciter value codes and the stored reciter. onCreateView loads the display
 * names, builds the adapter and calls populateList. populateList sums the bytes in each reciter's
 * directory under the app files dir. In normal mode a row click writes "QuranReciter" and
 * "ReciterName" at once. In delete mode, row clicks toggle checkboxes tracked both by position and
 * by reciter value. The delete action removes those directories and their PlayerDatabase records,
 * tells the listener, and rebuilds the list after two seconds behind a progress dialog. The
 * listener is the host activity, attached on resume unless the host is Intro. Intro also gets no
 * edit menu.
 */
package com.pririlia.myquran.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.Intro;
import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;
import com.pririlia.myquran.data.PlayerDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists reciters with a radio button to choose the current one, plus an edit mode with checkboxes
 * for deleting downloaded audio. A row position indexes reciters and reciterValues in parallel.
 */
public class FragmentReciterSettings extends Fragment {

    private ListView reciterList;
    /**
     * reciters holds display names from reciter_names, and reciterValues holds the matching stored
     * values. These values also name the audio directories under the files dir.
     */
    private List<String> reciters, reciterValues;
    /**
     * One editor is shared by row clicks and the delete path. Only the row-click writes call
     * commit.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;
    private Context context;
    private PlayerDatabase playerDatabase;
    private ArrayAdapter adapter;
    /**
     * Updated on each row click. The delete path writes it back under "QuranReciter".
     */
    private String currentReciter;
    private MaterialDialog dialog;
    /**
     * False shows radio buttons. True shows sizes and checkboxes. It is switched on by the edit
     * action and off by Up.
     */
    private boolean deleteMode = false;
    private MenuItem editReciterItem, deleteReciterItem;
    /**
     * Keyed by row position, so recycled rows redraw the right checkbox state. checkedReciters
     * holds the matching reciter values that the delete action removes.
     */
    private SparseBooleanArray checkedBoxes = new SparseBooleanArray();
    private List<String> checkedReciters = new ArrayList<>();
    private OnReciterSettingsChangedListener listener;

    public interface OnReciterSettingsChangedListener {
        void onReciterSettingsChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same two-pane handling as FragmentPreferences: the host's tabs are hidden and Up is
        // shown.
        if (MyQuran.isTwoPane()) {
            if (getActivity() instanceof ActivitySurahList) {
                ((ActivitySurahList) getActivity()).setTabsVisible(false);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The Intro host is not cast. The listener stays null there, and its callers check for
        // null.
        if (!(getActivity() instanceof Intro)){
            listener = (OnReciterSettingsChangedListener) getActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit and delete actions exist only outside Intro. Under Intro, editReciterItem and
        // deleteReciterItem end up null.
        if (!(getActivity() instanceof Intro)){
            getActivity().getMenuInflater().inflate(R.menu.preference_edit_menu, menu);
        }

        // Main menu items are hidden only when the host menu contains the settings item.
        if (menu.findItem(R.id.action_settings) != null) {
            menu.setGroupVisible(R.id.main_menu, false);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        editReciterItem = menu.findItem(R.id.action_reciter_edit);
        deleteReciterItem = menu.findItem(R.id.action_reciter_delete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_reciter_edit:
                // Entering delete mode swaps the visible action and redraws every row with a
                // checkbox and size.
                editReciterItem.setVisible(false);
                deleteReciterItem.setVisible(true);
                deleteMode = true;
                adapter.notifyDataSetChanged();
                break;
            case R.id.action_reciter_delete:
                // Runs only once at least one row has been toggled in delete mode.
                if (checkedBoxes.size() > 0) {

                    dialog = new MaterialDialog.Builder(context)
                            .title(R.string.wait)
                            .content(R.string.deleting)
                            .progress(true, 0)
                            .build();

                    dialog.show();

                    for (int i = 0; i < checkedReciters.size(); i++) {
                        String deleteReciterString = checkedReciters.get(i);
                        // Each checked value names a directory in the files dir. Its files are
                        // deleted one level deep, then the directory itself, then its
                        // PlayerDatabase record.
                        File file = new File(context.getFilesDir().getAbsolutePath(), deleteReciterString);
                        if (file.isDirectory()) {
                            File[] files = file.listFiles();
                            for (int b = 0; b < files.length; b++) {
                                files[b].delete();
                            }
                            file.delete();
                            playerDatabase.deleteAudioDirectory(checkedReciters.get(i));
                            editor.putString("QuranReciter", currentReciter);
                        }
                    }
                    // In ActivityPreferences this reaches PlayerService.changeReciter.
                    if (listener != null){
                        listener.onReciterSettingsChanged();
                    }
                    editor.putString("QuranReciter", currentReciter);
                    // After 2000 ms the selections are cleared and the adapter is emptied and
                    // refilled from disk, so sizes reflect the deletion. The progress dialog
                    // closes at the same point.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkedBoxes.clear();
                            checkedReciters.clear();
                            adapter.clear();
                            populateList();
                            adapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }, 2000);
                }
                break;

            case android.R.id.home:
                // The first Up only leaves delete mode. Otherwise Up pops this fragment's
                // back-stack entry, which FragmentPreferences.replaceFragment named by class.
                // Either way the item is consumed.
                if (deleteMode) {
                    deleteMode = false;
                    editReciterItem.setVisible(true);
                    deleteReciterItem.setVisible(false);
                    adapter.notifyDataSetChanged();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return true;
        }
        // Menu items other than these three are reported as not handled.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();
        // Loaded here because the adapter constructor and populateList both index into it.
        reciterValues = Arrays.asList(getResources().getStringArray(R.array.reciter_values));
        playerDatabase = new PlayerDatabase(context);
        currentReciter = settings.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Closes the progress dialog when state is saved, for example on a configuration change
        // during a delete.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void populateList() {
        ArrayList<ReciterModel> recitersArray = new ArrayList<>();
        // Index i pairs reciters with reciterValues, so the two arrays must be the same length. A
        // reciter with no directory gets size 0. For example, a directory holding files of 1000
        // and 2500 bytes gives 3500.
        for (int i = 0; i < reciters.size(); i++) {
            ReciterModel reciterModel = new ReciterModel();
            reciterModel.reciterName = reciters.get(i);
            File file = new File(context.getFilesDir().getAbsolutePath(), reciterValues.get(i));
            long size = 0;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int b = 0; b < files.length; b++) {
                    size += files[b].length();
                }
                Log.d("myQuranTag", this.getClass().getSimpleName() + ": \u0427\u0442\u0435\u0446: " + reciterValues.get(i) + ", \u0420\u0430\u0437\u043c\u0435\u0440: " + size);
            }
            reciterModel.size = size;
            recitersArray.add(reciterModel);
        }
        // addAll appends, so a refresh must clear the adapter first, as the delete path does.
        adapter.addAll(recitersArray);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, null);
        MyQuran.sendScreen("Recitations");
        reciterList = (ListView) view.findViewById(R.id.listView);
        // Must be set before populateList, which iterates over it.
        reciters = Arrays.asList(getResources().getStringArray(R.array.reciter_names));
        adapter = new ReciterAdapter(context, R.layout.item_preference_translation, new ArrayList<ReciterModel>());
        reciterList.setAdapter(adapter);
        populateList();
        return view;
    }

    class ReciterModel {
        String reciterName;
        long size;
    }

    class ReciterAdapter extends ArrayAdapter<ReciterModel> {

        ArrayList<ReciterModel> objects;
        /**
         * selected is the row whose radio button is checked. It starts at the stored reciter's
         * index and moves on row clicks.
         */
        int resource, selected = 0, currentReciterIndex;
        ReciterModel reciterModel;

        public ReciterAdapter(Context context, int resource, ArrayList<ReciterModel> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.resource = resource;
            // Position of the stored reciter in reciterValues. -1 if the value is absent, in
            // which case no radio button is checked.
            currentReciterIndex = reciterValues.indexOf(settings.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar"));
            // Position of the stored reciter in reciterValues. A value of -1 leaves no radio
            // button checked.
            selected = currentReciterIndex;
        }

        /**
         * Rows are recycled through convertView. Click listeners are reattached on every bind, so
         * they capture the current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_preference_reciter, null);
            }
            reciterModel = objects.get(position);

            LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linear);
            final TextView reciterName = (TextView) v.findViewById(R.id.name);
            final TextView reciterSize = (TextView) v.findViewById(R.id.size);
            RadioButton radioButton = (RadioButton) v.findViewById(R.id.rbutton);
            final CheckBox reciterCheckBox = (CheckBox) v.findViewById(R.id.checkbox);

            String fileSize = Formatter.formatFileSize(context, reciterModel.size);
            // Formatter.formatFileSize renders the byte total in readable units, then the result
            // is lowercased.
            reciterSize.setText(fileSize.toLowerCase());

            if (deleteMode) {
                reciterSize.setVisibility(View.VISIBLE);
                radioButton.setVisibility(View.GONE);
                reciterCheckBox.setVisibility(View.VISIBLE);

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the box and records or drops both the position and the value.
                        // Removal from checkedReciters is by string equality.
                        if (!reciterCheckBox.isChecked()) {
                            reciterCheckBox.setChecked(true);
                            checkedBoxes.put(position, true);
                            checkedReciters.add(reciterValues.get(position));
                        } else {
                            reciterCheckBox.setChecked(false);
                            checkedBoxes.put(position, false);
                            checkedReciters.remove(reciterValues.get(position));
                        }
                    }
                });

                // SparseBooleanArray.get returns false for absent positions, so untouched recycled
                // rows show unchecked.
                if (checkedBoxes.get(position)) {
                    reciterCheckBox.setChecked(true);
                } else {
                    reciterCheckBox.setChecked(false);
                }

            } else {
                radioButton.setVisibility(View.VISIBLE);
                reciterCheckBox.setVisibility(View.GONE);
                reciterSize.setVisibility(View.GONE);
                // Only the row equal to selected is checked.
                radioButton.setChecked(selected == position);

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selected = position;
                        String reciterValue = reciterValues.get(position);
                        // commit writes synchronously. In ActivityPreferences, the registered
                        // change listener then calls changeReciter whenever the stored value
                        // actually changed.
                        editor.putString("QuranReciter", reciterValue).commit();
                        editor.putString("ReciterName", reciterName.getText().toString()).commit();
                        currentReciter = reciterValue;
                        notifyDataSetChanged();
                    }
                });
            }

            reciterName.setText(reciterModel.reciterName);

            return v;
        }
    }
}
