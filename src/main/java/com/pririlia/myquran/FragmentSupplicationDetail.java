/*
 * Shows the supplications of one category as an expandable list. Each group is a surah from the
 * supplications table, filtered by the category index in the arguments, and each child is one of
 * its ayahs in the current translation column. onCreate opens one readable database handle, which
 * fetchGroupCursor and the adapter's per-group fetchChildrenCursor calls both use. onDestroyView
 * releases every cursor before onDestroy closes the handle. A child click passes the surah and the
 * ayah number to the host through OnAyahSelectListener, and in two-pane mode the host's tabs and
 * global menu items are hidden while this is shown.
 */
package com.pririlia.myquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

@SuppressWarnings("ConstantConditions")
public class FragmentSupplicationDetail extends Fragment {

	/**
	 * Argument key for the category. Its value also indexes R.array.supplications for the action
	 * bar title.
	 */
	public static final String CATEGORY_INDEX = "SupplicationIndex";

	private SharedPreferences preferences;
	private AppCompatActivity context;
	private CommonDatabase database;
	private ActionBar actionBar;
	private ExpandableListView listView;
	private Adapter adapter;
	private Cursor cursor;
	private SQLiteDatabase db;
	private OnAyahSelectListener listener;
	private String[] supplicationArrayResource;
	/**
	 * Stays 0 when the arguments lack CATEGORY_INDEX.
	 */
	private int categoryIndex = 0;
	/**
	 * Translation column name. It is used both in the child query and in the adapter's childFrom
	 * mapping, so the two always name the same column.
	 */
	private String lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey(CATEGORY_INDEX)) {
			categoryIndex = getArguments().getInt(CATEGORY_INDEX);
			Log.d("myQuranTag", getClass().getSimpleName() + "Выбранная категория: " + categoryIndex);
		}
		// The host must be an AppCompatActivity; onResume and onStop use its support action bar.
		context         = (AppCompatActivity) getActivity();
		preferences     = PreferenceManager.getDefaultSharedPreferences(context);
		lng             = Translations.getQuranTranslation(context);
		database        = new CommonDatabase(context);
		// The database is opened once here and closed in onDestroy. Both query methods below read
		// through this handle.
		db              = database.getReadableDatabase();
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// In two-pane the activity's menu stays up beside this list, so its global actions are
		// hidden while the detail is shown.
		if (MyQuran.isTwoPane()) {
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
						getActivity().onBackPressed();
					break;
		}
		// Returning false even after handling home leaves the item open to other handlers.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.expandable_listview, null);
		// The host must implement OnAyahSelectListener, or this cast throws.
		listener = (OnAyahSelectListener) getActivity();

		listView = (ExpandableListView) view.findViewById(R.id.ayah_search_list);
		// Group and child columns map by position to view ids, and each name must be a column
		// selected by the matching query.
		String[] from = new String[] {"surah_id", "title"};
		int[] to = new int[] {R.id.surah, R.id.title};
		String[] childFrom = new String[] {"ayah_id", lng};
		int[] childTo = new int[] {R.id.ayah_number, R.id.ayah_text};
		// fetchGroupCursor also stores its cursor in the field, which the click listener and the
		// expand loop below read.
		adapter = new Adapter(context, fetchGroupCursor(), R.layout.item_supplication_detail, from, to, R.layout.item_supplication_detail_child, childFrom, childTo);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				TextView ayahNumberView = (TextView) v.findViewById(R.id.ayah_number);
				// the group cursor may sit on another group after binding views
				cursor.moveToPosition(groupPosition);
				int surahId = cursor.getInt(cursor.getColumnIndex("surah_id"));
				// The stored surah_id is lowered by one before it is passed on, e.g. surah_id 2 is
				// sent as 1.
				surahId--;
				// The ayah number comes from the bound row's text, not from a child cursor;
				// parseInt throws if that text is not an integer.
				int ayahId = Integer.parseInt(ayahNumberView.getText().toString());
				listener.onAyahSelected(getClass().getName(), surahId, ayahId);
				return false;
			}
		});
		// groups stay expanded; clicks on them are consumed
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		// Expands every group, one per row of the group cursor, so all ayahs show at once.
		for(int i = 0; i < cursor.getCount(); i++) {
			listView.expandGroup(i);
		}
		return view;
	}

	public Cursor fetchGroupCursor() {
		// Grouping by surah_id gives one row per surah in the category; _id is selected because
		// the cursor adapter needs it.
		String query = "select distinct _id, surah_id , title, category from supplications where category = " + categoryIndex + " group by surah_id";
		cursor = db.rawQuery(query, null);
		return cursor;
	}

	public Cursor fetchChildrenCursor(String match) {
		Cursor cursor = null;
		// The surah is bound through the ? argument, while the category and the column name are
		// joined into the text.
		String queryChild = "select distinct _id, ayah_id, " + lng + " from supplications where surah_id = ? and category = " + categoryIndex;
		try {
			// If the query throws, null is returned, and the tree adapter treats a null children
			// cursor as a group with no children.
			cursor = db.rawQuery(queryChild, new String[] {match});
		} catch (Exception e) {
		}
		return cursor;
	}

	@Override
	public void onResume() {
		super.onResume();
		actionBar = context.getSupportActionBar();
		// The title is the category's entry in the string array; an index past its end throws.
		supplicationArrayResource = getResources().getStringArray(R.array.supplications);
		actionBar.setTitle(supplicationArrayResource[categoryIndex]);

		// Two-pane hides the host's tabs and shows the up arrow; onStop reverses both.
		if (MyQuran.isTwoPane()) {
			((ActivitySurahList) getActivity()).setTabsVisible(false);
				((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		actionBar = context.getSupportActionBar();
		// Resets the title that onResume set.
		actionBar.setTitle(R.string.app_name);
			if (MyQuran.isTwoPane()) {
				((ActivitySurahList) getActivity()).setTabsVisible(true);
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
		// Runs after onDestroyView has closed the cursors read from this handle.
		db.close();
	}

	class Adapter extends SimpleCursorTreeAdapter {
		public Adapter(Context context, Cursor groupCursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupCursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The group's surah_id is read as a string to fill the child query's ? argument.
			return fetchChildrenCursor(groupCursor.getString(groupCursor.getColumnIndex("surah_id")));
		}
	}
}
