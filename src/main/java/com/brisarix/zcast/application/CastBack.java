/*
 * Sets up the application when the process starts: it stores itself in a static field so code
 * without a Context can reach it, starts the color and font caches, and on Android O and later
 * registers the three notification channels. It also keeps a downloads-need-refresh flag in
 * memory, which any code can set and read through the shared instance.
 */
package com.brisarix.zcast.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.brisarix.zcast.notifications.AbsNotification;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.FontCache;

/**
 * The application: one instance for code that has no Context, the theme and font caches, and the
 * notification channels every notification posts to.
 */
public class CastBack extends Application {

    private static CastBack sInstance;
    /**
     * The flag lives only in memory, so it is false again whenever the process restarts.
     */
    private boolean mDownloadsNeedRefresh;

    public static CastBack getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else in onCreate, so getInstance returns null only before the
        // application has been created.
        sInstance = this;
        ColorCache.init(this);
        FontCache.init(this);
        // Notification channels exist only from API 26, so older versions skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(AbsNotification.CHANNEL_MEDIA_CONTROLS,
                    "Media controls", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(AbsNotification.CHANNEL_DOWNLOADS,
                    "Downloads", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(AbsNotification.CHANNEL_COMMUNITY,
                    "Community", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public boolean downloadsNeedRefresh() {
        return mDownloadsNeedRefresh;
    }

    public void setDownloadsNeedRefresh(boolean needRefresh) {
        mDownloadsNeedRefresh = needRefresh;
    }
}
