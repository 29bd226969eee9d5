/*
 * Lists the juz entries in a RecyclerView. On every resume it loads the entries from the selected
 * translation database on a background thread. It then gives each section header row its name from
 * juz_names.txt and attaches the adapter on the UI thread. The hosting activity must implement
 * OnAyahSelectListener, since it is cast to that type and receives selections from the adapter.
 */
package com.pririlia.myquran;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririlia.myquran.callback.OnAyahSelectListener;
import com.pririlia.myquran.data.FileUtils;
import com.pririlia.myquran.data.TranslationDatabase;
import com.pririlia.myquran.data.Translations;
import com.pririlia.myquran.model.Juz;
import com.pririlia.myquran.ui.AjzaAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FragmentAjza extends Fragment {
	RecyclerView recyclerView;
	AjzaAdapter adapter;
	Context context;
	TranslationDatabase translationDatabase;
	List<Juz> ajza = new ArrayList<>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached here so the background loader can use it without calling getContext from another
		// thread.
		context = getContext();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recycler_view, null);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume picks up a translation changed while the fragment was hidden.
		loadAjza();
	}

	private void loadAjza() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				translationDatabase = new TranslationDatabase(context, Translations.getFullQuranTranslation(context));
				ajza = translationDatabase.getJuzs();
				adapter = new AjzaAdapter(context, ajza);
				adapter.setOnAyahSelectListener((OnAyahSelectListener) getActivity());
				List<String> names = null;
				try {
					names = FileUtils.readTextFile(context, "juz_names.txt");
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Section headers get the name of their juz
				for (int i = 0; i < ajza.size(); i++) {

					if (ajza.get(i).isSection()) {
						Juz juz = ajza.get(i);
						// Juz ids start at 1, so juz 1 takes the first line of the names file.
						juz.setText(names.get(juz.getJuzId() - 1));
					}

				}

				// Left before the load finished: there is no screen to show it on.
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Views may only be touched on the UI thread, so the adapter and layout
						// manager are attached here rather than in the loader.
						recyclerView.setAdapter(adapter);
						recyclerView.setLayoutManager(new LinearLayoutManager(context));

					}
				});

			}
		});

		thread.start();
	}
}
