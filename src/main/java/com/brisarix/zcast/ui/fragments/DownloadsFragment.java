/*
 * Hosts a two-page pager and tab strip for all downloads and active downloads. The order of the
 * two pages comes from a setting read once in onCreate. The inner adapter keeps the page fragments
 * it has instantiated, keyed by position, so the host can reach the all-downloads page when the
 * selection changes and tell it to leave action mode. The tab strip takes its indicator and
 * background colours from ColorCache.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.CustomTabProvider;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.view.CustomViewPager;

public class DownloadsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = DownloadsFragment.class.getSimpleName();

    private DownloadsSectionsPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;
    /**
     * Read once in onCreate. It decides the page order and is used again to find the all-downloads
     * page index.
     */
    private boolean mShowDownloadListFirst;

    @Override
    public
    @LayoutRes
    int getFragmentLayout() {
        return R.layout.downloads_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShowDownloadListFirst = AppSetting.showDownloadListFirst(getActivity());
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mViewPager = (CustomViewPager) view.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(this);
        setupViewPager();

        final SmartTabLayout viewPagerTab =
                (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        viewPagerTab.setSelectedIndicatorColors(ColorCache.getAccentColor());
        CustomTabProvider tabProvider = new CustomTabProvider(ColorCache.getMainBackgroundColor());
        viewPagerTab.setCustomTabView(tabProvider);
        viewPagerTab.setViewPager(mViewPager);
    }

    private void setupViewPager() {
        // Child fragment manager, because the pages are fragments nested inside this one.
        mSectionsPagerAdapter = new DownloadsSectionsPagerAdapter(getChildFragmentManager(), mShowDownloadListFirst);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    /**
     * mShowListFirst drives both getItem and getPageTitle, so each page fragment keeps its title.
     */
    public class DownloadsSectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in instantiateItem rather than getItem, because FragmentPagerAdapter can hand
         * back an existing fragment from the manager without calling getItem, and those fragments
         * must be tracked too.
         */
        private SparseArray<Fragment> mFragments = new SparseArray<>();
        private boolean mShowListFirst;

        public DownloadsSectionsPagerAdapter(FragmentManager fm, boolean listFirst) {
            super(fm);
            mShowListFirst = listFirst;
        }

        /**
         * Only the flag changes. Pages and titles requested afterwards follow it, and pages that
         * already exist keep their type until the pager rebuilds them.
         */
        public void setShowListFirst(boolean showFirst) {
            mShowListFirst = showFirst;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Forces the active downloads page to be recreated when the full list is shown first.
         */
        @Override
        public int getItemPosition(Object object) {
            if (mShowListFirst && object instanceof ActiveDownloadFragment) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment baseFragment;
            switch (position) {
                case 0:
                    // Flag true: position 0 is AllDownloadFragment and position 1 is
                    // ActiveDownloadFragment. Flag false: the reverse.
                    baseFragment = mShowListFirst ? new AllDownloadFragment() : new ActiveDownloadFragment();
                    break;
                case 1:
                    baseFragment = mShowListFirst ? new ActiveDownloadFragment() : new AllDownloadFragment();
                    break;
                default:
                    // getCount returns 2, so the pager only asks for positions 0 and 1.
                    baseFragment = null;
                    break;
            }
            return baseFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped first, so getDownloadFragment cannot return a page that is being destroyed.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position that has not been instantiated yet or has been destroyed.
         */
        public Fragment getDownloadFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence pageTitle;
            switch (position) {
                case 0:
                    pageTitle = mShowListFirst ? "ALL DOWNLOADS" : "ACTIVE";
                    break;
                case 1:
                    pageTitle = mShowListFirst ? "ACTIVE" : "ALL DOWNLOADS";
                    break;
                default:
                    // Positions outside 0 and 1 fall back to the base pager adapter's title.
                    pageTitle = super.getPageTitle(position);
                    break;
            }
            return pageTitle;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Logger.d(TAG, "onPageSelected");
        // Runs on every page selection, whichever tab becomes current.
        disableActionMode();
    }

    private void disableActionMode() {
        try {
            // The all-downloads page sits at index 0 when the list comes first and at 1 otherwise.
            // A missing page or one of a different type throws here, and the catch below logs it
            // so the page change still completes.
            AllDownloadFragment allDownloadFragment = (AllDownloadFragment) mSectionsPagerAdapter.getDownloadFragment(mShowDownloadListFirst ? 0 : 1);
            allDownloadFragment.disableActionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
