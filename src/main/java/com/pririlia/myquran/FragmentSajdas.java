/*
 * Lists the sajda verses from the common database, grouped by surah in an expandable list, with
 * the verse text taken from the column named by the current translation setting. The group cursor
 * has one row per surah, and the adapter runs a child query for each surah with that column name
 * built into the SQL. Every group is expanded when the view is built and group clicks are
 * consumed, so the list stays fully open. Clicking a verse sends its surah index and verse number
 * to the host activity. In two-pane mode the fragment hides the tabs and menu items and shows the
 * up button while resumed, then restores the tabs and removes the up button on stop.
 */
package com.pririlia.myquran;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.CommonDatabase;
import com.pririlia.myquran.data.Translations;

public class FragmentSajdas extends Fragment {

    private Context context;
    private ExpandableListView listView;
    private Cursor cursor;
    private SQLiteDatabase db;
    private Adapter adapter;
    private OnAyahSelectListener listener;
    private CommonDatabase database;
    /**
     * lng is built straight into the child SQL and the child mapping as a column name, so it must
     * name a column of sajdas.
     */
    private String lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();

        database = new CommonDatabase(context);

        // lng is used as a sajdas column name, both in childFrom and in the child query.
        lng = Translations.getQuranTranslation(context);

        // The database is opened once per fragment and closed in onDestroy, not per view.
        db = database.getReadableDatabase();

        setHasOptionsMenu(true);
        // The host activity must implement OnAyahSelectListener, and it is called here without a
        // null check.
        listener = (OnAyahSelectListener) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.expandable_listview, null);
        listView = (ExpandableListView)v.findViewById(R.id.ayah_search_list);

        String[] from = {"surah_id", "title"};
        int[] to = {R.id.surah, R.id.title};
        // The child rows bind the ayah_id column and the lng column to the number and text views.
        String[] childFrom = {"ayah_id", lng};
        int[] childTo = {R.id.ayah_number, R.id.ayah_text};

        // fetchGroupCursor also stores the cursor in the field that the click listener and the
        // expand loop below read.
        adapter = new Adapter(context, fetchGroupCursor(), R.layout.item_supplication_detail, from, to, R.layout.item_supplication_detail_child, childFrom, childTo);

        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {

                TextView ayahNumberView = (TextView)v.findViewById(R.id.ayah_number);
                // the group cursor may point at another group after binding views
                cursor.moveToPosition(groupPosition);
                int surahId = cursor.getInt(cursor.getColumnIndex("surah_id"));
                // surah_id is one-based; the listener gets a zero-based index, so surah 7 is sent
                // as 6.
                surahId = surahId - 1;
                int ayahId = Integer.parseInt(ayahNumberView.getText().toString());
                listener.onAyahSelected(getClass().getName(), surahId, ayahId);

                return false;
            }
        });

        // groups stay expanded, clicks on them are consumed
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });

        // The group cursor holds one row per surah, so this opens every group in the list.
        for(int i=0; i<cursor.getCount(); i++)
            listView.expandGroup(i);

        return v;
    }

    public class Adapter extends SimpleCursorTreeAdapter{

        public Adapter(Context context, Cursor cursor, int groupLayout,
                String[] groupFrom, int[] groupTo, int childLayout,
                String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The group's surah_id becomes the match value of the child query.
            return fetchChildrenCursor(groupCursor.getString(groupCursor.getColumnIndex("surah_id")));
        }
    }

    public Cursor fetchGroupCursor(){
        // GROUP BY makes one row per surah; SQLite takes _id and title from one of that surah's
        // rows.
        String query = "select distinct _id, surah_id , title from sajdas group by surah_id";
        cursor = db.rawQuery(query, null);
        return cursor;
    }

    public Cursor fetchChildrenCursor(String match){
        // match is placed in quotes as a string literal, and lng goes in as a bare column name.
        String queryChild = "select distinct _id, ayah_id, "+lng+" from sajdas where surah_id = '"+match+"'";
        return db.rawQuery(queryChild, null);
    }


    @Override
    public void onStop() {
        super.onStop();
        // This undoes what onResume did in two-pane mode, bringing the tabs back and removing the
        // up arrow.
        if (MyQuran.isTwoPane()){
            ((ActivitySurahList)getActivity()).setTabsVisible(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the group cursor and its children cursors.
        adapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kept open while the fragment lives, since a view rebuilt from the back stack queries it
        // again.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyQuran.isTwoPane()){
            ((ActivitySurahList)getActivity()).setTabsVisible(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of these items must exist in the host's inflated menu, since findItem returns null
        // for a missing item.
        if (MyQuran.isTwoPane()){
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_settings).setVisible(false);
            menu.findItem(R.id.action_supplications).setVisible(false);
            menu.findItem(R.id.action_sajdas).setVisible(false);
            
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case android.R.id.home:
			
			// Up acts as Back, which leaves this screen and runs onStop, where the tabs are shown
			// again.
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
    	return super.onOptionsItemSelected(item);
    }

}
