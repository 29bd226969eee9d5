/*
 * Lists supplication categories read once from CommonDatabase, and opens a detail fragment for the
 * tapped one. Each row's title comes from R.array.supplications at the number stored in the row's
 * first column, and its count is shown as stored. In the two-pane layout, onResume hides the
 * host's tabs and shows Up, onStop puts them back, and onPrepareOptionsMenu hides five of the
 * host's menu items. The host is cast to ActivitySurahList there.
 */
package com.pririlia.myquran;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririlia.myquran.data.CommonDatabase;

import java.util.List;

/**
 * Supplication categories, named by R.array.supplications, with the number of ayahs in each. A
 * tap shows that category's FragmentSupplicationDetail in the same container, on the back stack.
 */
public class FragmentSupplicationList extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * {category, count} rows of CommonDatabase.getSupplicationList.
     */
    private List<String[]> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // categories is filled once per fragment instance; onCreateView runs again when the
        // fragment comes back from the back stack and reuses it without another query.
        super.onCreate(savedInstanceState);
        CommonDatabase database = new CommonDatabase(getActivity());
        categories = database.getSupplicationList();
        // The database is opened only for this one read.
        database.close();
        // Without this, the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview, container, false);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // names is indexed by the category number in column 0, not by list position: row {"3",
        // "7"} shows names[3] with count 7. Categories missing from the database leave no shift in
        // the titles.
        final String[] names = getResources().getStringArray(R.array.supplications);
        listView.setAdapter(new ArrayAdapter<String[]>(getActivity(), R.layout.item_count_row, categories) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    // A recycled row is reused as is, since every field it shows is set again
                    // below.
                    row = LayoutInflater.from(getContext()).inflate(R.layout.item_count_row, parent, false);
                }
                String[] category = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(names[Integer.parseInt(category[0])]);
                ((TextView) row.findViewById(R.id.count)).setText(category[1]);
                return row;
            }
        });
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentSupplicationDetail detail = new FragmentSupplicationDetail();
        Bundle arguments = new Bundle();
        // The detail gets the same category number the title was looked up with, not the list
        // position.
        arguments.putInt(FragmentSupplicationDetail.CATEGORY_INDEX, Integer.parseInt(categories.get(position)[0]));
        detail.setArguments(arguments);
        // addToBackStack lets Back restore this list, whose onCreateView builds a new adapter over
        // the kept categories.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, detail)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the two-pane layout this list stands in the side container: tabs hidden, Up shown.
        if (MyQuran.isTwoPane()) {
            ((ActivitySurahList) getActivity()).setTabsVisible(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes what onResume changed once the list leaves the screen, for example when the
        // detail replaces it.
        if (MyQuran.isTwoPane()) {
            ((ActivitySurahList) getActivity()).setTabsVisible(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of these ids must be in the host's menu here, since findItem returns null for a
        // missing one.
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
        // Up acts as Back.
        if (item.getItemId() == android.R.id.home) {
            // Returning true marks Up as handled, so the host does not act on it as well.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
