/*
 * Defines the contract for notifications that follow playback. update rebuilds the notification
 * for an episode and reports each published Notification and its id through NotificationListener.
 * The constants name the notification channels used to build them.
 */
package com.brisarix.zcast.notifications;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

import com.brisarix.zcast.model.Episode;

public abstract class AbsNotification {

    public static final String CHANNEL_MEDIA_CONTROLS = "media_control_channel";
    public static final String CHANNEL_DOWNLOADS = "downloads_channel";
    public static final String CHANNEL_COMMUNITY = "community_channel";

    public abstract void update(MediaSessionCompat mediaSession, Episode episode, NotificationListener listener);

    public interface NotificationListener {
        void onNotificationPublished(Episode episode, Notification notification, int notificationId);
    }
    
}
