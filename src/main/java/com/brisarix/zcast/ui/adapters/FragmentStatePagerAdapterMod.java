/*
 * Records each fragment the pager creates under its position, so callers can reach a live page
 * through getFragmentAt. instantiateItem adds the entry and destroyItem removes it, so the map
 * only holds fragments the pager still keeps.
 */
package com.brisarix.zcast.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that remembers the fragment it holds at each position, so callers
 * can reach a live page through getFragmentAt.
 */
public abstract class FragmentStatePagerAdapterMod extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

    public FragmentStatePagerAdapterMod(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super may return a fragment it already holds for this position; putting it again just
        // overwrites the same entry.
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before the fragment is destroyed, so getFragmentAt returns null for
        // a page that has been torn down.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The fragment shown at this position, or null if it is not instantiated. */
    public Fragment getFragmentAt(int position) {
        return mRegisteredFragments.get(position);
    }
}
