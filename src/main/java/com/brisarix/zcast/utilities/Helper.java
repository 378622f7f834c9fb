/*
 * Static helpers shared by screens and services. They switch groups of views on or off or hide and
 * show them, tint buttons, and build intents, pending intents and broadcasts aimed at
 * AudioPlayerService and local receivers. They also format play times, show toasts, check and
 * request runtime permissions, show or hide popup menu items, and turn errors and theme attributes
 * into plain values. The class has no fields, so every method works only on its arguments.
 */
package com.brisarix.zcast.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.services.AudioPlayerService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class Helper {
    public static void disableViews(View... views) {
        for (View v : views) {
            // A view already in the wanted state is left as it is.
            if (v.isEnabled()) {
                v.setEnabled(false);
            }
        }
    }

    public static void enableViews(View... views) {
        for (View v : views) {
            if (!v.isEnabled()) {
                v.setEnabled(true);
            }
        }
    }

    public static void setButtonsColorFilter(int color, ImageButton... buttons) {
        for (ImageButton b : buttons) {
            b.setColorFilter(color);
        }
    }

    public static void setButtonsColorFilter(int color, ImageView... buttons) {
        for (ImageView b : buttons) {
            b.setColorFilter(color);
        }
    }

    public static void setImageButtonsBackgroundColor(int color, ImageButton... buttons) {
        for (ImageButton b : buttons) {
            // SRC_ATOP paints the color only where the background drawable is already drawn, so
            // its shape and transparent parts stay.
            b.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setButtonsBackgroundColor(int color, Button... buttons) {
        for (Button b : buttons) {
            b.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private static void setViewGone(View v) {
        // Only VISIBLE views change; an INVISIBLE view stays INVISIBLE.
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    public static void setViewsGone(View... views) {
        for (View v : views) {
            setViewGone(v);
        }
    }

    private static void setViewVisible(View v) {
        // Only GONE views become visible; an INVISIBLE view is left INVISIBLE.
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void setViewsVisible(View... views) {
        for (View v : views) {
            setViewVisible(v);
        }
    }

    public static void postEditedComment(Context context, Long commentId, String commentText) {
        Bundle data = new Bundle();
        data.putLong("commentId", commentId);
        data.putString("comment_Text", commentText);
    }

    public static void sendIntentToAudioPlayerService(
            Context ctx, String intentAction,
            String feedID, String episodeID,
            int seekTime, double playbackRate) {
        // Starts AudioPlayerService with the given action and passes the feed, episode, starting
        // seek time and playback rate as extras under these keys.
        ctx.startService(new Intent(ctx, AudioPlayerService.class)
                .setAction(intentAction)
                .putExtra("feedID", feedID)
                .putExtra("episodeID", episodeID)
                .putExtra("KEY_INITIAL_SEEK", seekTime)
                .putExtra("PLAYBACK_RATE", playbackRate));
    }

    public static PendingIntent getMediaStopPendingIntent(Context context) {
        Intent stopIntent = new Intent(context, AudioPlayerService.class);
        stopIntent.setAction("com.brisarix.zcast.STOP_PLAYBACK");
        // With request code 0 and FLAG_UPDATE_CURRENT, repeat calls return the same PendingIntent
        // for this action, with its extras refreshed; FLAG_IMMUTABLE stops the receiver from
        // altering it.
        return PendingIntent.getService(context, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void sendBroadcast(Context ctx,
                                     String action,
                                     String feedID,
                                     String episodeID,
                                     int mediaStatus) {
        Intent i = new Intent(action);
        i.putExtra("feedID", feedID);
        i.putExtra("episodeID", episodeID);
        i.putExtra("mediaStatus", mediaStatus);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
    }

    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";
        String minutesString = "";

        // Convert total duration into time
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // The hours part is added only when at least one hour has passed, so short times read as
        // minutes:seconds.
        if (hours > 0) {
            if (hours < 10) {
                finalTimerString = "0" + hours + ":";
            } else {
                finalTimerString = hours + ":";
            }
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }

        finalTimerString = finalTimerString + minutesString + ":" + secondsString;
        return finalTimerString;
    }

    public static void makeLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void makeShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showNoAccountDialog(Context context) {
    }

    public static PendingIntent buildWidgetPendingIntent(Context context, Intent i) {
        // Every call uses request code 0, so intents that differ only in extras share one
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras; intents with
        // different actions stay separate.
        return PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent buildIntent(Context context, String action) {
        // Explicitly targets AudioPlayerService, so the action needs no intent filter to reach it.
        Intent i = new Intent(context, AudioPlayerService.class);
        i.setAction(action);
        return i;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionFromActivity(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }


    public static void requestPermissionFromFragment(Fragment fragment, String permission, int requestCode) {
        // Requested through the fragment, so the result goes to the fragment's own
        // onRequestPermissionsResult.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    public static void sendServiceTerminationBroadcast(Context context, String serviceName) {
        // Local broadcast carrying the service name; only receivers listening for this action in
        // this process will see it.
        Intent intent = new Intent("TERMINATE_SERVICE");
        intent.putExtra("KEY_SERVICE_NAME", serviceName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.e("Helper", "Termination broadcast sent for: " + serviceName);
    }

    public static void hideAndDisablePopupMenu(PopupMenu menu, int itemId) {
        // itemId must exist in the menu; otherwise findItem returns null and the next line throws.
        MenuItem item = menu.getMenu().findItem(itemId);
        item.setEnabled(false);
        item.setVisible(false);
    }

    public static void showAndEnablePopupMenu(PopupMenu menu, int itemId) {
        MenuItem item = menu.getMenu().findItem(itemId);
        item.setEnabled(true);
        item.setVisible(true);
    }

    public static void sendCommentsUpdateBroadcast(Context context, int updateStatusCode, String episodeID) {
        // Local broadcast with the episode id and status code for screens that list comments.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("UPDATE_COMMENT_LIST_SUCCESS")
                        .putExtra("episodeID", episodeID)
                        .putExtra("updateStatusCode", updateStatusCode));
        Log.i("Helper", "New comment broadcast sent");
    }

    public static void sendRepliesUpdateBroadcast(Context context, Long commentId, int updateStatusCode) {
        // Local broadcast with the parent comment id and status code for screens that list
        // replies.
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("UPDATE_REPLIES_LIST")
                        .putExtra("updateStatusCode", updateStatusCode)
                        .putExtra("commentId", commentId));
        Log.i("Helper", "New reply broadcast sent");
    }

    public static String exceptionToString(Exception e) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stack trace is printed into an in-memory buffer; closing the stream flushes it
        // before the bytes become a string in the default charset.
        PrintStream printStream = new PrintStream(bytes);
        e.printStackTrace(printStream);
        printStream.close();
        return bytes.toString();
    }

    public static int getThemeAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true follows references through to the final value, so a color attribute returns
        // the color int itself; an attribute the theme lacks leaves data at 0.
        theme.resolveAttribute(attr, tv, true);
        return tv.data;
    }

    public static void clearWidget(Context context) {
        context.sendBroadcast(new Intent("com.qijaz.zcast.action.CLEAR_WIDGET"));
    }

    public static Bundle getSerializedBundle(Episode item, int mediaStatus) {
        Bundle bundle = new Bundle();
        bundle.putInt("mediaStatus", mediaStatus);
        return bundle;
    }

    public static String getErrorMessage(Exception error) {
        // Exceptions without a message get a fixed fallback text, so callers always receive a
        // non-null string.
        return error.getMessage() != null ? error.getMessage() : "Unknown error.";
    }
}
