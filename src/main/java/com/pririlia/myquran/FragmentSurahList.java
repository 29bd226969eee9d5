/*
 * Lists surahs from TranslationDatabase in a RecyclerView in one of two modes. In normal mode the
 * adapter is rebuilt on each onResume with playback controls. In search mode it is built once in
 * onCreateView with playback hidden, and filterSurahs swaps in the rows matching a query. setMode
 * must be called before onCreateView, and filterSurahs needs setupAdapter to have run. The first
 * fully visible row is saved into both the state bundle and a static field, and setupAdapter
 * scrolls back to it.
 */
package com.pririlia.myquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.model.Surah;
import com.pririlia.myquran.threads.PlayerService;
import com.pririlia.myquran.ui.SurahListAdapter;

import java.util.ArrayList;

public class FragmentSurahList extends Fragment implements View.OnClickListener {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_SEARCH = 1;
	private static final String RESTORED_POSITION = "RestoredPosition";
	/**
	 * Static, so every instance shares it and it outlives any single fragment; it starts at 0.
	 */
	private static int restoredPosition;

	private PlayerService playerService;
	private ArrayList<Surah> surahs = new ArrayList<>();
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	protected SurahListAdapter adapter;
	private TranslationDatabase translationDatabase;
	private SharedPreferences preferences;

	private Context context;
	private String reciter;
	private int mode;

	/**
	 * May arrive before the adapter exists; setupAdapter then hands the stored service to the new
	 * adapter.
	 */
	public void setPlayerService(PlayerService playerService) {
		this.playerService = playerService;
		if (adapter != null) {
			adapter.setPlayerService(playerService);
		}
	}

	/**
	 * Read in onCreateView and onResume, so it has to be set before the view is created; the
	 * default 0 is MODE_NORMAL.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		reciter = preferences.getString("QuranReciter", "Abdullah_Ibn_Ali_Basfar");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler_view, null);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		// Search mode builds the adapter only here, once per view.
		if (mode == MODE_SEARCH) {
			setupAdapter();
		}
		return view;
	}

	private void setupAdapter() {
		// Each call opens a fresh TranslationDatabase, which replaces the one onPause closed.
		translationDatabase = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
		surahs = translationDatabase.getSurahList();
		adapter = new SurahListAdapter(context, surahs, this);
		adapter.setPlayerService(playerService);

		// The host activity must implement AdapterView.OnItemClickListener, or this cast throws.
		adapter.setItemClickListener((AdapterView.OnItemClickListener) getActivity());

		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		if (mode == MODE_SEARCH) {
			adapter.setPlaybackHidden(true);
		}
		// Returns to the saved row, or to the top when none was saved.
		layoutManager.scrollToPosition(restoredPosition);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Normal mode rebuilds on every resume because onPause closed the database that the
		// previous adapter came from.
		if (mode != MODE_SEARCH) {
			setupAdapter();
		}
	}

	public void filterSurahs(String query) {
		surahs.clear();
		// The old list is emptied and then replaced by a new list from the query, which the
		// adapter receives.
		surahs = translationDatabase.getSurahList(query);
		adapter.setSurahs(surahs);
	}

	public void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play:
				// The row's play button opens the player panel in the host activity.
				FragmentPlayer.expand((AppCompatActivity) getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		translationDatabase.closeDatabase();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (layoutManager != null) {
			// The first row fully on screen is kept in the bundle and in the static field, so
			// restoring works through either.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			outState.putInt(RESTORED_POSITION, position);
			restoredPosition = position;
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// A bundle without the key resets the position to the top.
			restoredPosition = savedInstanceState.containsKey(RESTORED_POSITION) ? savedInstanceState.getInt(RESTORED_POSITION) : 0;
		}
	}
}
