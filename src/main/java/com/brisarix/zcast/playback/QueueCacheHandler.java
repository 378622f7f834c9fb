/*
 * Persists playback state off the main thread on a dedicated looper. It stores the paused position
 * and duration of an episode, the current episode of the play queue, and new play orders for queue
 * items that were moved. Callers start the thread and call waitUntilReady before using the public
 * save methods or posting SWAP_QUEUE_POSITION with a SwapRequest to getHandler(). Each request
 * then runs in posting order on the worker thread. The static loadPlayList does not use the
 * thread; it reads the episodes listed in a serialized queue file from the episodes table, in file
 * order.
 */
package com.brisarix.zcast.playback;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayListItemLocal;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.temp.PlayListSerializer;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class QueueCacheHandler extends HandlerThread {

    public static final String ACTION_SAVE_PLAY_QUEUE = "ACTION_SAVE_PLAY_QUEUE";

    /**
     * The public codes can be posted by other classes through getHandler(); the private ones are
     * sent only by the helper methods below.
     */
    public static final int SAVE_PLAY_QUEUE = 0x03;
    public static final int SWAP_QUEUE_POSITION = 0x04;

    private static final int SAVE_PAUSED_POSITION = 0x01;
    private static final int SAVE_LAST_PLAYING = 0x02;

    private static final String TAG = QueueCacheHandler.class.getSimpleName();
    private Handler mHandler;

    public QueueCacheHandler() {
        super(TAG);
    }

    @SuppressLint("HandlerLeak")
    public synchronized void waitUntilReady() {
        mHandler = new Handler(getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // OutOfMemoryError is caught as well as Exception, so a failed write is printed
                // and the looper keeps handling later messages.
                try {
                    switch (msg.what) {
                        case SAVE_PAUSED_POSITION:
                            if (msg.obj != null) {
                                Episode episode = ((Episode) msg.obj);
                                // arg1 is the current seek and arg2 the total media length,
                                // matching the argument order of savePausedPosition.
                                updatePausedPosition(episode, msg.arg1, msg.arg2);
                            }
                            break;
                        case SAVE_LAST_PLAYING:
                            // Reads the manager's state when the message is handled, not when it
                            // was posted, so the saved episode is whichever one is current at that
                            // moment.
                            Episode episode = PlayQueueManager.getInstance().getCurrent();
                            if (episode != null) {
                                PlayQueue playQueue = PlayQueueManager.getInstance().getPlayQueue();
                                ProviderHelper.saveCurrentEpisode(playQueue.getId(), episode.getId());
                            }
                            break;
                        case SWAP_QUEUE_POSITION:
                            SwapRequest swapRequest = (SwapRequest) msg.obj;
                            if (swapRequest != null) {
                                updatePlayOrder(swapRequest);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Positions of zero or less are ignored, so a reported 0 never overwrites a stored position.
     * Otherwise the in-memory episode and its provider row both receive the new position, and the
     * row also receives the duration.
     */
    private void updatePausedPosition(final Episode episode, int currentSeek, int totalMediaLength) {
        if (currentSeek > 0) {
            Logger.d(TAG, "Setting paused to: " + currentSeek);
            episode.setPausedAt(currentSeek);
            ContentValues values = new ContentValues();
            values.put("PAUSED_POSITION", currentSeek);
            values.put("DURATION_MILLIS", totalMediaLength);
            ProviderHelper.updateEpisode(episode.getId(), values);
        }
    }

    /**
     * Callable from any thread, but only after waitUntilReady has set mHandler.
     */
    public void savePausedPosition(Episode episode, int currentSeek, int totalMediaLength) {
        // The episode travels as obj and the two ints as arg1 and arg2; the write happens later on
        // the worker thread.
        mHandler.obtainMessage(SAVE_PAUSED_POSITION, currentSeek, totalMediaLength, episode).sendToTarget();
    }

    public void saveLastPlaying() {
        // Carries no data; the episode and queue are looked up when the message is handled.
        mHandler.obtainMessage(SAVE_LAST_PLAYING).sendToTarget();
    }

    public void savePlayQueue() {
        mHandler.obtainMessage(SAVE_PLAY_QUEUE).sendToTarget();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Play orders are doubles, so a moved item can take a value between its new neighbours without
     * renumbering the rest of the playlist. A request that still has the invalid playlist id does
     * nothing.
     */
    private void updatePlayOrder(SwapRequest swapRequest) {
        if (swapRequest.playlistId == PlayListsHelper.INVALID_PLAY_QUEUE_ID) {
            Logger.d(TAG, "Need a valid play queue id to switch play order, quit...");
            return;
        }

        Logger.d(TAG, "Switching play order for queue=" + swapRequest.playlistId);
        double newPlayOrder;

        if (swapRequest.before != null) {
            double beforeOrder = getPlayOrderFor(swapRequest.before, swapRequest.playlistId);
            if (swapRequest.after != null) {
                double afterOrder = getPlayOrderFor(swapRequest.after, swapRequest.playlistId);
                // Midpoint of the neighbours: before at 3.0 and after at 4.0 give 3.5, and a
                // second move between 3.0 and 3.5 gives 3.25.
                newPlayOrder = beforeOrder + ((afterOrder - beforeOrder) / 2);
                Log.d(TAG, "New playOrder for " + swapRequest.swapped.getTitle() + " is=" + newPlayOrder);
                ProviderHelper.updatePlayOrder(CastBack.getInstance(), swapRequest.swapped, swapRequest.playlistId, newPlayOrder);
            } else {
                // No after neighbour means the item moved to the end, so it gets one more than the
                // current highest order; a last order of 7.0 gives 8.0.
                newPlayOrder = getPlayOrderForLastEpisode(swapRequest.playlistId) + 1;
                ProviderHelper.updatePlayOrder(CastBack.getInstance(), swapRequest.swapped, swapRequest.playlistId, newPlayOrder);
                Log.d(TAG, "after == null, New playOrder for " + swapRequest.swapped.getTitle() + " is=" + newPlayOrder);
            }
        } else {
            // No before neighbour means the item moved to the front, so it gets one less than the
            // lowest order; a first order of 1.0 gives 0.0, and values can go negative.
            newPlayOrder = getPlayOrderForFirstEpisode(swapRequest.playlistId) - 1;
            ProviderHelper.updatePlayOrder(CastBack.getInstance(), swapRequest.swapped, swapRequest.playlistId, newPlayOrder);
            Log.d(TAG, "before == null, New playOrder for " + swapRequest.swapped.getTitle() + " is=" + newPlayOrder);
        }
    }

    /**
     * Looks up the order of one episode in one playlist. It returns 0 when the row is missing or
     * the query throws, and callers use that 0 like any other order.
     */
    private double getPlayOrderFor(Episode episode, int playlistId) {
        double playOrder = 0;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI, PlayListsHelper.PROJECTION_ALL, "episodeId=? AND playListId=?", new String[]{String.valueOf(episode.getId()), String.valueOf(playlistId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                playOrder = cursor.getDouble(cursor.getColumnIndex("playOrder"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playOrder;
    }

    /**
     * Lowest play order in the playlist, taken from the first row of an ascending sort; 0 when the
     * playlist has no rows.
     */
    private double getPlayOrderForFirstEpisode(int playlistId) {
        double playOrder = 0;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI, PlayListsHelper.PROJECTION_ALL, "playListId=?", new String[]{String.valueOf(playlistId)}, "playOrder ASC");
            if (cursor != null && cursor.moveToFirst()) {
                playOrder = cursor.getDouble(cursor.getColumnIndex("playOrder"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playOrder;
    }

    /**
     * Highest play order, taken from the first row of a descending sort; 0 when the playlist has
     * no rows.
     */
    private double getPlayOrderForLastEpisode(int playlistId) {
        double playOrder = 0;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI, PlayListsHelper.PROJECTION_ALL, "playListId=?", new String[]{String.valueOf(playlistId)}, "playOrder DESC");
            if (cursor != null && cursor.moveToFirst()) {
                playOrder = cursor.getDouble(cursor.getColumnIndex("playOrder"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playOrder;
    }


    /**
     * Reads the item ids saved in playQueue.json and fetches the matching episodes. For ids a and
     * b it queries ID IN ('a', 'b') ordered by ID='a' DESC, ID='b' DESC. Each comparison is 1 only
     * for its own row, so row a sorts before row b and the result follows the file order. Ids with
     * no row are left out, and an exception returns the episodes read so far.
     */
    public static List<Episode> loadPlayList(Context context) {
        ArrayList<Episode> playList = new ArrayList<>();
        try {
            StringBuilder builderIds = new StringBuilder();
            builderIds.append("(");

            StringBuilder builderOrderIds = new StringBuilder();
            ArrayList<PlayListItemLocal> playListItems = new PlayListSerializer().loadPlayList("playQueue.json");
            for (int i = 0; i < playListItems.size(); i++) {
                builderIds.append("'").append(playListItems.get(i).getId()).append("'");
                builderOrderIds.append("ID='").append(playListItems.get(i).getId()).append("' DESC");
                // Separators go only between items, so the last id gets no trailing comma in
                // either clause.
                if (i + 1 != playListItems.size()) {
                    builderIds.append(", ");
                    builderOrderIds.append(", ");
                }
            }
            builderIds.append(")");
            Logger.d(TAG, "loadPlayList whereINClause: " + builderIds.toString());
            Logger.d(TAG, "loadPlayList orderClause: " + builderOrderIds.toString());
            Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE, null, "ID IN " + builderIds.toString(), null, builderOrderIds.toString());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Episode episode = Episode.fromCursor(cursor);
                    playList.add(episode);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playList;
    }

    /**
     * Describes one move: swapped is the moved episode, and before and after are its new
     * neighbours. A null before places it first, and a null after with before set places it last.
     */
    public static class SwapRequest {
        /**
         * Defaults to the invalid id, so updatePlayOrder ignores a request unless playlistId is
         * set.
         */
        public int playlistId = PlayListsHelper.INVALID_PLAY_QUEUE_ID;
        public Episode before;
        public Episode after;
        public Episode swapped;
    }
}
