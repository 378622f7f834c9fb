/*
 * Runs episode downloads one at a time as a foreground service, driven by start intents and by the
 * Download.Callback methods of the single active Download. An episode that cannot start at once,
 * because a download is already running or the network setting forbids it, is marked QUEUED in the
 * provider. Each finished or failed download clears mEpisodeDownloader on the main-looper handler
 * and then starts the next QUEUED episode. After a completion it can also start the first
 * unlistened, undownloaded one. Bound clients reach the instance through LocalBinder and get
 * events from the one DownloadListener.
 */
package com.brisarix.zcast.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.notifications.DownloadBundleNotification;
import com.brisarix.zcast.notifications.DownloadNotification;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.ConnectionUtils;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;

/*
* Download Service, a Foreground Service for downloading media.
* */
public class DownloadService extends Service implements Download.Callback {
    /**
     * Every caller of onBind gets this same binder, so bound clients all reach this one service
     * instance.
     */
    private final IBinder mBinder = new LocalBinder();
    public static final String TAG = DownloadService.class.getSimpleName();
    public static final String PROCESS_QUEUED = "com.brisarix.zcast.PROCESS_QUEUED";
    /**
     * Only one listener is kept, and a new setDownloadListener call replaces the old one. It may
     * be null, so every notification checks it first.
     */
    private DownloadListener mDownloadListener;
    /**
     * While this is non-null, startDownload queues other episodes instead of starting them. It is
     * cleared by the runnables posted after completion or error, and by cancelDownload. A pause
     * keeps it, so a later DOWNLOAD for the same episode resumes it.
     */
    private Download mEpisodeDownloader;
    public static final String CLEAR_PENDING_NOTIFICATIONS = "CLEAR_PENDING_NOTIFICATIONS";

    /**
     * Main-looper handler that runs listener events and queue advancement on the main thread, the
     * thread onStartCommand also runs on.
     */
    private Handler mHandler;
    public static final String ACTION_DOWNLOAD_NEW_EPISODES = "ACTION_DOWNLOAD_NEW_EPISODES";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroyed");
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Returns before startForeground, so a null intent or action neither shows nor removes a
        // notification.
        if (i == null || i.getAction() == null) {
            return START_NOT_STICKY;
        }

        Log.i(TAG, "Received intent to: " + i.getAction());
        // The service enters the foreground with a generic notification before the action is
        // known. Branches that end up with nothing to do drop it again with stopForeground(true).
        DownloadNotification downloadNotification = new DownloadNotification(this);
        downloadNotification.init();
        startForeground(downloadNotification.getNotifyId(), downloadNotification.getNotification());
        String episodeID = i.getStringExtra("episodeID");

