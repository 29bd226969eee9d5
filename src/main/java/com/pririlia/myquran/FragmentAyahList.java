/*
 * Shows the ayahs of one surah, either all of them (MODE_NORMAL) or only the favorites
 * (MODE_FAVORITE). setSurah loads the ayahs, surah info, favorite data and sajda set on a
 * background thread. It then builds a new layout manager, adapter and quick scroller on the UI
 * thread and scrolls to a requested ayah or a saved position. surahId and restoredPosition are
 * static, so every instance shares them. onResume reloads the list and onPause closes the
 * databases. Tapping an ayah opens a dialog whose favorite button toggles it, and swipes move to
 * the neighbouring surah.
 */
package com.pririlia.myquran;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pririlia.myquran.callback.OnSwipeListener;
import com.pririlia.myquran.data.CommonDatabase;
import com.pririlia.myquran.data.FavoriteDatabase;
import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.model.Ayah;
import com.pririlia.myquran.ui.AyahDialog;
import com.pririlia.myquran.ui.AyahListAdapter;
import com.pririlia.myquran.ui.QuickScroll;

import java.util.ArrayList;
import java.util.List;

public class FragmentAyahList extends Fragment implements View.OnClickListener, OnSwipeListener {


    public static final int MODE_NORMAL = 0;
    public static final int MODE_FAVORITE = 1;

    private static final String SCROLL_POSITION = "ScrollPosition";
    private RecyclerView recyclerView;
    private Context context;
    private AyahListAdapter adapter;
    private TranslationDatabase database;
    private CommonDatabase commonDatabase;
    private FavoriteDatabase favoriteDatabase;
    private GestureDetectorCompat gestureDetectorCompat;

    private AyahDialog ayahDialog;
    /**
     * Static, so a recreated instance keeps showing the last surah unless its arguments or saved
     * state replace it.
     */
    private static int surahId;
    /**
     * A scroll position applied once by the next completed load; 0 means nothing to restore.
     */
    private static int restoredPosition;

    private List<Ayah> ayahs = new ArrayList<>();
    private String[] surahInfo = new String[3];
    private SparseBooleanArray sajdas = new SparseBooleanArray();
    private LinearLayoutManager layoutManager;
    private QuickScroll quickScroll;
    private SharedPreferences preferences;


    private int mode;
    private boolean arabicTextStatus;
    private boolean translationTextStatus;
    private String translationSize;
    private String arabicSize;
    private boolean quickScrollEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        database = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
        commonDatabase = new CommonDatabase(context);
        favoriteDatabase = new FavoriteDatabase(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The arguments give the first surah. A saved "SelectedSurah" overrides it, but that is
        // checked only when arguments exist.
        if (getArguments() != null) {
            surahId = getArguments().getInt("SelectedSurah", 0);

            if (getArguments().containsKey("AyahsMode")) {
                mode = getArguments().getInt("AyahsMode", MODE_NORMAL);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("SelectedSurah")) {
                surahId = savedInstanceState.getInt("SelectedSurah");
            }
        }


        arabicTextStatus = preferences.getBoolean("ArabicTextVisible", true);
        translationTextStatus = preferences.getBoolean("TranslationTextVisible", true);
        // Font sizes are stored as strings and parsed with Integer.parseInt when handed to the
        // adapter.
        translationSize = preferences.getString("TranslationFontSize", "15");
        arabicSize = preferences.getString("ArabicFontSize", "30");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        return view;
    }

    /**
     * Opens the translation database again for the current selection, then reloads the shown
     * surah.
     */
    protected void updateSurah() {

        database = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
        setSurah(surahId);

    }

    /**
     * Re-reads the display preferences and applies them to the existing adapter. It needs a load
     * to have finished first, since the adapter is only created there.
     */
    public void adjustText() {


        arabicTextStatus = preferences.getBoolean("ArabicTextVisible", true);
        translationTextStatus = preferences.getBoolean("TranslationTextVisible", true);
        translationSize = preferences.getString("TranslationFontSize", "15");
        arabicSize = preferences.getString("ArabicFontSize", "30");

        adapter.setFontSizes(Integer.parseInt(translationSize), Integer.parseInt(arabicSize));
        adapter.setTextVisible(arabicTextStatus, translationTextStatus);
    }

