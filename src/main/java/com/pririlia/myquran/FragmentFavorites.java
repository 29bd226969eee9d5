package com.pririlia.myquran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlia.myquran.data.FavoriteDatabase;
import com.pririlia.myquran.model.Surah;

/**
 * Surahs that have favorite ayahs, with their counts. A row carries the id R.id.favorite and the
 * 0-based surah index as tag, and its tap goes to the activity's onClick, which opens the surah
 * in favorite mode.
 */
public class FragmentFavorites extends Fragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favorites may have changed in the reader meanwhile.
        createList();
    }

    public void createList() {
        final View.OnClickListener listener = (View.OnClickListener) getActivity();
        listView.setAdapter(new ArrayAdapter<Surah>(getActivity(), R.layout.item_count_row,
                new FavoriteDatabase(getActivity()).getFavoriteList()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.item_count_row, parent, false);
                }
                Surah surah = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(surah.getSurahId() + ". " + surah.getTitle());
                ((TextView) row.findViewById(R.id.count)).setText(String.valueOf(surah.getAyahCount()));
                row.setId(R.id.favorite);
                row.setTag(surah.getSurahId() - 1);
                row.setOnClickListener(listener);
                return row;
            }
        });
    }
}
