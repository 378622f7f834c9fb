/*
 * Loads every subscribed feed as Feed objects on a background thread, sorted by the column and
 * direction given to the constructor. deliverResult ties the returned cursor to the subscription
 * table URI and registers mObserver, so a change notified on that URI marks the loader's content
 * as changed and, through AsyncTaskLoader's content-change handling, leads to a reload;
 * onStartLoading picks this up via takeContentChanged. Caching in mFeeds and closing of the shared
 * mCursor follow the same pattern as EpisodesLoader, with null checks on the cursor.
 */
package com.brisarix.zcast.provider.feeds;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.SortOrders;

import java.util.ArrayList;
import java.util.List;

public class FeedsLoader extends AsyncTaskLoader<List<Feed>> {

    private static final String TAG = FeedsLoader.class.getSimpleName();
    private String mSortBy;
    private String mOrder;
    private List<Feed> mFeeds;
    private ContentResolver mContentResolver;
    private Cursor mCursor;
    /**
     * One observer instance is reused for every cursor this loader registers.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public FeedsLoader(Context context, ContentResolver resolver, String sortBy, String order) {
        super(context);
        this.mContentResolver = resolver;
        this.mSortBy = sortBy;
        this.mOrder = order;
    }

    @Override
    public List<Feed> loadInBackground() {
        String sortOrder;
        // mSortBy and mOrder are joined with no separator, so mOrder carries its own space:
        // "TITLE" with SortOrders.ASC gives "TITLE ASC", and "LAST_UPDATE" with SortOrders.DESC
        // gives the DATETIME expression, two spaces, then DESC. A null mSortBy throws
        // NullPointerException here.
        if (mSortBy.equals("LAST_UPDATE")) {
            sortOrder = SortOrders.Feeds.DATE_TIME + mOrder;
        } else {
            sortOrder = mSortBy + mOrder;
        }
        List<Feed> entries = new ArrayList<>();
        // No selection, so every subscription row is returned.
        mCursor = mContentResolver.query(FeedsContract.URI_SUBSCRIPTION_TABLE, Projections.Feeds.ALL, null,
                null, sortOrder);
        
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                entries.add(Feed.fromCursor(mCursor));
            } while (mCursor.moveToNext());
        }
        return entries;
    }

    @Override
    public void deliverResult(List<Feed> feeds) {
        // Ties the cursor to the subscription table so changes there reach mObserver, which flags
        // the content as changed. A query that returned no cursor leaves nothing to tie or close.
        if (mCursor != null) {
            mCursor.setNotificationUri(mContentResolver, FeedsContract.URI_SUBSCRIPTION_TABLE);
            mCursor.registerContentObserver(mObserver);
        }

        if (isReset()) {
            if (feeds != null && mCursor != null) {
                mCursor.close();
            }
        }

        List<Feed> oldFeeds = mFeeds;
        if (mFeeds == null || mFeeds.size() == 0) {
            Log.d(TAG, "+++++++++++ No Data Returned +++++++++++++");
        }
        mFeeds = feeds;

        if (isStarted()) {
            super.deliverResult(feeds);
        }


        if (oldFeeds != null) {
            if (oldFeeds != feeds && mCursor != null) {
                mCursor.close();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mFeeds != null) {
            super.deliverResult(mFeeds);
        }
        if (takeContentChanged() || mFeeds == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mCursor != null) {
            mCursor.close();
        }
        mFeeds = null;
    }

    @Override
    public void onCanceled(List<Feed> data) {
        super.onCanceled(data);
        if (mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }
}