        switch (i.getAction()) {
            case "DOWNLOAD":
                if (episodeID != null) {
                    // False marks a user-started download, which is later passed to Download and
                    // checked through isAutoDownload on error.
                    startDownload(episodeID, false);
                } else {
                    stopForeground(true);
                }
                break;

            case "PAUSE":
                // With a live Download, pausing goes through it and onDownloadPaused records the
                // state. Without one, PAUSED is written straight to the episode named by the
                // intent.
                if (mEpisodeDownloader != null) {
                    mEpisodeDownloader.pause();
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("DOWNLOAD_STATUS", Download.PAUSED);
                    ProviderHelper.updateEpisode(episodeID, contentValues);
                    stopForeground(true);
                }

                break;

            case ACTION_DOWNLOAD_NEW_EPISODES:
                if (AppSetting.getAutoDownloadSetting(this)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("DOWNLOAD_STATUS", Download.QUEUED);
                    // One bulk update marks every unlistened, undownloaded episode QUEUED, and the
                    // returned row count is only logged.
                    int downloadQueueCount = getContentResolver().update(FeedsContract.URI_EPISODES_TABLE, contentValues,
                            "LISTENED='0' AND DOWNLOADED='0'",
                            null);

                    Logger.d(TAG, "Added " + downloadQueueCount + " episodes to download queue");

                    // If a download is already running, nothing starts here, because
                    // onDownloadComplete picks up the QUEUED episodes afterwards.
                    if (mEpisodeDownloader == null) {
                        String nextEpisodeID = getNextEpisodeToDownload();
                        if (nextEpisodeID != null) {
                            Logger.d(TAG, "Starting download for=" + nextEpisodeID);
                            startDownload(nextEpisodeID, true);
                        } else {
                            stopForeground(true);
                        }
                    }
                } else {
                    stopForeground(true);
                }
                break;

            case CLEAR_PENDING_NOTIFICATIONS:
                // Deletes every row of the log table, which addLog fills on completions and on
                // auto-download errors.
                getContentResolver().delete(FeedsContract.URI_LOG_TABLE, null, null);
                stopForeground(true);
                break;
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns the ID of the first matching row in the provider's order, since no sort order is
     * passed. Returns null when the cursor is null or empty.
     */
    protected String getNextEpisodeToDownload() {
        Cursor c = getContentResolver().query(FeedsContract.URI_EPISODES_TABLE, Projections.ALL,
                "LISTENED='0' AND DOWNLOADED='0'", null, null);
        String episodeID = null;
        if (c != null) {
            if (c.moveToFirst()) {
                episodeID = c.getString(c.getColumnIndex("ID"));
            }
            c.close();
        }
        return episodeID;
    }

    private void startDownload(String episodeID, boolean autoDownload) {
        // If the network is not allowed or a download is running, nothing new starts. Only the
        // active episode itself is resumed, and anything else goes to the queue.
        if (!currentNetworkAllowed(this) || mEpisodeDownloader != null) {
            if (mEpisodeDownloader != null && mEpisodeDownloader.getEpisode().getId().equals(episodeID)) {
                mEpisodeDownloader.start();
                if (this.mDownloadListener != null) {
                    mDownloadListener.onDownloadStarted(mEpisodeDownloader);
                }
            } else {
                addToQueue(episodeID);
            }
            return;
        }

        Episode episodeToDownload = ProviderHelper.getEpisodeFromProvider(this, episodeID);
        if (episodeToDownload != null) {
            // Example: with a limit of 3 and 3 downloads already in the feed, cleanup runs before
            // the fourth download is created.
            int totalDownloads = ProviderHelper.getTotalNumberOfDownloads(this, episodeToDownload.getFeedID());
            int feedDownloadLimit = getEpisodeDownloadLimit(this, episodeToDownload.getFeedID());
            if (totalDownloads >= feedDownloadLimit) {
                ProviderHelper.performEpisodeCleanUp(this, episodeToDownload.getFeedID());
            }
            // The service passes itself as the Download.Callback, so the download's progress comes
            // back through the onDownload methods below.
            mEpisodeDownloader = new Download(this, episodeToDownload, this, autoDownload);
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadStarted(mEpisodeDownloader);
            }
        }
    }

