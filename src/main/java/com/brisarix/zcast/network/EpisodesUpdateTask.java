/*
 * Refreshes one feed's episodes on its own background-priority thread. It parses the feed, saves
 * the episodes through ProviderHelper, recounts new episodes, writes that count into the feed's
 * NEW_EPISODES column and reports to an optional listener. The listener is called from the worker
 * thread, and EpisodeUpdateManager relies on that call to start the next feed.
 */
package com.brisarix.zcast.network;

import android.content.ContentValues;
import android.content.Context;
import android.os.Process;

import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.parsing.EpisodeParser;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;

public class EpisodesUpdateTask implements Runnable {

    public static final String TAG = EpisodesUpdateTask.class.getName();

    public interface EpisodesUpdateListener {

        void onUpdated(Feed feed);

        void onUpdateFailed(Feed feed, String error);

    }

    private Context mContext;
    private Feed mFeed;
    private EpisodesUpdateListener mEpisodesUpdateListener;

    /**
     * Without a listener, the outcome shows only in the provider and in the Feed object passed in.
     */
    public EpisodesUpdateTask(Context context, Feed feed) {
        mContext = context;
        mFeed = feed;
    }

    public EpisodesUpdateTask(Context context, Feed feed, EpisodesUpdateListener listener) {
        this(context, feed);
        mEpisodesUpdateListener = listener;
    }

    public void startParsing() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Any exception from here through the recount lands in the catch below.
            ArrayList<Episode> episodesList = new EpisodeParser().parse(mFeed);
            Logger.d(TAG, "Parsed " + episodesList.size() + " episodes for " + mFeed.getName());
            ProviderHelper.saveEpisodes(mContext, episodesList);
            int newEpisodesCount = ProviderHelper.getNewEpisodeCountOfFeed(
                    CastBack.getInstance(),
                    mFeed.getId()
            );
            updateNewEpisodeCount(newEpisodesCount);
            // Also updates the caller's Feed object, which listeners read through
            // getNumberOfNewEpisodes.
            mFeed.setNumberOfNewEpisodes(newEpisodesCount);
            notifyUpdateSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the count is still recomputed from what is stored, so the column matches
            // the saved episodes even though the refresh failed.
            updateNewEpisodeCount(
                    ProviderHelper.getNewEpisodeCountOfFeed(
                            mContext,
                            mFeed.getId()
                    ));
            notifyUpdateFailed(Helper.getErrorMessage(e));
        }
    }

    /**
     * Builds a one-column update keyed by the feed's string id.
     */
    protected void updateNewEpisodeCount(int newEpisodesCount) {
        ContentValues cv = new ContentValues();
        cv.put("NEW_EPISODES", newEpisodesCount);
        ProviderHelper.updateFeed(mContext, mFeed.getId(), cv);
    }

    private void notifyUpdateSuccess() {
        if (mEpisodesUpdateListener != null) {
            mEpisodesUpdateListener.onUpdated(mFeed);
        }
    }

    private void notifyUpdateFailed(String error) {
        if (mEpisodesUpdateListener != null) {
            mEpisodesUpdateListener.onUpdateFailed(mFeed, error);
        }
    }

}
