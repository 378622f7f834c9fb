/*
 * Shows the progress and result of a feed import in one notification. show() creates an ongoing
 * builder and posts a starting message. update() rewrites the 'Importing n/total' title for each
 * item and reposts. A complete() overload then ends the ongoing state and can attach an inbox list
 * of summary lines. The counting overload also adds a Retry or a Check For Updates action,
 * depending on whether anything failed. Every post goes through sendNotification, which rebuilds
 * from the shared mBuilder under the same id.
 */
package com.brisarix.zcast.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brisarix.zcast.R;
import com.brisarix.zcast.services.UpdateService;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.IntentUtils;

import java.util.List;

public class ImportNotification {

    /**
     * Fixed at 999, the same id DownloadBundleNotification posts with.
     */
    protected int mNotifyId;

    protected NotificationCompat.Builder mBuilder;

    protected NotificationManager mNotificationManager;

    /**
     * The total shown in the progress title, which is 0 when the one-argument constructor is used.
     */
    protected int totalElements;

    protected Context mContext;

    private Notification mNotification;

    public ImportNotification(Context context) {
        this(context, 0);
    }

    public ImportNotification(Context context, int numOfItems) {
        mContext = context;
        mNotifyId = 999;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        totalElements = numOfItems;
    }

    /**
     * Must run before update or either complete, since mBuilder is only created here.
     */
    public void show() {
        if (mBuilder == null) {
            mBuilder = getBuilder();
        }
        // Posts, for example, 'Importing 0/5 items...' with the text 'Processing: Starting...'.
        setNotificationText(0, "Starting...");
        sendNotification();
    }

    public void sendNotification() {

        // Rebuilt from the current builder state on each call and kept for getNotification.
        mNotification = mBuilder.build();

        mNotificationManager.notify(mNotifyId, mNotification);
    }

    public void update(int newNum, String title) {
        setNotificationText(newNum, title);
        sendNotification();
    }

    /**
     * When summary is null, any style already set on the builder stays in place.
     */
    public void complete(String title, String subtitle, List<String> summary) {
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(subtitle);
        mBuilder.setOngoing(false);
        if (summary != null) {
            setInboxStyle(title, subtitle, summary);
        }
        sendNotification();
    }

    public void complete(String title, int successfulOps, int failedOps, List<String> summary) {
        String successText;
        // Any failure adds a Retry action that sends ACTION_RETRY_OPML_IMPORT to UpdateService.
        // With none, a Check For Updates action starts the update-all intent marked as following
        // an import. Example: 8 succeeded and 2 failed gives 'Imported: 8 Failed: 2'.
        if (failedOps > 0) {
            successText = "Imported: " + successfulOps + " Failed: " + failedOps;
            Intent intent = new Intent(mContext, UpdateService.class);
            intent.setAction("ACTION_RETRY_OPML_IMPORT");
            PendingIntent retryIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_arrow_downward_black_48dp, "Retry", retryIntent));
            // Auto-cancel lets a tap dismiss the finished notification, unlike the progress state
            // set up by getBuilder.
            mBuilder.setAutoCancel(true);
        } else {
            Intent intent = IntentUtils.getUpdateAllIntent(mContext, true);
            intent.putExtra("KEY_AFTER_OPML_IMPORT", true);
            PendingIntent updateIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_menu_refresh, "Check For Updates", updateIntent));
            mBuilder.setAutoCancel(true);
            successText = "Imported " + successfulOps + " feeds successfully";
        }
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(successText);
        mBuilder.setOngoing(false);
        if (summary != null) {
            setInboxStyle(title, successText, summary);
        }
        sendNotification();
    }

    /**
     * Replaces any current style with a big-text layout whose title and subtitle show when it is
     * expanded.
     */
    protected void setBigStyle(String title, String subTitle, String text) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.setSummaryText(subTitle);
        mBuilder.setStyle(bigTextStyle);
    }

    /**
     * Each list entry becomes one inbox line, in list order.
     */
    protected void setInboxStyle(String title, String subTitle, List<String> lines) {
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        for (String line : lines) {
            inbox.addLine(line);
        }
        inbox.setBigContentTitle(title);
        inbox.setSummaryText(subTitle);
        mBuilder.setStyle(inbox);
    }

    /**
     * Removes whatever notification currently holds id 999 for this app.
     */
    public void cancel() {
        mNotificationManager.cancel(mNotifyId);
    }

    /**
     * Starts ongoing and without auto-cancel, so the progress notification cannot be swiped away
     * until complete clears the ongoing flag.
     */
    public NotificationCompat.Builder getBuilder() {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(mContext, "downloads_channel");
        setIcon(notificationCompatBuilder);
        notificationCompatBuilder.setAutoCancel(false);
        notificationCompatBuilder.setOngoing(true);
        notificationCompatBuilder.setColor(ColorCache.getAccentColor());
        notificationCompatBuilder.setTimeoutAfter(-1);
        return notificationCompatBuilder;
    }

    public void setIcon(NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.drawable.ic_stat_notification);
    }

    /**
     * Example: currentProgress 3 with totalElements 10 gives 'Importing 3/10 items...'. The count
     * is shown as passed, and nothing limits it to the total.
     */
    public void setNotificationText(int currentProgress, String channelTitle) {
        mBuilder.setContentTitle("Importing " + currentProgress + "/" + totalElements + " items...");
        mBuilder.setTicker("Processing: " + channelTitle);
        mBuilder.setContentText("Processing: " + channelTitle);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public int getNotifyId() {
        return mNotifyId;
    }
}