    protected void addToQueue(String episodeID) {
        Episode episodeToQueue = ProviderHelper.getEpisodeFromProvider(this, episodeID);
        if (episodeToQueue != null) {
            // Re-queuing an already queued episode changes nothing but the toast text. An episode
            // missing from the provider gets no toast.
            if (episodeToQueue.getDownloadStatus() != Download.QUEUED) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("DOWNLOAD_STATUS", Download.QUEUED);
                ProviderHelper.updateEpisode(episodeID, contentValues);
                makeToast("Episode added to download queue.");
            } else {
                makeToast("Episode is already in download queue.");
            }
        }
        // With no download running, nothing else needs the foreground notification that
        // onStartCommand set up.
        if (mEpisodeDownloader == null) {
            stopForeground(true);
        }
    }

    private void makeToast(final String msg) {
        // Posting to the main looper means the toast is shown from the main thread, whatever
        // thread calls makeToast.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Helper.makeLongToast(DownloadService.this, msg);
            }
        });
    }

    /**
     * When the feed exists this always returns its own episodes-to-keep value, because an equal
     * value is the same as the default. Example: a global setting of 5 and a feed value of 2 give
     * 2. The global setting is used only when the feed is not found.
     */
    public static int getEpisodeDownloadLimit(Context context, String feedID) {
        int defaultLimit = AppSetting.getEpisodeCacheCount(context);
        Feed feed = ProviderHelper.getFeedFromProvider(context, feedID);
        if (feed != null && feed.getEpisodesToKeep() != defaultLimit) {
            return feed.getEpisodesToKeep();
        }
        return defaultLimit;
    }

    /**
     * WIFI_ONLY needs a Wi-Fi connection, and any other choice accepts any data connection.
     */
    private boolean currentNetworkAllowed(Context context) {
        int networkChoice = AppSetting.getNetworkChoice(context);
        return networkChoice == AppSetting.Network.WIFI_ONLY ?
                ConnectionUtils.isWiFiConnected(context) : ConnectionUtils.isDataConnected(context);
    }

    public Download getActiveDownload() {
        return mEpisodeDownloader;
    }

    public DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    @Override
    public void onDownloadStarted(final Download downloader) {
        Log.i(TAG, "Download Started");
        // Swaps the foreground notification for the downloader's own one and stores the file path
        // while the download is still running.
        startForeground(downloader.getDownloadNotification().getNotifyId(),
                downloader.getDownloadNotification().getNotification());
        ContentValues contentValues = new ContentValues();
        contentValues.put("DOWNLOAD_STATUS", Download.DOWNLOADING);
        contentValues.put("FILE_PATH", downloader.getFile().getAbsolutePath());
        ProviderHelper.updateEpisode(downloader.getEpisode().getId(), contentValues);
    }

    @Override
    public void onDownloadPaused(final Download downloader) {
        Log.d(TAG, "onDownloadPaused");
        // Keeps the downloaded size and percentage in the provider so the UI can show partial
        // progress.
        ContentValues contentValues = new ContentValues();
        contentValues.put("DOWNLOAD_STATUS", Download.PAUSED);
        contentValues.put("DOWNLOADED_DATA", downloader.getMBDownloaded());
        contentValues.put("DOWNLOAD_PERCENTAGE", downloader.getPercentage());
        ProviderHelper.updateEpisode(downloader.getEpisode().getId(), contentValues);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadStopped(downloader);
                }
            }
        });

        // False leaves the download notification on screen after the service leaves the
        // foreground.
        stopForeground(false);
    }

    @Override
    public void onDownloadComplete(final Download downloader) {
        Logger.d(TAG, "onDownloadComplete");
        // Setting DOWNLOADED to 1 takes the episode out of the LISTENED='0' AND DOWNLOADED='0'
        // selection used for auto-download.
        ContentValues contentValues = new ContentValues();
        contentValues.put("DOWNLOAD_STATUS", Download.COMPLETE);
        contentValues.put("DOWNLOADED_DATA", downloader.getMBDownloaded());
        contentValues.put("DOWNLOAD_PERCENTAGE", downloader.getPercentage());
        contentValues.put("FILE_PATH", downloader.getFile().getAbsolutePath());
        contentValues.put("DOWNLOADED", 1);
        ProviderHelper.updateEpisode(downloader.getEpisode().getId(), contentValues);
        ProviderHelper.addLog(this, downloader.getEpisode().getId(), downloader.getEpisode().getTitle(), Download.COMPLETE);

        // The provider writes above run on the caller's thread. The listener, the play-queue step
        // and queue advancement run later on the main thread, after stopForeground(true) below.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadComplete(downloader);
                }

                if (AppSetting.getAddToPlayQueue(DownloadService.this)) {
                    // The episode is read again from the provider so the play queue gets the row
                    // with the completion fields just written.
                    Episode episode = ProviderHelper.getEpisodeFromProvider(
                            DownloadService.this, downloader.getEpisode().getId());
                    autoAddEpisodeToQueue(episode);
                }
                mEpisodeDownloader = null;
                //Let's go and check if anything else is in download queue.
                Episode queued = ProviderHelper.getQueuedEpisode(DownloadService.this);
                // Explicitly queued episodes come first, and the auto-download scan runs only when
                // none are left.
                if (queued != null) {
                    startDownload(queued.getId(), true);
                } else if (AppSetting.getAutoDownloadSetting(DownloadService.this)) {
                    String episodeID = getNextEpisodeToDownload();
                    if (episodeID != null) {
                        Logger.d(TAG, "Starting download for=" + episodeID);
                        startDownload(episodeID, true);
                    }
                }
            }
        });
        // The bundle notification is shown while the download's own foreground notification is
        // removed.
        new DownloadBundleNotification().show(this);
        stopForeground(true);
    }

    /**
     * Does nothing when the feed is missing or has no selected play queue.
     */
    protected void autoAddEpisodeToQueue(Episode episode) {
        Feed feed = ProviderHelper.getFeedFromProvider(this, episode.getFeedID());
        if (feed != null) {
            PlayQueue playQueue = feed.getSelectedPlayQueue();
            if (playQueue != null) {
                PlayQueue currentPlayQueue = PlayQueueManager.getInstance().getPlayQueue();
                // If the feed's queue is the one loaded in PlayQueueManager, the manager adds the
                // episode so its loaded queue changes too. Otherwise the episode is only appended
                // to the stored playlist.
                if (currentPlayQueue != null && currentPlayQueue.getId() == playQueue.getId()) {
                    Logger.d(TAG, "Same queue is already selected, adding episode to current queue.");
                    PlayQueueManager.getInstance().add(this, episode, false);
                } else {
                    Logger.d(TAG, "Current queue is different from the one feed has, adding episode to " + playQueue.getTitle());
                    ProviderHelper.appendEpisodeToPlaylist(this, episode.getFeedID(), episode.getId(), playQueue.getId());
                }
            }
        }
    }

    @Override
    public void onDownloadError(final Download downloader) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("DOWNLOAD_STATUS", Download.ERROR);
        contentValues.put("DOWNLOADED_DATA", downloader.getMBDownloaded());
        contentValues.put("DOWNLOAD_PERCENTAGE", downloader.getPercentage());
        ProviderHelper.updateEpisode(downloader.getEpisode().getId(), contentValues);
        // Only failed auto-downloads get a log entry, and that entry is cleared by
        // CLEAR_PENDING_NOTIFICATIONS.
        if (downloader.isAutoDownload()) {
            ProviderHelper.addLog(this, downloader.getEpisode().getId(), downloader.getEpisode().getTitle(), Download.ERROR);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadStopped(downloader);
                }
                // Cleared here, after startDownload has stored it, so the next download starts.
                mEpisodeDownloader = null;
                // The failed episode is at status 4 now, so only episodes still queued are taken.
                Episode queued = ProviderHelper.getQueuedEpisode(DownloadService.this);
                if (queued != null) {
                    startDownload(queued.getId(), true);
                }
            }
        });
        // The notification is removed for auto-downloads and left visible for downloads the user
        // started. Unlike completion, an error never triggers the auto-download scan.
        stopForeground(downloader.isAutoDownload());
    }

    /**
     * Only drops the reference and the foreground state, and the episode's stored DOWNLOAD_STATUS
     * is not changed here.
     */
    public void cancelDownload() {
        mEpisodeDownloader = null;
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Unbound");
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Bound clients implement this to follow the active download. Stop and complete events are
     * delivered through mHandler.
     */
    public interface DownloadListener {
        void onDownloadStarted(Download downloader);

        void onDownloadStopped(Download downloader);

        void onDownloadComplete(Download downloader);
    }

    /**
     * Same-process clients use getService to reach the instance, then call getActiveDownload and
     * setDownloadListener.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public String toString() {
        return "DownloadService";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
    }
}
