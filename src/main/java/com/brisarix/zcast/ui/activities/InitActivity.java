/*
 * Runs the intro flow in a pager whose swiping is turned off, so pages advance only when a page
 * calls switchToNextPage through the listener interface. Colors picked in the color picker dialog
 * reach this activity and are forwarded to the current page, but only when that page is the theme
 * selection fragment.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;
import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.adapters.IntroPagerAdapter;
import com.brisarix.zcast.ui.fragments.ThemeSelectionFragment;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;
import com.brisarix.zcast.view.CustomViewPager;

public class InitActivity extends BaseActivity implements IntroPageSwitchListener, ColorPickerDialogListener {

    private static final String TAG = InitActivity.class.getSimpleName();

    private CustomViewPager mViewPager;
    private IntroPagerAdapter mPagerAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_intro;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(ContextCompat.getColor(this, R.color.white));

        mViewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // With swiping disabled, switchToNextPage is the only way forward through the intro.
        mViewPager.setPagingEnabled(false);
        mViewPager.setOffscreenPageLimit(0);

        mPagerAdapter = new IntroPagerAdapter(this, getSupportFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);

    }

    @Override
    public void switchToNextPage() {
        // The pager stays on the last page: with 3 pages and the current index at 2, 2 + 1 is not
        // below 3, so nothing changes.
        if (mViewPager.getCurrentItem() + 1 < mPagerAdapter.getCount())
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        try {
            // Uses the adapter's live fragment for the current page. Any exception while looking
            // it up or delivering the color is printed and the color is dropped.
            Fragment fragment = mPagerAdapter.getFragmentAt(mViewPager.getCurrentItem());
            if (fragment instanceof ThemeSelectionFragment) {
                ThemeSelectionFragment themeSelectionFragment = (ThemeSelectionFragment) fragment;
                themeSelectionFragment.onColorSelectedByUser(dialogId, color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }
}
