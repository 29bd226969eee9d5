package com.pririlia.myquran.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the surah list screen with their tab titles; titles[i] names fragments.get(i).
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private String[] titles;
    private List<Fragment> fragments;

    public MainPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Fragments are found again by this id, so it comes from the fragment itself rather than its
     * position: after a switch between the normal and the search pages the pager shows the new
     * set, not the fragments the old set left at the same positions.
     */
    @Override
    public long getItemId(int position) {
        return getItemId(fragments, position);
    }

    public static long getItemId(List<Fragment> fragments, int position) {
        return System.identityHashCode(fragments.get(position));
    }
}
