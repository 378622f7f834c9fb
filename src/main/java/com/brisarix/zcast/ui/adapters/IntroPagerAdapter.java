/*
 * Supplies the five pages of the intro flow in a fixed order: welcome, auto-update settings,
 * auto-download settings, OPML import and theme selection. getItem builds a new fragment for each
 * position, and any index outside 0–4 falls back to the welcome page. getItemPosition removes any
 * fragment it is asked about from the FragmentManager and returns POSITION_NONE, which tells the
 * pager to drop that page and build it again through getItem. Page titles are empty strings.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.brisarix.zcast.ui.fragments.InitSettingsAutoDownloadFragment;
import com.brisarix.zcast.ui.fragments.InitSettingsAutoUpdateFragment;
import com.brisarix.zcast.ui.fragments.InitSettingsOPMLImportFragment;
import com.brisarix.zcast.ui.fragments.ThemeSelectionFragment;
import com.brisarix.zcast.ui.fragments.WelcomeFragment;

public class IntroPagerAdapter extends FragmentStatePagerAdapterMod {

    private static final String TAG = IntroPagerAdapter.class.getSimpleName();
    private Context mContext;
    FragmentManager mFragmentManager;

    public IntroPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                Log.d(TAG, "0");
                fragment = WelcomeFragment.newInstance();
                break;
            case 1:
                Log.d(TAG, "1");
                fragment = new InitSettingsAutoUpdateFragment();
                break;
            case 2:
                Log.d(TAG, "2");
                fragment = new InitSettingsAutoDownloadFragment();
                break;
            case 3:
                fragment = new InitSettingsOPMLImportFragment();
                break;
            case 4:
                fragment = new ThemeSelectionFragment();
                break;
            default:
                fragment = WelcomeFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem. If the count is raised without adding a case, the new
        // index shows the welcome page.
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment) {
            mFragmentManager.beginTransaction().remove((Fragment) object).commit();
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
