/*
 * Opens a feed detail page from an iTunes id when no feed URL is known yet. initFetch shows the
 * progress bar and asks ITunesEntryDetailFetcher for the feed's XML URL. onLoaded stores that URL
 * in mUrl and calls initFetch again, which now takes the superclass path. A failure only shows a
 * toast, and both callbacks do nothing once the fragment is detached.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;

import com.brisarix.zcast.network.ITunesEntryDetailFetcher;
import com.brisarix.zcast.utilities.Helper;

public class ITunesEntryDetailFragment extends FeedDetailFragment implements ITunesEntryDetailFetcher.Callback{

    public static final String ITUNES_ID = "ITUNES_ID";

    public static ITunesEntryDetailFragment newInstance(String id) {
        Bundle args = new Bundle();
        args.putString(ITUNES_ID, id);
        ITunesEntryDetailFragment fragment = new ITunesEntryDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initFetch() {
        if (mUrl != null) {
            super.initFetch();
        } else {
            Helper.setViewsVisible(mProgressBar);
            new ITunesEntryDetailFetcher(getArguments().getString(ITUNES_ID), this).fetch();
        }
    }

    @Override
    public void onLoaded(String xmlUrl) {
        if (!isAdded()) {
            return;
        }
        mUrl = xmlUrl;
        initFetch();
    }

    @Override
    public void onFailed(String error) {
        if (!isAdded()) {
            return;
        }
        Helper.makeShortToast(getActivity(), "Error: " + error);
    }
}
