/*
 * Keeps a single download progress notification in step with a download's status. init() posts a
 * starting message with no buttons and no progress bar. Each update() call then redraws the
 * notification for the current state: progress with a Pause button while downloading, a Resume
 * button when paused, and a final text on completion or error. One builder and one big-text style
 * are reused across calls, and each state rewrites the actions, text and ongoing flag before
 * rebuilding and reposting under the same id. getBuilder also creates the pause and resume
 * actions, and update() depends on them.
 */
package com.brisarix.zcast.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.Logger;

/**
 * Handles the download progress notification.
 */

public class DownloadNotification {

    private static final String TAG = DownloadNotification.class.getSimpleName();

    private NotificationManager mNotificationManager;
    private Notification mNotification;

    /**
     * Created lazily and reused by init and update, and every post builds a fresh Notification
     * from its current state.
     */
    private NotificationCompat.Builder mDownloadBuilder;
    /**
     * One style object is shared by all states, and its text is overwritten before every build.
     */
    private NotificationCompat.BigTextStyle mBigTextStyle;

    /**
     * Fixed at 333, and also used as the request code of the pause and resume PendingIntents.
     */
    private int mNotifyId;
    private int mPercentageDone;

    private Context mContext;

    /**
     * getBuilder sets both together, and only when it is given an episode id. A null mPauseAction
     * therefore marks a builder from init that update must replace.
     */
    private NotificationCompat.Action mPauseAction, mResumeAction;

    public DownloadNotification(Context context) {
        mContext = context;
        mNotifyId = 333;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBigTextStyle = new NotificationCompat.BigTextStyle().bigText("");
    }

    /**
     * Shows a starting state with no buttons and no progress bar. A builder created here has no
     * episode id, so it carries no pause or resume actions; update() then makes a new builder with
     * the episode's actions.
     */
    public void init() {
        if (mDownloadBuilder == null) {
            mDownloadBuilder = getBuilder(mContext, null);
        }
        // Removes buttons left by an earlier update so that the starting state shows none.
        mDownloadBuilder.mActions.clear();
        mBigTextStyle.bigText("Starting download...");
        mDownloadBuilder.setStyle(mBigTextStyle);
        mDownloadBuilder.setOngoing(true);
        // A max of 0 that is not indeterminate removes the progress bar.
        mDownloadBuilder.setProgress(0, 0, false);
        mDownloadBuilder.setAutoCancel(true);
        mNotification = mDownloadBuilder.build();
        mNotificationManager.notify(mNotifyId, mNotification);
    }

