/*
 * Runs playback commands on a dedicated background looper thread, so callers never block on the
 * player service, the queue or the content provider. Callers start the thread and call
 * waitUntilReady to build a handler bound to its looper. They then post messages to getHandler()
 * whose what is one of the public codes below. Each message goes to the AudioPlayerService, the
 * PlayQueueManager singleton or the private queue-restore path. The service is held weakly, so
 * commands that arrive after it is gone are dropped. Any exception thrown while handling a message
 * is caught and printed, so the looper keeps running.
 */
package com.brisarix.zcast.playback;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.utilities.Logger;

import java.lang.ref.WeakReference;

public class PlaybackHandler extends HandlerThread {

    /**
     * Message codes read from Message.what; each value is distinct, and reusing one would send two
     * commands to the same case.
     */
    public static final int PLAY = 0x01;
    public static final int PAUSE = 0x02;
    public static final int PREPARE = 0x03;
    public static final int TOGGLE_PLAYBACK = 0x04;
    public static final int STOP = 0x05;
    public static final int PLAY_REQUEST = 0x06;
    public static final int RESTORE_PLAY_QUEUE = 0x07;
    public static final int REWIND = 0x0A;
    public static final int FORWARD = 0x09;
    public static final int NEXT = 0x0B;
    public static final int PREVIOUS = 0x0C;
    public static final int PLAY_WITH_INITIAL_SEEK = 0x0D;
    private static final String TAG = PlaybackHandler.class.getSimpleName();
    /**
     * Null until waitUntilReady runs, so getHandler returns null before then.
     */
    private Handler mHandler;
    /**
     * Weak so this thread does not keep the service alive; when it has been collected, every
     * message is ignored.
     */
    private WeakReference<AudioPlayerService> mServiceWeakReference;

    public PlaybackHandler(AudioPlayerService service) {
        super(TAG);
        mServiceWeakReference = new WeakReference<>(service);
    }

    /**
     * Must be called after start(): HandlerThread.getLooper returns null for a thread that is not
     * alive, and otherwise blocks until the looper is prepared. Calling it again replaces
     * mHandler, and messages already posted to the old handler still run on the same looper.
     */
    public synchronized void waitUntilReady() {
        mHandler = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if (mServiceWeakReference.get() != null) {
                        AudioPlayerService service = mServiceWeakReference.get();
                        Logger.d(TAG, "msg.what=" + msg.what);
                        switch (msg.what) {
                            case PREPARE:
                                service.initLastPlaying();
                                break;
                            case PLAY:
                                // A non-null obj selects startPlayingNow; its value is never read,
                                // so any object works as the flag.
                                if (msg.obj != null) {
                                    service.startPlayingNow();
                                } else {
                                    service.play();
                                }
                                break;
                            case PLAY_WITH_INITIAL_SEEK:
                                try {
                                    // arg1 carries the start position and obj the episode id as a
                                    // String; an obj of another type throws ClassCastException,
                                    // which is caught below.
                                    int seekTo = msg.arg1;
                                    String episodeId = (String) msg.obj;
                                    if (episodeId != null) {
                                        AudioPlayer player = service.getCurrentPlayer();
                                        // If the requested episode is already loaded in the
                                        // current player, it is seeked and resumed in place
                                        // instead of being reloaded through the queue.
                                        if (player != null
                                            && player.getCurrentEpisode() != null
                                            && player.getCurrentEpisode().getId().equals(episodeId)) {
                                            player.seekTo(seekTo);
                                            player.resumePlayback();
                                            Logger.d(TAG, "Seeking existing player instance to " + seekTo);
                                        } else {
                                            Episode episode = ProviderHelper.getEpisodeFromProvider(CastBack.getInstance(), episodeId);
                                            if (episode != null) {
                                                // The seek is stored on the episode as its paused
                                                // position before it is queued; this branch makes no
                                                // seek call itself.
                                                episode.setPausedAt(seekTo);
                                                int insertIndex = PlayQueueManager.getInstance().add(CastBack.getInstance(), episode);
                                                // add returns the index where the episode was
                                                // inserted, or -1 when it was not added, in which
                                                // case nothing starts playing.
                                                if (insertIndex != -1) {
                                                    PlayQueueManager.getInstance().playEpisodeAt(CastBack.getInstance(), insertIndex);
                                                    Logger.d(TAG, "Episode resumed.");
                                                } else {
                                                    Logger.d(TAG, "Episode not added to queue.");
                                                }
                                            } else {
                                                Logger.d(TAG, "Episode not found to resume.");
                                            }
                                        }
                                    } else {
                                        Logger.d(TAG, "Episode id not found to resume.");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case PLAY_REQUEST:
                                service.playNext();
                                break;
                            case TOGGLE_PLAYBACK:
                                service.togglePlayBack();
                                break;
                            case PAUSE:
                                service.pause();
                                break;
                            case RESTORE_PLAY_QUEUE:
                                restorePlayQueue();
                                break;
                            case STOP:
                                service.stopPlayback();
                                break;
                            case FORWARD:
                                service.seekForward();
                                break;
                            case REWIND:
                                service.seekBackward();
                                break;
                            case NEXT:
                                // Queue navigation goes straight to PlayQueueManager and does not
                                // use the service, though it still runs only while the service
                                // reference is alive.
                                PlayQueueManager.getInstance().moveToNext();
                                break;
                            case PREVIOUS:
                                PlayQueueManager.getInstance().moveToPrevious();
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Loads the selected playlist, or the default one, with its items and hands it to the manager;
     * if loading throws, swapQueue is not called and the current queue stays.
     */
    private void restorePlayQueue() {
        try {
            int idOfLastPlaylist = getIdOfLastPlaylist();
            Logger.d(TAG, "Selected playlist=" + idOfLastPlaylist);
            PlayQueue queue = ProviderHelper.getPlayQueueWithItems(idOfLastPlaylist);
            PlayQueueManager.getInstance().swapQueue(queue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first playlist row flagged isSelected='1'. It returns
     * DEFAULT_PLAY_QUEUE_ID when no row is selected, when the query returns null, or when it
     * throws.
     */
    private int getIdOfLastPlaylist() {
        int id = PlayListsHelper.DEFAULT_PLAY_QUEUE_ID;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLISTS_CONTENT_URI, PlayListsHelper.PROJECTION_ALL, "isSelected='1'", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            // Closed outside the moveToFirst check so an empty cursor is released too.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
