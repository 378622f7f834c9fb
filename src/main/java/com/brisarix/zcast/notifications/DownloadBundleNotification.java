/*
 * Posts one summary notification that lists the titles of new downloads that have completed.
 * show() reads the download log through the content resolver, keeps only completed rows, and
 * gathers their titles into an inbox-style body while counting them. If at least one was found, it
 * builds and posts a notification that opens HomeActivity when tapped and sends a clear request to
 * DownloadService when dismissed. The notification id is only assigned inside show().
 */
package com.brisarix.zcast.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.view.custom.ColorCache;

public class DownloadBundleNotification {

    private int mNotifyId;

    public void show(Context context) {
        // The id is assigned only here, so getNotifyId returns 0 until show has run.
        // ImportNotification also posts under 999, so whichever of the two is posted later
        // replaces the other.
        mNotifyId = 999;
        NotificationCompat.InboxStyle stagedDownloads = new NotificationCompat.InboxStyle();
        int totalDownloads = 0;
        try {
            // Reads only the log rows flagged isNew=1, newest first by createdAt, so the inbox
            // lines appear in that order.
            Cursor cursor = context.getContentResolver().query(
                    FeedsContract.URI_LOG_TABLE,
                    Projections.ALL,
                    "isNew=1",
                    null,
                    "createdAt DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String episodeTitle = cursor.getString(cursor.getColumnIndex("episodeTitle"));
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        // Rows in any other status add no line and no count. Example: new rows
                        // COMPLETE, ERROR, COMPLETE give two lines and totalDownloads 2.
                        if (status == Download.COMPLETE) {
                            stagedDownloads.addLine(episodeTitle);
                            totalDownloads++;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no completed downloads nothing is posted, and an earlier notification under this id
        // is left unchanged.
        if (totalDownloads > 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder commonNotificationBuilder = new NotificationCompat.Builder(CastBack.getInstance(), "downloads_channel");
            setIcon(commonNotificationBuilder);
            commonNotificationBuilder.setAutoCancel(true);
            commonNotificationBuilder.setOngoing(false);
            commonNotificationBuilder.setColor(ColorCache.getAccentColor());
            // This intent is used as the delete intent, so it fires when the user dismisses the
            // notification and sends CLEAR_PENDING_NOTIFICATIONS to DownloadService.
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("CLEAR_PENDING_NOTIFICATIONS");
            // From API 26 the service is started as a foreground service, which must then call
            // startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                commonNotificationBuilder.setDeleteIntent(PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                commonNotificationBuilder.setDeleteIntent(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            Intent homeIntent = new Intent(context, HomeActivity.class);
            // The extra tells HomeActivity that it was opened from this bundle notification.
            homeIntent.putExtra("TRANSITION_SOURCE", HomeActivity.BUNDLE_NOTIFICATION);
            commonNotificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            commonNotificationBuilder.setContentTitle("New Downloads");
            // The collapsed text and the expanded summary carry the same count, for example
            // 'Downloaded 2 new episodes.'.
            commonNotificationBuilder.setContentText("Downloaded " + totalDownloads + " new episodes.");
            stagedDownloads.setBigContentTitle("New Downloads");
            stagedDownloads.setSummaryText("Downloaded " + totalDownloads + " new episodes.");
            commonNotificationBuilder.setStyle(stagedDownloads);
            if (manager != null) {
                manager.notify(mNotifyId, commonNotificationBuilder.build());
            }
        }
    }

    public void setIcon(NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.drawable.ic_stat_notification);
    }

    public int getNotifyId() {
        return mNotifyId;
    }
}
