/*
 * Static helpers that read and write podcast subscriptions, episodes, bookmarks, log entries and
 * play queues through a ContentResolver, building model objects with each model's fromCursor and
 * writing rows from toContentValues or hand-built ContentValues. Feed and episode rows are reached
 * either by the text ID column with a "?" selection or by numeric id through the Subscriptions URI
 * builders. Several writes chain together: saving or marking episodes recomputes the feed's
 * NEW_EPISODES column, subscribing starts UpdateService for the new feed, and unsubscribing
 * removes episodes, the feed row and its queue items before notifying PlayQueueManager. Play
 * queues span two tables: PLAYLISTS_CONTENT_URI holds one row per queue with its title, isSelected
 * flag and currentEpisode, and PLAYLIST_CONTENT_URI holds the queue items ordered by playOrder.
 * Many writers catch every exception, print it, and return false, -1 or 0 instead of throwing.
 */
package com.brisarix.zcast.provider.feeds;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.BookmarkLocal;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.Selections;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.services.UpdateService;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProviderHelper {

    public static final String TAG = ProviderHelper.class.getSimpleName();

    /**
     * Looks the episode up by its text ID column. Returns the first matching row, or null when
     * nothing matches or the resolver hands back no cursor. The cursor is closed on both the hit
     * and the miss path.
     */
    public static Episode getEpisodeFromProvider(Context context, String episodeId) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "ID=?",
                Selections.buildSelectionArgs(episodeId),
                null);
        Episode episode = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                episode = Episode.fromCursor(cursor);
            }
            cursor.close();
        }
        return episode;
    }

    /**
     * The numeric id is encoded in the URI from buildEpisodeUri, so no selection is passed. Any
     * exception raised by the query or by Episode.fromCursor is printed and turns the result into
     * null.
     */
    public static Episode getEpisodeFromProvider(Context context, long id) {
        Episode episode = null;
        try {
            Uri uri = FeedsContract.Subscriptions.buildEpisodeUri(id);
            Cursor cursor = context.getContentResolver().query(uri,
                    Projections.Episodes.ALL,
                    null,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                episode = Episode.fromCursor(cursor);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            episode = null;
        }
        return episode;
    }

    /**
     * Sorting by TIME_STAMP ascending puts the downloaded episode with the smallest timestamp in
     * the first row; performEpisodeCleanUp relies on this to choose which file to delete. The args
     * from allDownloaded must fill both placeholders, the feed id and then the download status.
     */
    public static Episode getOldestDownloadedEpisode(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=? AND DOWNLOAD_STATUS=?",
                Selections.Episodes.allDownloaded(id),
                "TIME_STAMP ASC");
        Episode oldest = null;
        if (cursor != null) {
            cursor.moveToFirst();
            oldest = Episode.fromCursor(cursor);
            cursor.close();
        }
        return oldest;
    }

    /**
     * Uses the resolver from CastBack rather than a passed Context, so callers without a Context
     * can use it. Returns the number of rows changed, which is 0 for an unknown id.
     */
    public static int updateEpisode(String id, ContentValues values) {
        return CastBack.getInstance().getContentResolver().update(FeedsContract.URI_EPISODES_TABLE,
                values,
                "ID=?",
                Selections.buildSelectionArgs(id));
    }

    /**
     * The row is addressed through the URI path, so selection and args stay null.
     */
    public static int updateEpisode(long id, ContentValues values) {
        Uri uri = FeedsContract.Subscriptions.buildEpisodeUri(id);
        return CastBack.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Returns true whenever the update does not throw, including when the feed has no episodes and
     * zero rows change; it returns false only on an exception.
     */
    public static boolean updateAllEpisodes(Context context, String feedId, ContentValues values) {
        try {
            context.getContentResolver().update(FeedsContract.URI_EPISODES_TABLE,
                    values,
                    "FEED_ID=?",
                    Selections.buildSelectionArgs(feedId));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the feed by numeric id via buildSubscriptionUri. Returns null when no row comes back,
     * and closes the cursor in either case.
     */
    public static Feed getFeedFromProvider(Context context, long id) {
        Uri uri = FeedsContract.Subscriptions.buildSubscriptionUri(id);
        Cursor cursor = context.getContentResolver().query(uri, Projections.Feeds.ALL, null, null, null);
        Feed feed = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                feed = Feed.fromCursor(cursor);
            }
            cursor.close();
        }
        return feed;
    }

    /**
     * Queries the text ID column through the CastBack resolver; the context argument plays no
     * part. Exceptions are printed and yield null.
     */
    public static Feed getFeedFromProvider(Context context, String id) {
        Feed feed = null;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(FeedsContract.URI_SUBSCRIPTION_TABLE,
                    Projections.Feeds.ALL,
                    "ID=?",
                    Selections.buildSelectionArgs(id),
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                feed = Feed.fromCursor(cursor);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            feed = null;
        }
        return feed;
    }

    /**
     * Returns the first feed whose IS_FAVORITE is '1'. Because setFavoriteFeed clears every
     * favorite before it marks a new one, this lookup normally sees at most one candidate.
     */
    public static Feed getFavoriteFeedFromProvider(Context context) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_SUBSCRIPTION_TABLE, Projections.Feeds.ALL, "IS_FAVORITE='1'", null, null);
        Feed feed = null;
        if (cursor != null && cursor.moveToFirst()) {
            feed = Feed.fromCursor(cursor);
            cursor.close();
        }
        return feed;
    }

    /**
     * Order matters: resetFavorite runs first, because running it after the update would clear the
     * newly marked feed again. The return value is the cleared rows plus the set rows; replacing
     * one old favorite gives 1 + 1 = 2, and a first-ever favorite gives 0 + 1 = 1.
     */
    public static int setFavoriteFeed(Context context, String id) {
        int rows = resetFavorite(context);
        ContentValues values = new ContentValues();
        values.put("IS_FAVORITE", true);
        return rows + context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                values,
                "ID=?",
                Selections.buildSelectionArgs(id));
    }

    /**
     * Writes 0 to every row that currently has IS_FAVORITE '1' and returns how many rows changed,
     * which is 0 when no favorite exists.
     */
    public static int resetFavorite(Context context) {
        ContentValues values = new ContentValues();
        values.put("IS_FAVORITE", 0);
        return context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                values,
                "IS_FAVORITE='1'",
                null);
    }

    /**
     * Updates the feed addressed by its numeric URI and returns the number of rows changed.
     */
    public static int updateFeed(Context context, long id, ContentValues values) {
        Uri uri = FeedsContract.Subscriptions.buildSubscriptionUri(id);
        return context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The filter reads the stored global count from AppSetting, so this must run while that
     * setting still holds the old value. Example: with a global count of 5 and value 3, feeds at 5
     * become 3 and a feed set to 10 keeps 10. If it ran after the setting changed, the filter
     * would match 3 and nothing would change. Returns 0 when the update throws.
     */
    public static int updateEpisodeCacheCount(Context context, int value) {
        int rows = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("NO_OF_EPISODES_TO_KEEP", value);
            // Only feeds still using the current global cache count are updated
            rows = context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                    values,
                    "NO_OF_EPISODES_TO_KEEP=" + AppSetting.getEpisodeCacheCount(context),
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Text-ID variant of updateFeed; updateNewEpisodeCount, updateLastUpdateDate and
     * markAllEpisodesListenedOfFeed all write through it.
     */
    public static int updateFeed(Context context, String id, ContentValues values) {
        return context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                values,
                "ID=?",
                Selections.buildSelectionArgs(id));
    }

    /**
     * All episodes are treated as belonging to the feed of the first element, whose id drives the
     * count, the date update and the recount. With an empty list, get(0) throws inside the try, so
     * the call returns 0 and writes nothing. The return value is the feed's whole unlistened
     * count, not only the rows just inserted. Example: 2 older unlistened episodes plus 3 new
     * inserted ones returns 5.
     */
    public static int saveEpisodes(Context context, List<Episode> episodes) {
        Logger.d("saveEpisodes", "saving " + episodes.size() + " episodes");
        int newEpisodes = 0;
        try {
            // The count is read before the bulk insert, so it reflects only the rows that were
            // already stored.
            int count = getEpisodeCountOfFeed(context, episodes.get(0).getFeedID());
            ContentValues[] valuesArray = new ContentValues[episodes.size()];
            for (int i = 0; i < episodes.size(); i++) {
                Episode episode = episodes.get(i);
                // Episodes of a feed saved for the first time are not treated as new
                if (count == 0) {
                    episode.setListened(true);
                }
                valuesArray[i] = episode.toContentValues();
            }

            int result = context.getContentResolver().bulkInsert(FeedsContract.URI_EPISODES_TABLE,
                    valuesArray);

            Log.d("saveEpisodes", "saved " + result + " episodes");
            // LAST_UPDATE and TIME_STAMP come from the first entry of the list, so the caller's
            // ordering decides which episode's date is written to the feed.
            updateLastUpdateDate(context, episodes.get(0));
            // On a first save, count is 0 and the recount is skipped: every inserted row was
            // marked listened above, so a recount would find nothing anyway.
            if (count > 0 && result > 0) {
                newEpisodes = updateNewEpisodeCount(context, episodes.get(0).getFeedID());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newEpisodes;
    }

    /**
     * The caller supplies playOrder and no duplicate check is made, unlike
     * appendEpisodeToPlaylist. Returns true only when the insert yields a row URI.
     */
    public static boolean addEpisodeToPlaylist(Context context, Episode episode, int playListId, long playOrder) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("playListId", playListId);
            values.put("episodeId", episode.getId());
            values.put("feedId", episode.getFeedID());
            values.put("playOrder", playOrder);
            Uri uri = context.getContentResolver().insert(PlayListsHelper.PLAYLIST_CONTENT_URI, values);
            if (uri != null) {
                Logger.d(TAG, "Added " + episode.getTitle() + " to queue=" + playListId);
            }
            if (uri != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds the episode after the current last item. Returns false without writing when the episode
     * is already in that queue. Example: with a largest playOrder of 4.0 the new item gets 5.0,
     * and in an empty queue it gets 0.
     */
    public static boolean appendEpisodeToPlaylist(Context context, String feedID, String episodeID, int playListId) {
        boolean result = false;
        try {
            // This check keeps each episode at most once per queue when items are added through
            // this path.
            if (!episodeExistsInQueue(episodeID, playListId)) {
                ContentValues values = new ContentValues();
                values.put("playListId", playListId);
                values.put("episodeId", episodeID);
                values.put("feedId", feedID);
                values.put("playOrder", getAppendingPlayOrder(playListId));
                Uri uri = context.getContentResolver().insert(PlayListsHelper.PLAYLIST_CONTENT_URI, values);
                if (uri != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true when at least one item row pairs this episode with this queue. A cursor that
     * comes back null or empty gives false.
     */
    public static boolean episodeExistsInQueue(String episodeID, int playListId) {
        Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI,
                PlayListsHelper.PROJECTION_ALL,
                "episodeId=? AND playListId=?",
                new String[]{episodeID, String.valueOf(playListId)},
                null);
        boolean result = false;
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            result = true;
        }
        return result;
    }

    /**
     * Compares titles exactly against the queues table and returns true on any match.
     */
    public static boolean queueExists(String title) {
        Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                PlayListsHelper.PROJECTION_ALL,
                "title=?",
                new String[]{title},
                null);
        boolean result = false;
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            result = true;
        }
        return result;
    }

    /**
     * Deletes every item row for this episode in this queue. Returns false when nothing was
     * deleted or when the delete throws.
     */
    public static boolean removeEpisodeFromPlaylist(Context context, Episode episode, int playListId) {
        boolean result = false;
        try {
            int deletedRows = context.getContentResolver().delete(PlayListsHelper.PLAYLIST_CONTENT_URI,
                    "episodeId=? AND playListId=?",
                    new String[]{episode.getId(), String.valueOf(playListId)});
            if (deletedRows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sorting by playOrder descending puts the largest value in the first row, and one is added to
     * it. Example: orders 0, 1 and 2.5 give 3.5. An empty queue, or a failure, gives 0.
     */
    public static double getAppendingPlayOrder(int playListId) {
        double playOrder = 0;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI,
                    PlayListsHelper.PROJECTION_ALL,
                    "playListId='" + playListId + "'",
                    null,
                    "playOrder DESC");
            if (cursor != null && cursor.moveToFirst()) {
                playOrder = cursor.getDouble(cursor.getColumnIndex("playOrder"));
                cursor.close();
                // The increment happens only after a row was read, so an empty queue starts its
                // items at 0 rather than 1.
                playOrder++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playOrder;
    }

    /**
     * When isSelected is true, every queue is deselected first, so the new queue is the only
     * selected one. The reset happens before the insert, so if the insert fails no queue stays
     * selected.
     */
    public static boolean addNewPlaylist(Context context, String title, boolean isSelected) {
        boolean result = false;
        try {
            if (isSelected) {
                resetQueueSelection();
            }
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("isSelected", isSelected);
            Uri uri = context.getContentResolver().insert(PlayListsHelper.PLAYLISTS_CONTENT_URI, values);
            if (uri != null) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rewrites playOrder for this episode in this queue. Because the value is a double, a caller
     * can place an item between two others, for example 1.5 between 1 and 2. Returns true only
     * when a row changed.
     */
    public static boolean updatePlayOrder(Context context, Episode episode, int playListId, double playOrder) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("playOrder", playOrder);
            int updatedRows = context.getContentResolver().update(PlayListsHelper.PLAYLIST_CONTENT_URI,
                    values,
                    "episodeId=? AND playListId=?",
                    new String[]{episode.getId(), String.valueOf(playListId)});
            if (updatedRows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Renames the queue whose id matches and returns true only when a row changed.
     */
    public static boolean updatePlayQueueName(Context context, int playListId, String title) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("title", title);
            int updatedRows = context.getContentResolver().update(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    values,
                    "id='" + playListId + "'",
                    null);
            if (updatedRows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects the unlistened episodes of one feed using the FILTER_NOT_LISTENED_OF_FEED args.
     * getEpisodes repositions the cursor itself and closes it.
     */
    private static List<Episode> getNewEpisodes(Context context, String id) {
        List<Episode> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=? AND LISTENED=?",
                Selections.Episodes.getSelectionArgs("FILTER_NOT_LISTENED_OF_FEED", id),
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            list.addAll(getEpisodes(cursor));
        }
        return list;
    }

    /**
     * Recounts the feed's unlistened rows and stores the result in NEW_EPISODES, so the stored
     * number follows the LISTENED flags. Returns that count.
     */
    public static int updateNewEpisodeCount(Context context, String id) {
        int new_episode_count = getNewEpisodeCountOfFeed(context, id);
        ContentValues values = new ContentValues();
        values.put("NEW_EPISODES", new_episode_count);
        updateFeed(context, id, values);
        return new_episode_count;
    }

    /**
     * Copies the episode's date and timestamp onto its feed and returns the number of feed rows
     * updated.
     */
    public static int updateLastUpdateDate(Context context, Episode episode) {
        ContentValues values = new ContentValues();
        values.put("LAST_UPDATE", episode.getDate());
        values.put("TIME_STAMP", episode.getTimeStamp());
        return updateFeed(context, episode.getFeedID(), values);
    }

    /**
     * Sets NEW_EPISODES to 0 on every feed but leaves the episodes' LISTENED flags alone, so a
     * later updateNewEpisodeCount can bring a non-zero value back.
     */
    public static int resetNewEpisodeCount(Context context) {
        ContentValues values = new ContentValues();
        values.put("NEW_EPISODES", 0);
        return context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE, values, null, null);
    }

    /**
     * Counts the matching rows with getCount and returns 0 when the cursor is null.
     */
    public static int getNewEpisodeCountOfFeed(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=? AND LISTENED=?",
                Selections.Episodes.getSelectionArgs("FILTER_NOT_LISTENED_OF_FEED", id),
                null);
        int new_episode_count = 0;
        if (cursor != null) {
            new_episode_count = cursor.getCount();
            cursor.close();
        }
        return new_episode_count;
    }

    /**
     * Counts every stored episode of the feed; saveEpisodes uses a result of 0 to recognise a
     * first-time save.
     */
    public static int getEpisodeCountOfFeed(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=?",
                Selections.Episodes.getSelectionArgs("FILTER_ALL", id),
                null);
        int episode_count = 0;
        if (cursor != null) {
            episode_count = cursor.getCount();
            cursor.close();
        }
        return episode_count;
    }

    /**
     * Builds one Feed per row. The list is empty when there are no feeds or the cursor is null.
     */
    public static List<Feed> getAllFeeds(Context context) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_SUBSCRIPTION_TABLE,
                Projections.Feeds.ALL,
                null,
                null,
                null);
        List<Feed> feeds = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    feeds.add(Feed.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return feeds;
    }

    /**
     * Takes ownership of the cursor: it reads only the first row and then closes it, returning
     * null when there are no rows.
     */
    private static Episode getEpisode(Cursor cursor) {
        Episode episode = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                episode = Episode.fromCursor(cursor);
            }
            cursor.close();
        }
        return episode;
    }

    /**
     * Walks from the first row whatever the cursor's current position, then closes the cursor, so
     * callers must not use it afterwards.
     */
    private static List<Episode> getEpisodes(Cursor cursor) {
        List<Episode> episodes = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    episodes.add(Episode.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return episodes;
    }

    /**
     * Sets LISTENED to the given value and, when a row changed, recounts the feed's new episodes.
     * Returns 0 for an unknown episode and -1 when the update throws.
     */
    public static int markEpisode(Context context, Episode episode, int listened) {
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("LISTENED", listened);
            result = context.getContentResolver().update(FeedsContract.URI_EPISODES_TABLE,
                    values,
                    "ID=?",
                    Selections.buildSelectionArgs(episode.getId()));
            if (result > 0) {
                updateNewEpisodeCount(context, episode.getFeedID());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Marks every episode of the feed as listened and then writes 0 to NEW_EPISODES directly,
     * since no unlistened rows remain. The return value counts only the episode rows, not the feed
     * update.
     */
    public static int markAllEpisodesListenedOfFeed(Context context, String id) {
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("LISTENED", Episode.STATUS_LISTENED);
            result = context.getContentResolver().update(FeedsContract.URI_EPISODES_TABLE,
                    values,
                    "FEED_ID=?",
                    Selections.buildSelectionArgs(id));
            ContentValues cv = new ContentValues();
            cv.put("NEW_EPISODES", 0);
            updateFeed(context, id, cv);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * The result adds the episode rows to the feed rows. Example: 120 episodes across 6 feeds
     * returns 126. An exception in either update returns -1.
     */
    public static int markAllEpisodesListened(Context context) {
        int result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("LISTENED", Episode.STATUS_LISTENED);
            result = context.getContentResolver().update(FeedsContract.URI_EPISODES_TABLE,
                    values,
                    null,
                    null);
            ContentValues cv = new ContentValues();
            cv.put("NEW_EPISODES", 0);
            result += context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                    cv,
                    null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * After the feed row is inserted, UpdateService is started with the UPDATE_EPISODES_FOR_FEED
     * action and the feed id, so episodes are fetched outside this call. Returns false when the
     * insert yields no URI or throws.
     */
    public static boolean subscribeToFeed(Context context, Feed feed, boolean syncNow) {
        try {
            Uri uri = context.getContentResolver().insert(FeedsContract.URI_SUBSCRIPTION_TABLE, feed.toContentValues());
            if (uri != null) {
                context.startService(new Intent(context, UpdateService.class).setAction("UPDATE_EPISODES_FOR_FEED").putExtra("FEED_ID", feed.getId()));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the feed's episodes, then its subscription row, then its queue items. Returns true
     * whenever no exception occurs, even if nothing matched.
     */
    public static boolean unSubscribeFeed(Context context, String id) {
        boolean result = false;
        try {
            context.getContentResolver().delete(FeedsContract.URI_EPISODES_TABLE,
                    "FEED_ID=?",
                    Selections.buildSelectionArgs(id));
            context.getContentResolver().delete(FeedsContract.URI_SUBSCRIPTION_TABLE,
                    "ID=?",
                    Selections.buildSelectionArgs(id));
            context.getContentResolver().delete(PlayListsHelper.PLAYLIST_CONTENT_URI,
                    "feedId=?",
                    new String[]{id});
            // Runs after the stored queue items are gone, handing the feed id to
            // PlayQueueManager.removeAll.
            PlayQueueManager.getInstance().removeAll(id);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the feed's episodes with the newest TIME_STAMP first.
     */
    public static List<Episode> getAllEpisodes(Context context, String feedId) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=?",
                Selections.buildSelectionArgs(feedId),
                "TIME_STAMP DESC");
        return getEpisodes(cursor);
    }

    /**
     * Returns episodes from every feed whose DOWNLOAD_STATUS equals Download.COMPLETE.
     */
    public static List<Episode> getDownloadedEpisodes(Context context) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "DOWNLOAD_STATUS=?",
                new String[]{
                        String.valueOf(Download.COMPLETE)
                },
                null);
        return getEpisodes(cursor);
    }

    /**
     * Uses the same filter as getOldestDownloadedEpisode; getTotalNumberOfDownloads counts this
     * list.
     */
    public static List<Episode> getDownloadedEpisodes(Context context, String id) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "FEED_ID=? AND DOWNLOAD_STATUS=?",
                Selections.Episodes.allDownloaded(id),
                null);
        return getEpisodes(cursor);
    }

    /**
     * Returns the first episode whose status is Download.QUEUED, or null when there is none. With
     * no sort order, which queued episode comes first is left to the provider.
     */
    public static Episode getQueuedEpisode(Context context) {
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "DOWNLOAD_STATUS=?",
                new String[]{
                        String.valueOf(Download.QUEUED)
                },
                null);
        return getEpisode(cursor);
    }

    /**
     * Returns true whenever the insert does not throw, even when it yields no URI.
     */
    public static boolean saveBookmark(Context context, BookmarkLocal bookmarkLocal, boolean syncNow) {
        boolean result = false;
        try {
            context.getContentResolver().insert(FeedsContract.URI_BOOKMARKS_TABLE,
                    bookmarkLocal.toContentValues());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matches the bookmark's _id passed as a string arg. Returns null when there is no row or an
     * exception occurs.
     */
    public static BookmarkLocal getBookmark(Context context, long id) {
        BookmarkLocal bookmarkLocal = null;
        try {
            Cursor cursor = context.getContentResolver().query(FeedsContract.URI_BOOKMARKS_TABLE,
                    Projections.Bookmarks.ALL,
                    "_id=?",
                    Selections.buildSelectionArgs(String.valueOf(id)),
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bookmarkLocal = BookmarkLocal.fromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bookmarkLocal = null;
        }
        return bookmarkLocal;
    }

    /**
     * If an exception occurs partway through, the bookmarks already added are still returned.
     */
    public static List<BookmarkLocal> getAllBookmarks(Context context) {
        List<BookmarkLocal> list = new ArrayList<>();
        try {
            Cursor cursor = context.getContentResolver().query(FeedsContract.URI_BOOKMARKS_TABLE,
                    Projections.Bookmarks.ALL,
                    null,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        list.add(BookmarkLocal.fromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns true only when at least one row was deleted.
     */
    public static boolean deleteBookmark(Context context, long id, boolean syncNow) {
        boolean result = false;
        try {
            int rows = context.getContentResolver().delete(FeedsContract.URI_BOOKMARKS_TABLE,
                    "_id=?",
                    Selections.buildSelectionArgs(String.valueOf(id)));
            if (rows > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts by loading the full downloaded Episode list for the feed.
     */
    public static int getTotalNumberOfDownloads(Context context, String id) {
        int count = getDownloadedEpisodes(context, id).size();
        Log.d("TotalNumberOfDownloads", count + "");
        return count;
    }

    /**
     * Example: with a limit of 3 and 3 downloads, one pass clears the oldest file and leaves 2, so
     * the loop stops with room for one more download.
     */
    public static void performEpisodeCleanUp(Context context, String id) {
        int limit = DownloadService.getEpisodeDownloadLimit(context, id);
        // Deletes the oldest downloads until there is room for another one
        while (getTotalNumberOfDownloads(context, id) >= limit) {
            Episode oldest = getOldestDownloadedEpisode(context, id);
            FileUtilities.deleteFile(oldest.getFilePath());
            ContentValues values = new ContentValues();
            // Marking the episode STOPPED removes it from the downloaded count; without this write
            // the same episode would be counted on every pass and the loop would not advance.
            values.put("DOWNLOAD_STATUS", Download.STOPPED);
            updateEpisode(oldest.getId(), values);
            // The limit is read again on each pass, so a change made while the cleanup runs is
            // picked up.
            limit = DownloadService.getEpisodeDownloadLimit(context, id);
        }
    }

    /**
     * Only resets the status; the episode's file is left alone. The write goes through the
     * CastBack resolver inside updateEpisode.
     */
    public static void resetDownloadStatus(Context context, String id) {
        ContentValues values = new ContentValues();
        values.put("DOWNLOAD_STATUS", Download.STOPPED);
        updateEpisode(id, values);
    }

    /**
     * Returns unlistened episodes from every feed, with LISTENED '0', in the provider's order.
     */
    public static List<Episode> getNewEpisodes(Context context) {
        List<Episode> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "LISTENED='0'",
                null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            list.addAll(getEpisodes(cursor));
        }
        return list;
    }

    /**
     * Returns 0 when there are no unlistened episodes or the cursor is null.
     */
    public static int getNewEpisodesCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "LISTENED='0'",
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Selects the same rows as getNewEpisodes, sorted newest first.
     */
    public static List<Episode> getRecentEpisodes(Context context) {
        List<Episode> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "LISTENED='0'",
                null,
                "TIME_STAMP DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            list.addAll(getEpisodes(cursor));
        }
        return list;
    }

    /**
     * TIME_STAMP is compared in seconds, because currentTimeMillis is divided by 1000. 604800 is 7
     * × 24 × 3600 seconds, one week. Example: a current time of 1,700,000,000 seconds gives a
     * cutoff of 1,699,395,200.
     */
    public static List<Episode> getLastWeekEpisodes(Context context) {
        long weekOld = (System.currentTimeMillis() / 1000) - 604800;
        Log.d("weekOld", weekOld + "");
        List<Episode> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                "LISTENED='0' AND TIME_STAMP>" + weekOld,
                null,
                "TIME_STAMP DESC");
        if (cursor != null) {
            cursor.moveToFirst();
            list.addAll(getEpisodes(cursor));
        }
        return list;
    }

    /**
     * createdAt is in milliseconds, and isNew is set so that getNotificationCount can count the
     * entry. Failures are printed and otherwise ignored.
     */
    public static void addLog(Context context, String episodeId, String title, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("episodeId", episodeId);
            values.put("episodeTitle", title);
            values.put("status", status);
            values.put("createdAt", new Date().getTime());
            values.put("isNew", true);
            // episodeId is the key, so an earlier status of this episode makes way for this one.
            context.getContentResolver().delete(FeedsContract.URI_LOG_TABLE, "episodeId=?", new String[]{episodeId});
            // The insert comes after the delete, so each episode is left with exactly one log row
            // holding its latest status.
            context.getContentResolver().insert(FeedsContract.URI_LOG_TABLE, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads in three steps: the queue row, its item rows in ascending playOrder, and then all
     * their episodes in one query using an IN list. Returns null when the queue row is missing.
     * Otherwise the queue gets an item list, which is empty if it has no items.
     */
    public static PlayQueue getPlayQueueWithItems(int playQueueId) {
        PlayQueue playQueue = null;
        List<Episode> items = new ArrayList<>();
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    PlayListsHelper.PROJECTION_ALL,
                    "id='" + playQueueId + "'",
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                playQueue = PlayQueue.fromCursor(cursor);
                cursor.close();
            }
            if (playQueue != null) {
                cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI,
                        PlayListsHelper.PROJECTION_ALL,
                        "playListId='" + playQueueId + "'",
                        null,
                        "playOrder ASC");

                if (cursor != null && cursor.moveToFirst()) {

                    // One "?" placeholder is added per episode id and the ids travel as selection
                    // args.
                    StringBuilder selectionBuilder = new StringBuilder();
                    List<String> selectionArgs = new ArrayList<>();
                    selectionBuilder.append("(");

                    // Keeps the episodes in the order of the queue items
                    StringBuilder orderByBuilder = new StringBuilder();

                    do {
                        // Item rows with a null or empty episodeId are skipped entirely.
                        String id = cursor.getString(cursor.getColumnIndex("episodeId"));
                        if (id != null && !id.isEmpty()) {
                            // A separator goes before every id but the first, so skipped rows leave
                            // no empty slot and no trailing comma.
                            if (!selectionArgs.isEmpty()) {
                                orderByBuilder.append(", ");
                                selectionBuilder.append(", ");
                            }
                            selectionBuilder.append("?");
                            selectionArgs.add(id);
                            // ORDER BY takes no bound args, so the id is inlined as a quoted
                            // literal with sqlEscapeString. Each term ranks its matching row
                            // first, and earlier terms take priority. Example: items a, b and c
                            // give "ID='a' DESC, ID='b' DESC, ID='c' DESC", which returns a, then
                            // b, then c.
                            orderByBuilder.append("ID=").append(DatabaseUtils.sqlEscapeString(id)).append(" DESC");
                        }
                    } while (cursor.moveToNext());

                    selectionBuilder.append(")");

                    String orderBy = orderByBuilder.toString();
                    String where = selectionBuilder.toString();
                    Logger.d(TAG, "Selection=" + where);
                    Logger.d(TAG, "orderClause=" + orderBy);

                    Cursor episodeCursor = CastBack.getInstance().getContentResolver().query(FeedsContract.URI_EPISODES_TABLE, Projections.ALL, "ID IN " + where, selectionArgs.toArray(new String[0]), orderBy);

                    // The queue's stored selected item id is matched against each loaded episode
                    // to restore the selection index.
                    String resumeEpisodeId = playQueue.getSelectedItemId();

                    if (episodeCursor != null && episodeCursor.moveToFirst()) {
                        do {
                            Episode episode = Episode.fromCursor(episodeCursor);
                            if (episode != null) {
                                items.add(episode);

                                if (resumeEpisodeId != null && resumeEpisodeId.equals(episode.getId())) {
                                    // The episode was just appended, so its index is its position
                                    // in queue order.
                                    playQueue.setSelectedItemIndex(items.indexOf(episode));
                                }
                            }
                        } while (episodeCursor.moveToNext());
                        episodeCursor.close();
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The items are attached outside the try, so a list that was only partly built is still
        // set when a later step fails.
        if (playQueue != null) {
            playQueue.setItems(items);
        }

        return playQueue;
    }

    /**
     * Reads only the queue row, without items. Returns null when the queue is missing or the query
     * throws.
     */
    public static PlayQueue getPlayQueue(int playQueueId) {
        PlayQueue playQueue = null;
        try {
            Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    PlayListsHelper.PROJECTION_ALL,
                    "id='" + playQueueId + "'",
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                playQueue = PlayQueue.fromCursor(cursor);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playQueue;
    }

    /**
     * Returns the number of item rows in the queue, or 0 when it is empty.
     */
    public static int getQueueItemsCount(int playQueueId) {
        int count = 0;
        Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLIST_CONTENT_URI,
                PlayListsHelper.PROJECTION_ALL,
                "playListId='" + playQueueId + "'",
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the number of queue rows, or 0 when there are none.
     */
    public static int getQueuesCount() {
        int count = 0;
        Cursor cursor = CastBack.getInstance().getContentResolver().query(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                PlayListsHelper.PROJECTION_ALL,
                null,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Clears isSelected on every queue. Returns true when any row changed, so it returns false
     * when no queues exist.
     */
    public static boolean resetQueueSelection() {
        ContentValues values = new ContentValues();
        values.put("isSelected", false);
        return CastBack.getInstance().getContentResolver().update(PlayListsHelper.PLAYLISTS_CONTENT_URI, values, null, null) > 0;
    }

    /**
     * Selection proceeds only when the reset changed a row, so with no queues it returns false and
     * writes nothing. If the id matches no queue, every queue is already deselected and the method
     * returns false.
     */
    public static boolean selectQueue(int id) {
        boolean result = true;
        if (resetQueueSelection()) {
            ContentValues values = new ContentValues();
            values.put("isSelected", true);
            int rows = CastBack.getInstance().getContentResolver().update(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    values,
                    "id='" + id + "'",
                    null);
            if (rows <= 0) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Deletes the queue row first. Only if that row existed does it delete the queue's items,
     * point feeds whose SELECTED_QUEUE was this queue at DEFAULT_PLAY_QUEUE_ID, and, for a
     * selected queue, switch to the default queue. Returns false when no queue row was deleted or
     * an exception occurs.
     */
    public static boolean deletePlayQueue(Context context, PlayQueue playQueue) {
        boolean result = true;
        try {
            int playListsDeleted = context.getContentResolver().delete(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    "id='" + playQueue.getId() + "'",
                    null);

            Logger.d(TAG, playListsDeleted + " play queues deleted.");

            if (playListsDeleted > 0) {
                int itemsDeleted = context.getContentResolver().delete(PlayListsHelper.PLAYLIST_CONTENT_URI,
                        "playListId='" + playQueue.getId() + "'",
                        null);
                Logger.d(TAG, itemsDeleted + " episodes removed from play queue.");
                ContentValues values = new ContentValues();
                values.put("SELECTED_QUEUE", PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
                int feedsUpdated = context.getContentResolver().update(FeedsContract.URI_SUBSCRIPTION_TABLE,
                        values,
                        "SELECTED_QUEUE='" + playQueue.getId() + "'",
                        null);
                Logger.d(TAG, "Resetting " + feedsUpdated + " to use default play queue.");
                // Reads the selection flag from the PlayQueue object passed in, not from the
                // database.
                if (playQueue.isSelected()) {
                    if (selectQueue(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID)) {
                        PlayQueue activeQueue = getPlayQueueWithItems(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
                        // The default queue is loaded fresh with its items and handed to
                        // PlayQueueManager as the active queue.
                        PlayQueueManager.getInstance().swapQueue(activeQueue);
                        Logger.d(TAG, "This queue was selected, resetting active queue to default play queue.");
                    }
                }
            }
            if (playListsDeleted <= 0) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Stores the episode id in the queue row's currentEpisode column and returns true when a row
     * changed.
     */
    public static boolean saveCurrentEpisode(int playListId, String episodeId) {
        ContentValues values = new ContentValues();
        values.put("currentEpisode", episodeId);
        return CastBack.getInstance().getContentResolver().update(PlayListsHelper.PLAYLISTS_CONTENT_URI,
                values,
                "id='" + playListId + "'",
                null) > 0;
    }

    /**
     * Counts log rows that have isNew '1' and status '4'; addLog writes isNew as true for every
     * new entry. Returns 0 when nothing matches.
     */
    public static int getNotificationCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_LOG_TABLE, null, "isNew='1' AND status='4'", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count += cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }
}
