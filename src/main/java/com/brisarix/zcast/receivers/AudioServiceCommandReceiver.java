/*
 * Turns playback command broadcasts into work for the running AudioPlayerService. onReceive maps
 * each action string to a message code. handleAction then posts that code to the service's
 * playback handler or to its queue cache handler. Next and previous skip the handlers and move the
 * PlayQueueManager directly. handleAction is static so that MediaButtonReceiver can use the same
 * routing. Any command is dropped silently when PlayQueueManager holds no service instance.
 */
package com.brisarix.zcast.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.playback.PlaybackHandler;
import com.brisarix.zcast.playback.QueueCacheHandler;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.utilities.Logger;

import java.util.Random;

public class AudioServiceCommandReceiver extends BroadcastReceiver {

    private static final String TAG = AudioServiceCommandReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action is only logged, so an empty broadcast does nothing.
        if (intent != null && intent.getAction() != null) {
            Logger.d( TAG, "Received action=" + intent.getAction() );
            // Message code for the playback handler; 0 means nothing to send
            int action = 0;
            String widgetMeta = null;
            // NEXT, PREVIOUS and unknown actions leave the code at 0, so no handler message is
            // posted for them afterwards.
            switch (intent.getAction()) {
                case "com.brisarix.zcast.STOP_PLAYBACK":
                    action = PlaybackHandler.STOP;
                    break;
                case "com.brisarix.zcast.PLAY":
                    action = PlaybackHandler.PLAY;
                    // Only whether this extra is present matters; its text is not used anywhere
                    // else here.
                    widgetMeta = intent.getStringExtra( "KEY_META_WIDGET" );
                    break;
                case "com.brisarix.zcast.PAUSE":
                    action = PlaybackHandler.PAUSE;
                    break;
                case "com.brisarix.zcast.NEXT":
                    PlayQueueManager.getInstance().moveToNext();
                    break;
                case "com.brisarix.zcast.PREVIOUS":
                    PlayQueueManager.getInstance().moveToPrevious();
                    break;
                case "com.brisarix.zcast.FORWARD":
                    action = PlaybackHandler.FORWARD;
                    break;
                case "com.brisarix.zcast.REWIND":
                    action = PlaybackHandler.REWIND;
                    break;
                case "ACTION_SAVE_PLAY_QUEUE":
                    action = QueueCacheHandler.SAVE_PLAY_QUEUE;
                    break;
                default:
                    break;
            }
            if (action != 0) {
                // The flag is set before the PLAY message is posted, so it is already in place
                // when the handler processes that message.
                if (action == PlaybackHandler.PLAY && widgetMeta != null) {
                    AudioPlayerService audioPlayerService = PlayQueueManager.getInstance().getAudioPlayerService();
                    if (audioPlayerService != null) {
                        audioPlayerService.setPendingWidgetRequest( true );
                    }
                }
                handleAction( action );
            }
        } else {
            Logger.d( TAG, "Nothing to process, quit..." );
        }
    }

    /**
     * The message is posted with obtainMessage and sendToTarget, so it runs later on the handler's
     * own looper and not inside this call. A missing service or a missing handler drops the action
     * without any error.
     */
    public static void handleAction(int action) {
        AudioPlayerService audioPlayerService = PlayQueueManager.getInstance().getAudioPlayerService();
        if (audioPlayerService != null) {
            // Code 3 (save play queue) goes to the queue cache handler, all others to playback
            if (action == QueueCacheHandler.SAVE_PLAY_QUEUE) {
                QueueCacheHandler queueCacheHandler = audioPlayerService.getQueueCacheHandler();
                if (queueCacheHandler != null) {
                    queueCacheHandler.getHandler().obtainMessage( action ).sendToTarget();
                }
            } else {
                PlaybackHandler handler = audioPlayerService.getPlaybackHandler();
                if (handler != null) {
                    handler.getHandler().obtainMessage( action ).sendToTarget();
                }
            }
        }
    }

    public static PendingIntent getPendingIntentFor(Context context, String action) {
        Intent intent = new Intent( context, AudioServiceCommandReceiver.class );
        intent.setAction( action );
        // A random request code usually gives each call its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite one made earlier for another button.
        // FLAG_IMMUTABLE keeps the action fixed once the intent is handed out.
        return PendingIntent.getBroadcast( context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    }
}
