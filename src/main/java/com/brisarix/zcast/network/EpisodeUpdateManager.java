/*
 * Refreshes a list of feeds one at a time by chaining each EpisodesUpdateTask through its
 * listener. processNextItem starts a task, and the task's onUpdated or onUpdateFailed call
 * triggers processNextItem for the next feed until the index passes the end. The CPU and Wi-Fi
 * locks are acquired in startUpdate and released in complete, so they are held while the chain
 * runs. Feeds with new episodes add a line to mUpdateSummary and failures bump mFailed. complete
 * reports both to the optional notification and callback.
 */
package com.brisarix.zcast.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.notifications.UpdateNotification;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the episodes of the given feeds one after another
 */
public class EpisodeUpdateManager implements EpisodesUpdateTask.EpisodesUpdateListener {

    public static final String TAG = EpisodeUpdateManager.class.getName();

    /**
     * Starts at -1 so the first increment in processNextItem selects index 0.
     */
    private int mCurrentItem = -1;
    private int mFailed = 0;

    private Callback mCallback;
    private Context mContext;
    private List<Feed> mFeeds;
    private List<String> mUpdateSummary;
    private boolean mShouldNotify;
    /**
     * Defaults to true, which suppresses the error broadcast; call setBackground(false) for a
     * foreground update so failures are surfaced.
     */
    private boolean mBackground = true;
    private UpdateNotification mUpdateNotification;

    public interface Callback {
        void onUpdateComplete(int totalNewEpisodes, int failed);
    }

    public EpisodeUpdateManager(Context context, Feed feed, boolean shouldNotify) {
        mContext = context;
        mFeeds = new ArrayList<>();
        mFeeds.add(feed);
        mShouldNotify = shouldNotify;
        mUpdateSummary = new ArrayList<>();
    }

    public EpisodeUpdateManager(Context context, List<Feed> feedList, boolean shouldNotify) {
        mContext = context;
        mFeeds = feedList;
        mShouldNotify = shouldNotify;
        mUpdateSummary = new ArrayList<>();
    }


    public void setBackground(boolean background) {
        mBackground = background;
    }

    /**
     * Call once, after setCallback if a result is wanted. The notification is created here before
     * processNextItem runs, because processNextItem updates it for each feed.
     */
    public void startUpdate() {
        ResourceManager.getInstance().acquireCPULock();
        ResourceManager.getInstance().acquireWifiLock();
        if (mShouldNotify) {
            displayNotification();
        }
        Log.d(TAG, "Have " + mFeeds.size() + " feeds to update");
        processNextItem();
    }

    private void displayNotification() {
        if (mUpdateNotification == null) {
            mUpdateNotification = new UpdateNotification(mContext, mFeeds.size());
            mUpdateNotification.show();
        }
    }

    private void processNextItem() {
        // An empty or null list completes at once on the calling thread, so the locks are still
        // released and the callback still fires with 0 and 0.
        if (mFeeds == null || mFeeds.size() == 0) {
            complete();
            return;
        }
        mCurrentItem++;
        // With two feeds the index goes to 0 and then 1, each starting a task, and then to 2,
        // which equals the size and completes; any later call does nothing.
        if (mCurrentItem < mFeeds.size()) {
            Feed feedToUpdate = mFeeds.get(mCurrentItem);
            // The task runs on its own thread and calls back into this manager from there, so
            // every later step, complete included, runs on a worker thread.
            new EpisodesUpdateTask(mContext, feedToUpdate, this).startParsing();
            if (mShouldNotify) {
                mUpdateNotification.update(mCurrentItem + 1, feedToUpdate.getName());
            }
        } else if (mCurrentItem == mFeeds.size()) {
            complete();
        }
    }

    private void complete() {
        Logger.d(TAG, "Finished update");
        // Counts summary lines, meaning feeds that reported at least one new episode. It is read
        // before getUpdateSummary can add its placeholder line, so that line is never counted.
        int numberOfNewEpisodes = mUpdateSummary.size();
        if (mShouldNotify) {
            displayNotification();
            mUpdateNotification.complete("Update Complete",
                    getSubtitle(numberOfNewEpisodes),
                    getUpdateSummary());
        }
        if (mCallback != null) {
            mCallback.onUpdateComplete(numberOfNewEpisodes, mFailed);
        }
        ResourceManager.getInstance().releaseCPULock();
        ResourceManager.getInstance().releaseWifiLock();
    }

    private List<String> getUpdateSummary() {
        if (mShouldNotify && mUpdateSummary.size() == 0) {
            mUpdateSummary.add("No New Episodes");
        }
        return mUpdateSummary;
    }

    /**
     * 0 gives "0 New Episodes" and 1 gives "1 New Episode".
     */
    protected String getSubtitle(int newEpisodes) {
        if (newEpisodes == 1) {
            return 1 + " New Episode";
        } else {
            return newEpisodes + " New Episodes";
        }
    }

    @Override
    public void onUpdated(Feed feed) {
        Logger.d(TAG, "Updated " + feed.getName() + " Has " + feed.getNumberOfNewEpisodes() + " new episodes");
        //This has new episodes
        if (feed.getNumberOfNewEpisodes() > 0) {
            mUpdateSummary.add(feed.getName() + ": " + feed.getNumberOfNewEpisodes() + " New");
        }
        processNextItem();
    }

    @Override
    public void onUpdateFailed(Feed feed, String error) {
        Log.e(TAG, "Failed to update " + feed.getName() + " Error: " + error);
        // The broadcast is posted to the main thread while the chain moves straight on to the next
        // feed on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                episodeUpdateError(mContext);
            }
        });
        mFailed++;
        processNextItem();
    }

    /**
     * Sends the UPDATE_EPISODES local broadcast with an Error extra only for foreground updates.
     */
    private void episodeUpdateError(Context context) {
        if (!mBackground) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("UPDATE_EPISODES")
                            .putExtra("Error", "Failed to download episode list, try again..."));
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public UpdateNotification getUpdateNotification() {
        return mUpdateNotification;
    }
}
