/*
 * Reuses the progress notification from ImportNotification for an update check, changing only its
 * id, its progress text and where a tap on the finished notification leads.
 */
package com.brisarix.zcast.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brisarix.zcast.ui.activities.HomeActivity;

import java.util.List;

public class UpdateNotification extends ImportNotification {

  public UpdateNotification (Context context, int totalElements) {
    super (context, totalElements);
    mNotifyId = 998;
  }

  @Override
  public void setNotificationText (int i, String text) {
    // For element 3 of 10 named "Feed" the text reads "3/10: Feed".
    mBuilder.setContentTitle ("Checking for updates...")
            .setTicker ("Checking for updates...")
            .setContentText (i + "/" + totalElements + ": " + text)
            .setAutoCancel (true);
  }

  @Override
  public void complete (String message, String title, List <String> summary) {
    // Before the parent completes, tapping is pointed at HomeActivity, clearing any activities
    // above it.
    Intent resultIntent = new Intent (mContext, HomeActivity.class);
    resultIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent resultPendingIntent =
        PendingIntent.getActivity (mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    mBuilder.setContentIntent (resultPendingIntent);
    mBuilder.setTimeoutAfter (-1);
    super.complete (message, title, summary);
  }
}