    public void update(Download downloader) {
        Logger.d(TAG, "updating notification, status=" + downloader.getDownloadStatus());
        // Replaces the builder from init, or makes the first one, so that it carries episode-bound
        // pause and resume actions. Once both exist, later calls keep this builder and its
        // actions.
        if (mDownloadBuilder == null || mPauseAction == null) {
            mDownloadBuilder = getBuilder(mContext, downloader
                    .getEpisode().getId());
        }
        // Stored before the switch, so getPercentageDone reflects the latest update even for
        // states that draw no bar.
        mPercentageDone = downloader.getPercentage();
        switch (downloader.getDownloadStatus()) {
            case Download.DOWNLOADING:
                // The builder from getBuilder already holds the pause action, so clearing first
                // keeps it from appearing twice.
                mDownloadBuilder.mActions.clear();
                mDownloadBuilder.addAction(mPauseAction);
                mDownloadBuilder.setContentTitle(downloader.getEpisode().getTitle());
                mBigTextStyle.bigText(downloader.getDownloadStatusString() + " | " + downloader.getMBDownloaded());
                mDownloadBuilder.setStyle(mBigTextStyle);
                mDownloadBuilder.setContentText(downloader.getMBDownloaded());
                mDownloadBuilder.setOngoing(true);
                // Progress is out of 100. For example, 42 percent fills 42 of 100.
                mDownloadBuilder.setProgress(100, mPercentageDone, false);
                mNotification = mDownloadBuilder.build();
                mNotificationManager.notify(mNotifyId, mNotification);
                break;

            // Leaves the progress bar where the last DOWNLOADING update set it and swaps Pause for
            // Resume. Because the notification is no longer ongoing, the user can swipe it away
            // while paused.
            case Download.PAUSED:
                mDownloadBuilder.setContentTitle(downloader.getEpisode().getTitle());
                mBigTextStyle.bigText(downloader.getDownloadStatusString() + " | " + downloader.getMBDownloaded());
                mDownloadBuilder.setStyle(mBigTextStyle);
                mDownloadBuilder.setContentText(downloader.getMBDownloaded());
                mDownloadBuilder.setOngoing(false);
                mDownloadBuilder.mActions.clear();
                mDownloadBuilder.addAction(mResumeAction);
                mNotification = mDownloadBuilder.build();
                mNotificationManager.notify(mNotifyId, mNotification);
                break;

            // The title keeps the episode name from an earlier state, the bar is removed, and
            // auto-cancel makes a tap dismiss it.
            case Download.COMPLETE:
                mDownloadBuilder.mActions.clear();
                mBigTextStyle.bigText("Download Complete");
                mDownloadBuilder.setStyle(mBigTextStyle);
                mDownloadBuilder.setOngoing(false);
                mDownloadBuilder.setProgress(0, 0, false);
                mDownloadBuilder.setAutoCancel(true);
                mNotification = mDownloadBuilder.build();
                mNotificationManager.notify(mNotifyId, mNotification);
                break;

            case Download.ERROR:
                mDownloadBuilder.mActions.clear();
                // The error message is shown after the 'Failed: ' prefix, and the bar and buttons
                // are removed.
                mBigTextStyle.bigText("Failed: " + downloader.getErrorMsg());
                mDownloadBuilder.setStyle(mBigTextStyle);
                mDownloadBuilder.setOngoing(false);
                mDownloadBuilder.setProgress(0, 0, false);
                mNotification = mDownloadBuilder.build();
                mNotificationManager.notify(mNotifyId, mNotification);
                break;

            // Any status other than these four changes nothing and posts nothing.
            default:
                break;
        }
    }

    /**
     * Besides returning a new builder, a non-null episode id replaces mPauseAction and
     * mResumeAction, and update relies on these fields. A null id leaves them as they were.
     */
    public NotificationCompat.Builder getBuilder(Context context, String episodeId) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(CastBack.getInstance(), "downloads_channel");
        notificationCompatBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        notificationCompatBuilder.setColor(ColorCache.getAccentColor());
        // Tapping the notification in any state opens HomeActivity.
        notificationCompatBuilder.setContentIntent(getDownloadPendingIntent());
        if (episodeId != null) {
            mPauseAction = getAction(context, mNotifyId, episodeId, "PAUSE", "Pause", R.drawable.ic_pause_black_24dp);
            mResumeAction = getAction(context, mNotifyId, episodeId, "DOWNLOAD", "Resume", R.drawable.ic_action_download);
            notificationCompatBuilder.addAction(mPauseAction);
        }
        return notificationCompatBuilder;
    }

    private PendingIntent getDownloadPendingIntent() {
        Intent i = new Intent(mContext, HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives one reused PendingIntent for this activity
        // intent.
        return PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public int getNotifyId() {
        return mNotifyId;
    }

    /**
     * Fills a 200 by 200 bitmap with a circle of the given color, radius 100, centred at
     * (100,100), then draws the download icon at x 8, y 0 on top.
     */
    public Bitmap createImage(int color) {
        Bitmap bitMap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.download_notification);
        bitMap = bitMap.copy(bitMap.getConfig(), true);
        Canvas canvas = new Canvas(bitMap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4.5f);
        canvas.drawCircle(100, 100, 100, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        canvas.drawBitmap(icon, 8, 0, textPaint);
        return bitMap;
    }

    /**
     * Pause and resume share the request code but differ in action string, so they are separate
     * PendingIntents. FLAG_UPDATE_CURRENT puts the new episodeID extra into a matching existing
     * one.
     */
    private NotificationCompat.Action getAction(Context context, int notificationId, String episodeId, String action, String title, int icon) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("episodeID", episodeId);
        intent.setAction(action);
        PendingIntent pendingIntent;
        // From API 26 DownloadService is started as a foreground service, which must call
        // startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    public int getPercentageDone() {
        return mPercentageDone;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
