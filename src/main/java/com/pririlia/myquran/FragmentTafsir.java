/*
 * Shows the tafsir for one ayah, picked by the surah and ayah arguments. onCreate loads its text
 * and a list of ayah numbers, and onCreateView draws each number as a small circle above the text.
 * In single pane it hides the host's fab, turns off the fab's scroll behavior, shows the share
 * menu item and hides the settings group. In two-pane it fills the host's own back, share and
 * index views. onStop always closes the database but restores the host's controls and quick scroll
 * only when the fragment is being removed; shareTafsir sends the text and a title as plain text.
 */
package com.pririlia.myquran;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlia.myquran.data.TafsirDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.ui.QuickScroll;
import com.pririlia.myquran.ui.ScrollAwareFabBehavior;

@SuppressWarnings("ConstantConditions")
public class FragmentTafsir extends Fragment implements View.OnClickListener {

	private TafsirDatabase database;
	private TextView tafsirIndex;
	private ImageView backButton, shareButton;
	private LinearLayout container;
	private FloatingActionButton fab;
	private SharedPreferences preferences;

	private QuickScroll quickScroll;
	private Context context;
	private Menu menu;
	private String tafsir;

	/**
	 * Surah and ayah stay 0 when no arguments are given.
	 */
	private int surahId;
	private int ayahId;
	private int[] ayahs;

	private TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		context     = getContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		database    = new TafsirDatabase(context, Translations.getFullTafsirTranslation(context));
		if (getArguments() != null) {
			surahId = getArguments().getInt("SelectedSurah");
			ayahId  = getArguments().getInt("SelectedAyah");
		}
		// Text and indexes are read once here; the database is closed in onStop, so a recreated
		// view reuses these fields.
		tafsir 		= database.getTafsirText(surahId, ayahId);
		// Ayah numbers returned for this surah and tafsir text; each one becomes a numbered
		// circle.
		ayahs       = database.getTafsirIndexes(surahId, tafsir);
	}

	public void setQuickScroll(QuickScroll scroll) {
		quickScroll = scroll;
		// Quick scroll is off while the tafsir is shown. Its removal turns it back on only if the
		// FastScroll preference is true, which is the default.
		quickScroll.setQuickScrollEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_tafsir, null);
		MyQuran.sendScreen("Tafsir");
		text = (TextView) view.findViewById(R.id.text);
		this.container = (LinearLayout) view.findViewById(R.id.ayahs_container);

		for (int i = 0; i < ayahs.length; i++) {
			createIdContainer(ayahs[i]);
		}

		text.setText(tafsir);
		// Single pane hides the activity's fab and turns off its scroll behavior. Two-pane uses
		// the activity's own back, share and index controls instead. onStop undoes the single-pane
		// changes and hides the two-pane controls once the tafsir is removed or popped.
		if (!MyQuran.isTwoPane()) {
			ScrollAwareFabBehavior.setEnabled(false);
			fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
			fab.setVisibility(View.GONE);
		} else {
			backButton = (ImageView) getActivity().findViewById(R.id.backButton);
			shareButton = (ImageView) getActivity().findViewById(R.id.share);
			tafsirIndex = (TextView) getActivity().findViewById(R.id.tafsirIndex);
			// Label such as the tafsir title followed by "2:255" for surah 2, ayah 255.
			tafsirIndex.setText(getResources().getString(R.string.tafsir_title) + " " + surahId + ":" + ayahId);
			backButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			setControlVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Kept for onStop, which in single pane reads it and so needs the options menu to have
		// been created.
		this.menu = menu;
		if (!MyQuran.isTwoPane()) {
			menu.findItem(R.id.action_share_tafsir).setVisible(true);
			menu.setGroupVisible(R.id.group_settings, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Only the share item is handled; returning false leaves every item open to other
			// handlers.
			case R.id.action_share_tafsir:
				shareTafsir();
		}
		return false;
	}

	private void setControlVisibility(int visibility) {
		// These views are looked up only in two-pane and are null in single pane, hence the guard.
		if (MyQuran.isTwoPane()) {
			tafsirIndex.setVisibility(visibility);
			backButton.setVisibility(visibility);
			shareButton.setVisibility(visibility);
		}
	}

	private void createIdContainer(int id) {
		TextView number = new TextView(context);
		// Converts 40 dp to pixels for a square cell, e.g. 80 px at density 2.0.
		int dimensionInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
		number.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(dimensionInPixels, dimensionInPixels);
		// Without a unit, setTextSize takes scaled pixels.
		number.setTextSize(15);
		number.setTextColor(ContextCompat.getColor(context, R.color.mediumGrey));
		number.setLayoutParams(numberParams);
		number.setText(String.valueOf(id));
		number.setBackgroundResource(R.drawable.ayah_number_outline);
		container.addView(number);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Checked first so a second stop does not close it again.
		if (database.isOpen()) {
			database.close();
		}
		// A trip to the background keeps the tafsir on screen; only its removal undoes what it
		// changed.
		if (!isRemoving()) return;
		if (quickScroll != null && preferences.getBoolean("FastScroll", true)) {
			quickScroll.setQuickScrollEnabled(true);
		}
		if (!MyQuran.isTwoPane()) {
			ScrollAwareFabBehavior.setEnabled(true);
			fab.setVisibility(View.VISIBLE);
			// Reverses the menu changes from onCreateOptionsMenu.
			menu.findItem(R.id.action_share_tafsir).setVisible(false);
			menu.setGroupVisible(R.id.group_settings, true);
		} else {
			setControlVisibility(View.GONE);
		}
	}

	public void shareTafsir() {
		// Separator from the running system; pairs of it put a blank line between the tafsir, the
		// title and the fixed trailing lines.
		String lineSeparator = System.getProperty("line.separator");
		String title = getResources().getString(R.string.tafsir_title) + " " + surahId + ":" + ayahId;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, tafsir + lineSeparator + lineSeparator +
				title + lineSeparator + lineSeparator + "#myQuran" + lineSeparator + lineSeparator + "https://play.google.com/store/apps/details?id=com.pririlia.myquran");
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	public void onClick(View v) {
		// Listeners are set only in two-pane. Back hides the controls before popping, so they do
		// not linger while this fragment is removed.
		if (MyQuran.isTwoPane()) {
			switch (v.getId()) {
				case R.id.backButton:
					setControlVisibility(View.GONE);
					getActivity().onBackPressed();
					break;
				case R.id.share:
					shareTafsir();
			}
		}
	}
}
