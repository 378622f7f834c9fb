/*
 * Builds and sends the intents that start the app's services, broadcast receivers and outside
 * screens. Services get an action string and sometimes an extra.
 */
package com.brisarix.zcast.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brisarix.zcast.receivers.CastBackUpdateReceiver;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.services.UpdateService;

/**
 * Builds and sends the intents that start the app's services, receivers and outside screens.
 */
public class IntentUtils {

    /**
     * The intent that makes UpdateService refresh every subscribed feed.
     */
    public static Intent getUpdateAllIntent(Context context, boolean showNotification) {
        // KEY_SHOW_NOTIFICATION passes the caller's choice of whether the update shows a
        // notification.
        return new Intent(context, UpdateService.class)
                .setAction(Constants.ACTION_UPDATE_EPISODES)
                .putExtra(Constants.KEY_SHOW_NOTIFICATION, showNotification);
    }

    /**
     * Sends CastBackUpdateReceiver one of its AUTO_REFRESH_* actions, which set, cancel or re-arm
     * the refresh alarm.
     */
    public static void setupAutoUpdates(Context context, String action) {
        context.sendBroadcast(new Intent(context, CastBackUpdateReceiver.class).setAction(action));
    }

    public static void sendMediaIntent(Context context, String action) {
        // The action string selects the player command; exitApp uses it to send STOP_PLAYBACK.
        context.startService(new Intent(context, AudioPlayerService.class).setAction(action));
    }

    public static void sendIntentToDownloadService(Context context, String action, String episodeId) {
        // The episode id goes in KEY_EPISODE_ID, so the download service knows which episode the
        // action applies to.
        context.startService(new Intent(context, DownloadService.class)
                .setAction(action)
                .putExtra(Constants.KEY_EPISODE_ID, episodeId));
    }

    /**
     * Opens the store listing of the package, in the web store when no store app takes it.
     */
    public static void openPlayStore(String packageName, Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // Reached only when no app takes the market: link; the https link opens in a browser.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Stops playback and the download service, then closes every activity of the app.
     */
    public static void exitApp(Activity activity) {
        // Playback is stopped by intent before the activities go away.
        sendMediaIntent(activity, AudioPlayerService.STOP_PLAYBACK);
        activity.stopService(new Intent(activity, DownloadService.class));
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        activity.finishAffinity();
    }

    /**
     * Starts the app again from its launcher activity on a fresh task, so every screen is
     * recreated (e.g. with a new theme).
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK together with CLEAR_TASK removes the task's existing activities before the
        // launcher activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
