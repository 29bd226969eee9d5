/*
 * Runs a text search over the full translation database and shows the matching verses, grouped by
 * surah, in an expandable list. searchAyahs runs the surah-level query and builds the adapter, and
 * the adapter runs a verse query with the same filter for each surah it shows. Clicking a verse
 * reads the surah from the group cursor and the verse number from the row's text, then passes them
 * to the host activity. The database is opened in onAttach, so that must happen before searchAyahs
 * runs. The query text is saved with the instance state and the search is run again on restore.
 */
package com.pririlia.myquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.Constants;
import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;

public class FragmentAyahSearch extends Fragment {
	
	/**
	 * Bundle key under which the last query is saved and looked up on restore.
	 */
	private static final String SEARCH_TEXT = "SearchText";
	ExpandableListView ayahSearchList;
	MyExpandableListAdapter mAdapter;
	TranslationDatabase quran;
	SQLiteDatabase db;
	SharedPreferences setting;
	Context context;
	OnAyahSelectListener listener;
	/**
	 * Group cursor from the latest search, shared by the adapter and the child click listener.
	 */
	Cursor cursor;
	String searchQuery;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.expandable_listview, null);
		ayahSearchList = (ExpandableListView) view.findViewById(R.id.ayah_search_list);
		// context was set in onAttach, which runs before onCreateView.
		setting = PreferenceManager.getDefaultSharedPreferences(context);
		// The host activity must implement OnAyahSelectListener, or this cast throws
		// ClassCastException.
		listener = (OnAyahSelectListener) getActivity();
		ayahSearchList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				TextView ayahNumberView = (TextView) v.findViewById(R.id.ayah_number);
				// the group cursor may point at another group after binding views
				cursor.moveToPosition(groupPosition);
				int surahId = cursor.getInt(cursor.getColumnIndex("surah_id"));
				// The verse number is parsed from the displayed text, so that view must hold a
				// plain integer.
				int ayahId = Integer.parseInt(ayahNumberView.getText().toString());
				Log.d("myQuranTag", getClass().getSimpleName()+ ": open ayah "+surahId +" "+ayahId);
				if (listener != null)
					listener.onAyahSelected(getClass().getName(), (surahId-1), ayahId);
				return false;
			}
		});
		return view;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.context = getActivity();
		// The readable handle is kept for the fragment's life and used by both fetch methods.
		quran = new TranslationDatabase(getActivity(), Translations.getFullQuranTranslation(activity));
		db = quran.getReadableDatabase();
	}
	

    
    public Cursor fetchGroup(String searchQuery){
    	// DISTINCT lists a surah once however many of its verses match, and the % wildcards on
    	// both sides make it a substring match; the text is bound, yet % or _ typed by the user
    	// still act as LIKE wildcards.
    	String groupQ = "SELECT DISTINCT surah_info._id, surah_info.surah_id, surah_info.title FROM surah_info JOIN quran ON surah_info.surah_id = quran.surah_id WHERE quran.text LIKE ?";
    	return db.rawQuery(groupQ, new String[] { "%" + searchQuery + "%" });
    }
    
    public Cursor fetchChildren(String match, String searchQuery){
    	String childQ = "SELECT _id, ayah_id, text FROM quran WHERE surah_id = ? AND text LIKE ?";
    	// match fills the surah_id placeholder, and the filter is wrapped in the same wildcards as
    	// the group query.
    	return db.rawQuery(childQ, new String[] { match, "%" + searchQuery + "%" });
    }
	
	/**
	 * An adapter is always built, but it is attached only for non-empty text, so an empty query
	 * leaves the earlier results on screen.
	 */
	public void searchAyahs(String text){
		searchQuery = text;
		cursor = fetchGroup(text);
		mAdapter = new MyExpandableListAdapter(cursor, getActivity(),
				R.layout.item_search_surah, R.layout.item_search_ayah,
				new String[] { "surah_id", "title" },
				new int[] { R.id.surah_number, R.id.surah_title },
				new String[] { "ayah_id", "text" }, new int[] {
						R.id.ayah_number, R.id.ayah_text }, text);
			
		if (text != null && !text.isEmpty())
			ayahSearchList.setAdapter(mAdapter);
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SEARCH_TEXT, searchQuery);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null)
			if (savedInstanceState.containsKey(SEARCH_TEXT)){
				searchQuery = savedInstanceState.getString(SEARCH_TEXT);
				// Running the search again rebuilds the cursor and adapter, since neither is kept
				// in the bundle.
				searchAyahs(searchQuery);
			}
	}
	
	public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		
		/**
		 * Icons are indexed by surah number minus one.
		 */
		int[] images = Constants.drawables;
		String filter;
		Context context;
		Cursor cursor;
		
		int[] groupTo;
		String[] groupFrom;
		String[] childFrom;
		
		public MyExpandableListAdapter(Cursor cursor, Context context,
				int groupLayout, int childLayout, String[] groupFrom,int[] groupTo,
				String[] childFrom,	int[] childTo, String filter){
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,childFrom,childTo);
			this.filter = filter;
			this.context = getActivity();
			this.groupTo = groupTo;
			this.groupFrom = groupFrom;
			this.childFrom = childFrom;
			this.cursor = cursor;
		}
		
		
		@Override
		public View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();

			View view = layoutInflater.inflate(R.layout.item_search_surah,
					parent, false);
			
			return view;
		}
		
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			super.bindGroupView(view, context, cursor, isExpanded);
			TextView title = (TextView) view.findViewById(R.id.surah_title);
			TextView number = (TextView) view.findViewById(R.id.surah_number);
			ImageView icon = (ImageView) view.findViewById(R.id.surah_icon);
			// groupFrom holds the surah number column first and the title column second, in the
			// order searchAyahs passes them.
			number.setText(cursor.getString(cursor.getColumnIndex(groupFrom[0])));
			title.setText(cursor.getString(cursor.getColumnIndex(groupFrom[1])));
			int surah = 0;
			try {
				// For surah 3 this shows images[2]; only an out-of-range index is caught, and then
				// the icon is left as it was.
				surah = Integer.parseInt(number.getText().toString());
				icon.setImageResource(images[surah-1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// Each group is expanded as it is bound, so the matching verses show without a tap.
			ayahSearchList.expandGroup(cursor.getPosition());
		}

		@Override
		public View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();

			View view = layoutInflater.inflate(R.layout.item_search_ayah,
					parent, false);
			return view;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {

			TextView ayahText = (TextView) view.findViewById(R.id.ayah_text);
			TextView ayahNumber = (TextView) view.findViewById(R.id.ayah_number);
			
			ayahNumber.setText(cursor.getString(cursor.getColumnIndex(childFrom[0])));
			String text = cursor.getString(cursor.getColumnIndex(childFrom[1]));

			String head="";
			
			// The last match is found with a case-sensitive Java search; for text "a b a c" and
			// filter "a", index is 4 and the row shows "... a c". If there is no match, the whole
			// text is shown.
			int index = text.lastIndexOf(filter);
			if (index < 0)index = 0;
			else head = "... ";
			
			// Needed because lastIndexOf on an empty filter returns the text length, which would
			// leave only "... ".
			if(filter.length() == 0)	{
					ayahText.setText(text);	
			}	
			else ayahText.setText(head + text.substring( index));
			
		}
		
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// The group row's _id column is passed as the surah to match in the child query.
			return fetchChildren(groupCursor.getString(groupCursor.getColumnIndex("_id")), filter);
		}
	}
	
	
	
}
