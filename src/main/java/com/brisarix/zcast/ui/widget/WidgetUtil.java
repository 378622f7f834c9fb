/*
 * Builds the broadcasts that link the widget to the app: a refresh request sent to PlayerWidget,
 * and button intents aimed at AudioServiceCommandReceiver, wrapped as immutable broadcast
 * PendingIntents.
 */
package com.brisarix.zcast.ui.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brisarix.zcast.receivers.AudioServiceCommandReceiver;

import java.util.Random;

public class WidgetUtil {

    private static final String META_WIDGET = "META_WIDGET";

    public static final String KEY_META_WIDGET = "KEY_META_WIDGET";

    public static void updateWidget(Context context) {
        // Carries no KEY_MEDIA_STATUS, so PlayerWidget reads the status from the play queue.
        Intent intent = new Intent(context, PlayerWidget.class);
        intent.setAction(PlayerWidget.ACTION_UPDATE_WIDGET);
        context.sendBroadcast(intent);
    }

    public static PendingIntent buildWidgetPendingIntent(Context context, Intent intent) {
        // A random request code keeps PendingIntents for equal intents from sharing one instance.
        return PendingIntent.getBroadcast(context, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent buildIntent(Context ctx, String action) {
        Intent i = new Intent(ctx, AudioServiceCommandReceiver.class);
        i.setAction(action);
        // Marks the command as coming from the widget.
        i.putExtra(KEY_META_WIDGET, META_WIDGET);
        return i;
    }
}
