/*
 * Supplies CategoryGridFragment with a fixed "Top 50" category built on the iTunes top-podcasts
 * RSS feed limited to 50 entries, and leaves the activity title unchanged.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;

import com.brisarix.zcast.model.CategoryItem;

public class TopGridFragment extends CategoryGridFragment {
    private static final String TOP_50 = "https://itunes.apple.com/us/rss/toppodcasts/limit=50/xml";

    public static TopGridFragment newInstance() {
        Bundle args = new Bundle();
        TopGridFragment fragment = new TopGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left empty, so the host keeps its current title.
     */
    @Override
    protected void setActivityTitle() {
    }

    @Override
    protected CategoryItem getItemToLoad() {
        return new CategoryItem("Top 50", TOP_50, 0, 0);
    }
}
