/*
 * Keeps a position-to-fragment map next to FragmentStatePagerAdapter's own bookkeeping.
 * instantiateItem records each fragment the pager creates or restores, destroyItem forgets it, and
 * getFragment reads the map so callers can reach a live page's fragment.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that also hands out the fragment it holds for a page.
 */
public abstract class DalnerelFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position. It holds only the pages that are currently instantiated.
     */
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    public DalnerelFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass destroys the page, so getFragment returns null for that
        // page from this point on.
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the fragment of the page, or null when the pager has not created it or has
     * destroyed it.
     */
    public Fragment getFragment(int position) {
        return mFragments.get(position);
    }
}
