/*
 * Supplies the bookmarks fragment as the first fragment, keeps both fragment-loading hooks
 * switched on, and titles the custom bar "Bookmarks".
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;

import com.brisarix.zcast.ui.fragments.BookmarksFragment;

public class BookmarksActivity extends CustomActionBarSlidingPanelActivity{

    @Override
    protected Fragment createFragmentOne() {
        return BookmarksFragment.newInstance();
    }

    @Override
    protected boolean shouldLoadFirstFragment() {
        return true;
    }

    @Override
    protected boolean shouldLoadSecondFragment() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Bookmarks";
    }
}
