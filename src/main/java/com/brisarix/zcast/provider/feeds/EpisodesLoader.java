/*
 * Loads the episodes of one feed as Episode objects on a background thread through the support
 * library's AsyncTaskLoader, newest time stamp first. loadInBackground runs the query into the
 * shared mCursor field and builds the list; deliverResult caches it in mEpisodes and passes it on
 * only while the loader is started; onStartLoading replays that cache and starts a new load when
 * none is cached or content was flagged as changed. mCursor is closed when a load replaces it, on
 * reset, on cancel and when a new list supersedes a cached one.
 */
package com.brisarix.zcast.provider.feeds;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.provider.SortOrders;

import java.util.ArrayList;
import java.util.List;

public class EpisodesLoader extends AsyncTaskLoader<List<Episode>> {

    private static final String TAG = EpisodesLoader.class.getSimpleName();
    private String mFeedId;
    private List<Episode> mEpisodes;
    private ContentResolver mContentResolver;
    private Cursor mCursor;

    public EpisodesLoader(Context context, ContentResolver resolver, String feedId) {
        super(context);
        this.mContentResolver = resolver;
        this.mFeedId = feedId;
    }

    @Override
    public List<Episode> loadInBackground() {

        // Named columns rather than Projections.Episodes.ALL, so no _id alias is returned.
        String[] projections = {
                "ID",
                "FEED_ID",
                "TITLE",
                "DOWNLOAD_URL",
                "IMAGE_URL",
                "DURATION",
                "AUTHOR",
                "DESCRIPTION",
                "PUBLISH_DATE",
                "DOWNLOADED",
                "CATEGORY",
                "TYPE",
                "DOWNLOAD_STATUS",
                "DOWNLOAD_PERCENTAGE",
                "DOWNLOADED_DATA",
                "PLAYBACK_SPEED",
                "PAUSED_POSITION",
                "LISTENED",
                "NOTIFICATIONS_ENABLED",
                "TIME_STAMP"
        };

        List<Episode> entries = new ArrayList<>();
        String selection = "FEED_ID =?";
        // String.valueOf turns a null feed id into the text "null", which is then matched
        // literally.
        String[] selectionArgs = {String.valueOf(mFeedId)};
        // DATE_TIME ends with a space, so this reads "DATETIME(TIME_STAMP, 'unixepoch') DESC".
        String sortOrder = SortOrders.Feeds.DATE_TIME + "DESC";

        // The previous load's cursor is closed before the field takes the new one.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = mContentResolver.query(FeedsContract.URI_EPISODES_TABLE, projections, selection,
                selectionArgs, sortOrder);

        // An empty result makes moveToFirst return false, so the method returns an empty list
        // rather than null.
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                entries.add(Episode.fromCursor(mCursor));
            } while (mCursor.moveToNext());
        }
        return entries;
    }

    @Override
    public void deliverResult(List<Episode> episodes) {
        if (isReset()) {
            if (episodes != null) {
                mCursor.close();
            }
        }

        List<Episode> oldEpisodes = mEpisodes;
        if (mEpisodes == null || mEpisodes.size() == 0) {
            Log.d(TAG, "+++++++++++ No Data Returned +++++++++++++");
        }
        mEpisodes = episodes;

        // While stopped the list is only cached; onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(episodes);
        }


        // Closes the cursor once a different list has replaced a cached one.
        if (oldEpisodes != null) {
            if (oldEpisodes != episodes) {
                mCursor.close();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mEpisodes != null) {
            super.deliverResult(mEpisodes);
        }
        if (takeContentChanged() || mEpisodes == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Clearing mEpisodes makes the next onStartLoading run a fresh query.
        onStopLoading();
        if (mCursor != null) {
            mCursor.close();
        }
        mEpisodes = null;
    }

    @Override
    public void onCanceled(List<Episode> data) {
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
