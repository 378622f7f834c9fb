/*
 * Refreshes podcast episodes and imports OPML subscriptions in a service that goes foreground
 * while it works. Updates run through one EpisodeUpdateManager at a time, and its onUpdateComplete
 * callback reschedules auto-refresh, records the update time and can start DownloadService. OPML
 * import is sequential: mOPMLItems and the index mCurrentItem move forward one item per onParsed
 * or onParseFailed callback, and failures collect in mFailedItems. Those failures are saved
 * through OPMLSerializer so ACTION_RETRY_OPML_IMPORT can run them again.
 */
package com.brisarix.zcast.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.network.FeedParserTask;
import com.brisarix.zcast.notifications.ImportNotification;
import com.brisarix.zcast.notifications.UpdateNotification;
import com.brisarix.zcast.parsing.OPMLSerializer;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.ResourceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateService extends Service implements FeedParserTask.FeedParserListener, EpisodeUpdateManager.Callback {
    public final static String UPDATE_STARTED = "UPDATE_STARTED";
    public static final String ACTION_RETRY_OPML_IMPORT = "ACTION_RETRY_OPML_IMPORT";
    public final static String UPDATE_COMPLETED = "UPDATE_COMPLETED";
    public final static String UPDATE_EPISODES_FOR_FEED = "UPDATE_EPISODES_FOR_FEED";
    public static final String FEED_ID = "FEED_ID";
    public static final String KEY_AFTER_OPML_IMPORT = "KEY_AFTER_OPML_IMPORT";

    public static final String TAG = UpdateService.class.getName();
    /**
     * The list being imported, replaced by each ACTION_IMPORT_OPML or ACTION_RETRY_OPML_IMPORT.
     */
    private List<OPMLItem> mOPMLItems;
    /**
     * Starts at -1 so the first processNextOPMLItem call moves it to index 0. It always names the
     * item whose parse is in flight.
     */
    private int mCurrentItem = -1;

    /**
     * Items whose parse failed in the current import, later used for the completion counts and the
     * retry file.
     */
    private List<OPMLItem> mFailedItems;
    private ImportNotification mImportNotification;

    /**
     * Non-null only while an update is running, and initiateUpdate uses it to refuse a second
     * concurrent update.
     */
    private EpisodeUpdateManager mEpisodeUpdateManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i == null || i.getAction() == null) {
            return START_NOT_STICKY;
        }

        switch (i.getAction()) {
            case "UPDATE_EPISODES":
                Log.d(TAG, "Received intent to update all feeds");
                // Whether to show notification while updating
                boolean showNotification = i.getBooleanExtra("KEY_SHOW_NOTIFICATION", false);

                // Whether we got invoked after OPML import,
                // if true the import notification gets cancelled
                boolean afterImport = i.getBooleanExtra(KEY_AFTER_OPML_IMPORT, false);

                // The import notification can only be cancelled if this same service instance
                // still holds it.
                if (afterImport && mImportNotification != null) {
                    mImportNotification.cancel();
                }

                initiateUpdate(showNotification, null);
                break;

            case UPDATE_EPISODES_FOR_FEED:
                // Let's see if we received a feed-id
                String feedId = i.getStringExtra(FEED_ID);
                // A missing feed ID or an unknown feed ends this action with no update and no
                // foreground call.
                if (feedId != null) {
                    Feed toUpdate = ProviderHelper.getFeedFromProvider(this, feedId);
                    if (toUpdate != null) {
                        initiateUpdate(true, toUpdate);
                    }
                }
                break;

            case "ACTION_IMPORT_OPML":
                Log.d(TAG, "Received intent to import opml elements");
                // A null list ends this action with nothing imported.
                List<OPMLItem> items = FeedMgr.get().getOPMLList();

                if (items != null) {
                    mOPMLItems = items;
                    mCurrentItem = -1;
                    mFailedItems = new ArrayList<>();
                    Log.e(TAG, "Have " + mOPMLItems.size() + " items to process");
                    startOPMLImport();
                }
                break;

            case ACTION_RETRY_OPML_IMPORT:
                Log.d(TAG, "Received intent to retry failed imports.");
                try {
                    // Reloads the list saved by processNextOPMLItem when an import ended with
                    // failures. Load errors are only printed.
                    List<OPMLItem> failedItems = new OPMLSerializer().loadPendingOPMLList();
                    if (failedItems != null && failedItems.size() > 0) {
                        mOPMLItems = failedItems;
                        mCurrentItem = -1;
                        mFailedItems = new ArrayList<>();
                        startOPMLImport();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return START_NOT_STICKY;
    }

    public void startOPMLImport() {
        // The CPU and Wi-Fi locks stay held for the whole import and are released only when the
        // index passes the last item.
        ResourceManager.getInstance().acquireCPULock();
        ResourceManager.getInstance().acquireWifiLock();
        if (mImportNotification != null) {
            mImportNotification.cancel();
        }
        // Any earlier import notification is cancelled first. The new one is sized to the list so
        // it can show progress such as item 2 of 10.
        mImportNotification = new ImportNotification(this, mOPMLItems.size());
        mImportNotification.show();
        startForeground(mImportNotification.getNotifyId(), mImportNotification.getNotification());
        processNextOPMLItem();
    }

    private void processNextOPMLItem() {
        // Example with 3 items: successive calls parse indexes 0, 1 and 2, and the fourth call
        // reaches 3 and finishes. Any later call matches neither branch and does nothing.
        if (mOPMLItems != null && mOPMLItems.size() > 0) {
            mCurrentItem++;
            if (mCurrentItem < mOPMLItems.size()) {
                OPMLItem toParse = mOPMLItems.get(mCurrentItem);
                Log.d(TAG, "Processing: " + toParse.getUrl());
                new FeedParserTask(this, toParse.getUrl(), true, this).startParsing();
                mImportNotification.update(mCurrentItem + 1, toParse.getTitle());
            } else if (mCurrentItem == mOPMLItems.size()) {
                ResourceManager.getInstance().releaseCPULock();
                ResourceManager.getInstance().releaseWifiLock();
                stopForeground(false);
                // Example: with 10 items and 2 failures the notification reports 8 imported and 2
                // failed.
                mImportNotification.complete("Import Complete", mOPMLItems.size() - mFailedItems.size(), mFailedItems.size(), null);

                if (mFailedItems != null && mFailedItems.size() > 0) {
                    // Save the failed imports to be retried later
                    try {
                        new OPMLSerializer().saveOPMLList(mFailedItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onParsed(Context context, Feed feed, boolean shouldSubscribe) {
        Log.d(TAG, "Parsed= " + feed.getId());
        if (shouldSubscribe)
            ProviderHelper.subscribeToFeed(this, feed, true);
        processNextOPMLItem();
    }

    @Override
    public void onParseFailed(String url, String error) {
        Log.d(TAG, "ParseFailed: " + url);
        // Because only one parse runs at a time, mCurrentItem still points at the failed item
        // here.
        mFailedItems.add(mOPMLItems.get(mCurrentItem));
        processNextOPMLItem();
    }

    private void initiateUpdate(boolean showNotification, Feed toUpdate) {
        // A second request while an update is running starts nothing new and only repeats the
        // foreground call below.
        if (mEpisodeUpdateManager == null) {
            if (toUpdate == null) {
                mEpisodeUpdateManager = new EpisodeUpdateManager(this, ProviderHelper.getAllFeeds(this), showNotification);
            } else {
                mEpisodeUpdateManager = new EpisodeUpdateManager(this, toUpdate, showNotification);
            }
            mEpisodeUpdateManager.setCallback(this);
            // Sent before starting: with no feeds the update completes within startUpdate.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_STARTED));
            mEpisodeUpdateManager.startUpdate();
        }

        // Either way the service is put in the foreground with the running update's notification,
        // when it has one.
        if (mEpisodeUpdateManager != null) {
            UpdateNotification updateNotification = mEpisodeUpdateManager.getUpdateNotification();
            if (updateNotification != null) {
                startForeground(updateNotification.getNotifyId(), updateNotification.getNotification());
                Logger.d(TAG, "starting foreground...Notification Id=" + updateNotification.getNotifyId());
            } else {
                Logger.d(TAG, "updateNotification is null.");
            }
        }
    }

    @Override
    public void onUpdateComplete(int newEpisodes, int failedFeeds) {
        Logger.d(TAG, "onUpdateComplete, newEpisodes=" + newEpisodes);
        // The auto-refresh alarm is scheduled again after every update while auto refresh is on,
        // whether or not any feed failed.
        IntentUtils.setupAutoUpdates(this, "AUTO_REFRESH_UPDATE_ALARM");
        // The update time is saved only when every feed succeeded, so a partial failure keeps the
        // older time.
        if (failedFeeds == 0) {
            AppSetting.saveLastUpdateTime(this, new Date().getTime());
            Logger.d(TAG, "Update successful, saving current time.");
        } else {
            Logger.d(TAG, "Failed to update " + failedFeeds + " feeds, not updating time.");
        }

        if (AppSetting.getAutoDownloadSetting(this)) {
            Intent autoDownload = new Intent(this, DownloadService.class);
            autoDownload.setAction(DownloadService.ACTION_DOWNLOAD_NEW_EPISODES);
            // On O and later startForegroundService is needed, and DownloadService meets its
            // requirement by calling startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(autoDownload);
            } else {
                startService(autoDownload);
            }
        }

        // With no new episodes the update notification is cancelled and removed along with the
        // foreground state.
        if (newEpisodes == 0) {
            if (mEpisodeUpdateManager != null &&
                    mEpisodeUpdateManager.getUpdateNotification() != null) {
                // With no feeds the update ends within startUpdate, before initiateUpdate's
                // startForeground call, so the service enters the foreground here before leaving.
                startForeground(mEpisodeUpdateManager.getUpdateNotification().getNotifyId(),
                        mEpisodeUpdateManager.getUpdateNotification().getNotification());
                mEpisodeUpdateManager.getUpdateNotification().cancel();
            }
            stopForeground(true);
        } else {
            // When new episodes arrived, both branches leave the notification showing after the
            // service leaves the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(Service.STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
        }

        // Cleared before UPDATE_COMPLETED is broadcast, so the next initiateUpdate can create a
        // fresh manager.
        mEpisodeUpdateManager = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_COMPLETED));
    }


}