    public void setSurah(final int surahId) {
        // Stored before the thread starts, so getSurahId and the swipe handlers see the new surah
        // at once.
        FragmentAyahList.surahId = surahId;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

            	// Reopen the database if the selected translation has changed
            	if (!database.getDatabaseName().equals(Translations.getFullQuranTranslation(context))) {
            		database = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
            	}

                ayahs.clear();
                sajdas.clear();

                surahInfo = database.getSurahInfo(surahId);

                switch (mode){

                    case MODE_NORMAL:
                        ayahs = database.getAyahsForSurah(surahId);
                        break;
                    case MODE_FAVORITE:
                        ayahs = database.getAyahsForFavSurah(surahId);
                        break;
                    default:
                        break;
                }

                favoriteDatabase.getFavoriteIndexes(ayahs, surahId, mode);

                sajdas = commonDatabase.getSajdaAyahs(surahId);


				// No separate basmallah for the surahs at index 0 and 8
				final boolean basmallah = surahId != 0 && surahId != 8;

                // Left before the load finished: there is no screen to show it on.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


						// A fresh layout manager per load, kept in the field so scrollToSelected
						// and onSaveInstanceState act on the current list.
						layoutManager = new LinearLayoutManager(context);

                        recyclerView.setLayoutManager(layoutManager);
                        adapter = new AyahListAdapter(context, ayahs, surahInfo, sajdas, basmallah, mode);


						adapter.setTextVisible(arabicTextStatus, translationTextStatus);
						adapter.setFontSizes(Integer.parseInt(translationSize), Integer.parseInt(arabicSize));

						recyclerView.setAdapter(adapter);
                        quickScrollEnabled = preferences.getBoolean("FastScroll", true);
                        quickScroll = new QuickScroll(
                                context,
                                activity,
                                R.id.quickscroll,
                                R.id.quickscrollindicator,
                                R.id.indicatorTextView,
                                layoutManager,
                                quickScrollEnabled);

						adapter.setOnClickListener(FragmentAyahList.this);

						// Swipe navigation exists only in normal mode.
						if (mode != MODE_FAVORITE) {
							adapter.setOnSwipeListener(FragmentAyahList.this);
						}

                        // The requested ayah is scrolled to first. A restored position above 0
                        // then overrides it and is reset to 0, so it applies to one load only.
                        scrollToSelected();

						if(restoredPosition > 0) {

							layoutManager.scrollToPosition(restoredPosition);
							restoredPosition = 0;
						}
                    }
                });
            }
        });

        thread.start();

    }

    private void scrollToSelected() {

        // The argument stays in place, so every reload, including each onResume, scrolls back to
        // this ayah unless a restored position overrides it.
        if(getArguments() != null && getArguments().containsKey("SelectedAyah")) {
            int position = getArguments().getInt("SelectedAyah");
            layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setSurah(surahId);
    }

	/**
	 * Only records the position; the next setSurah load scrolls to it.
	 */
	public void scrollToSelected(int to) {

		FragmentAyahList.restoredPosition = to;

	}

    public QuickScroll getQuickScroll() {
        return quickScroll;
    }

    public int getSurahId() {
		return surahId;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No position yet while the first load has not built the list.
        if (layoutManager != null) {
            // This can be -1 when no item is fully visible; that value is not above 0, so the next
            // load restores nothing.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            outState.putInt(SCROLL_POSITION, position);
            // Also kept in the static field, so a load in this or a new instance can restore it
            // even without the bundle.
            restoredPosition = position;
        }
        outState.putInt("SelectedSurah", surahId);

    }



    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(SCROLL_POSITION)) {
			restoredPosition = savedInstanceState.getInt(SCROLL_POSITION, 0);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which loads again through these same database objects.
        database.closeDatabase();
        commonDatabase.close();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View view) {

        // An ayah row carries its Ayah model as the view tag.
        if (view.getId() == R.id.ayahHolder) {
            Ayah ayah = (Ayah) view.getTag();
            ayahDialog = new AyahDialog(getActivity(), this, surahId, ayah);
            ayahDialog.show();
        }
        
        // The favorite button belongs to the dialog, so this branch relies on ayahDialog from an
        // earlier row tap.
        if (view.getId() == R.id.favorite) {
            Ayah ayah = ayahDialog.getAyah();


            if (ayah.isFavorite()) {
                favoriteDatabase.deleteFavorite(surahId, ayah.getId());
            } else {
            	favoriteDatabase.addFavorite(surahInfo[1], surahId, ayah.getId());
            }

            ayahDialog.switchFavorite();

            // Normal mode uses the ayah id as the adapter position and refreshes one row; the
            // favorites list has other positions, so it is redrawn whole.
            if (mode == MODE_NORMAL) {
                adapter.notifyItemChanged(ayah.getId());
            } else {
                adapter.notifyDataSetChanged();
            }

            // In two-pane mode the host is ActivitySurahList, whose favorites view is refreshed to
            // match.
            if (MyQuran.isTwoPane()) {
                ((ActivitySurahList)getActivity()).updateFavorites();
            }

        }

    }

    public void setMode(int mode) {
        this.mode = mode;
    }


	/**
	 * Plays the out animation, and when it ends starts loading the new surah and plays the in
	 * animation. The load runs on its own thread, so the in animation can start before the new
	 * rows arrive.
	 */
	private void playSwipeAnimation(final int chapter, int outAnim, final int inAnim) {

		Animation outAnimation = AnimationUtils.loadAnimation(getContext(), outAnim);
		recyclerView.setAnimation(outAnimation);
		recyclerView.startAnimation(outAnimation);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			setSurah(chapter);
				final Animation inAnimation = AnimationUtils.loadAnimation(getContext(), inAnim);
				recyclerView.setAnimation(inAnimation);
				recyclerView.startAnimation(inAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

	}

	// Swiping wraps around between the first and the last surah
	@Override
	public void onSwipeRight() {

		// Surah indexes run from 0 to 113: index 5 goes to 6, and 113 goes back to 0.
		if (surahId == 113) {
			surahId = 0;
		} else {
			surahId++;
		}
		playSwipeAnimation(surahId, R.anim.swipe_right, R.anim.swipe_right_in);
    }

	@Override
	public void onSwipeLeft() {

		// Index 0 goes to 113; any other index goes down by one.
		if (surahId == 0) {
			surahId = 113;
		} else {
			surahId--;
		}
		playSwipeAnimation(surahId, R.anim.swipe_left, R.anim.swipe_left_in);
	}

}
