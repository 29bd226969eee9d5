package com.pririlia.myquran.preferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pririlia.myquran.ActivitySurahList;
import com.pririlia.myquran.MyQuran;
import com.pririlia.myquran.R;

/**
 * The About page of the settings: app name and what it does. Added by FragmentPreferences to
 * the back stack under its class name.
 */
public class FragmentAbout extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyQuran.isTwoPane()) {
            if (getActivity() instanceof ActivitySurahList) {
                ((ActivitySurahList) getActivity()).setTabsVisible(false);
            }
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host's main menu items are hidden beside this page in the two-pane layout.
        if (menu.findItem(R.id.action_settings) != null) {
            menu.setGroupVisible(R.id.main_menu, false);
            menu.findItem(R.id.action_bookmark).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves this page, popping its back stack entry.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack(getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }
        return false;
    }
}
