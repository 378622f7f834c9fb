/*
 * Serves several SQLite tables (subscribed and registered feeds, episodes, bookmarks, log records
 * and playlists) through one ContentProvider, choosing the table and its database helper by
 * matching the request URI against a static UriMatcher. Each helper is created on first use and
 * kept for the life of the provider, so one matched code picks both the helper and the table name.
 * Reads return cursors straight from the database. Most writes go through insertOrThrow, update,
 * delete or a transaction in bulkInsert, then post a change notification on the table's content
 * URI so that observing cursors and loaders can requery. A URI that matches no pattern throws
 * IllegalArgumentException in every method except bulkInsert, which returns 0.
 */
package com.brisarix.zcast.provider.feeds;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.brisarix.zcast.databases.BookmarksHelper;
import com.brisarix.zcast.databases.EpisodeHelper;
import com.brisarix.zcast.databases.FeedsHelper;
import com.brisarix.zcast.databases.LogHelper;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.utilities.Logger;

import java.util.Arrays;

public class FeedsProvider extends ContentProvider {

    /**
     * Used as the log tag when delete reports how many episode rows it removed.
     */
    public static final String TAG = FeedsProvider.class.getSimpleName();

    /**
     * Match codes returned by sUriMatcher. Every request method switches on them, so they only
     * need to differ from each other and from UriMatcher.NO_MATCH (-1). Most tables have one code
     * for the whole table and one for a single row named by a trailing path segment.
     */
    private static final int FEEDS = 100;
    private static final int FEED_ID = 101;
    private static final int EPISODES = 102;
    private static final int EPISODE_ID = 103;
    private static final int REGISTERED_ALL = 104;
    private static final int REGISTERED_ITEM = 105;

    private static final int BOOKMARKS = 106;
    private static final int BOOKMARK_ITEM = 107;

    private static final int LOG_RECORDS = 108;
    private static final int LOG_RECORD = 109;

    /**
     * PLAYLIST (111) maps to playlistTable and PLAYLISTS (110) to playlistsTable. The table names
     * differ by one letter, so keep each code paired with the right one when editing.
     */
    private static final int PLAYLIST = 111;
    private static final int PLAYLISTS = 110;

    /**
     * Every helper starts null because onCreate opens nothing. The getters below fill each field
     * on its first call and return the same instance after that.
     */
    private LogHelper mLogHelper;
    private FeedsHelper mFeedsDatabase;
    private EpisodeHelper mEpisodeDatabase;
    private BookmarksHelper mBookmarksHelper;

    private PlayListsHelper mPlayListsHelper;

    /**
     * Built once when the class loads and then only read by the request methods, which all share
     * it.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern below is registered under this authority, and the same text is built into
        // the MIME types that getType returns. A change here has to be made there as well.
        final String authority = "com.brisarix.zcast.premium.provider.feeds";

        matcher.addURI(
                authority,
                "subscribedFeedsTable",
                FEEDS
        );

        // The * wildcard matches exactly one path segment. So subscribedFeedsTable/7 gives
        // FEED_ID, subscribedFeedsTable alone gives FEEDS, and subscribedFeedsTable/7/x matches
        // neither.
        matcher.addURI(
                authority,
                "subscribedFeedsTable/*",
                FEED_ID
        );

        matcher.addURI(
                authority,
                "episodesTable",
                EPISODES
        );

        matcher.addURI(
                authority,
                "episodesTable/*",
                EPISODE_ID
        );

        matcher.addURI(
                authority,
                "registeredFeedsTable",
                REGISTERED_ALL
        );

        matcher.addURI(
                authority,
                "registeredFeedsTable/*",
                REGISTERED_ITEM
        );

        // This path segment is upper case, and UriMatcher compares segments by exact text, so
        // callers must spell BOOKMARKS_TABLE the same way.
        matcher.addURI(
                authority,
                "BOOKMARKS_TABLE",
                BOOKMARKS
        );

        matcher.addURI(
                authority,
                "BOOKMARKS_TABLE/*",
                BOOKMARK_ITEM
        );

        matcher.addURI(
                authority,
                "logTable",
                LOG_RECORDS
        );

        matcher.addURI(
                authority,
                "logTable/*",
                LOG_RECORD
        );

        // Neither playlist table has an item pattern, so a single row of either can only be
        // reached through a selection on its table URI.
        matcher.addURI(
                authority,
                "playlistsTable",
                PLAYLISTS
        );

        matcher.addURI(
                authority,
                "playlistTable",
                PLAYLIST
        );

        return matcher;
    }

    /**
     * Returns true so the system treats the provider as started, even though no database has been
     * opened at this point.
     */
    @Override
    public boolean onCreate() {
        // Database helpers are created lazily on first use.
        return true;
    }

    /**
     * Builds the helper from the provider's context, so it depends on getContext() being set.
     * Repeated calls return the first instance and do not open the database again.
     */
    public LogHelper getLogHelper() {
        if (mLogHelper == null) {
            mLogHelper = new LogHelper(getContext());
        }
        return mLogHelper;
    }

    /**
     * This single FeedsHelper serves both subscribedFeedsTable and registeredFeedsTable.
     */
    private FeedsHelper getFeedsDatabase() {
        if (mFeedsDatabase == null) {
            mFeedsDatabase = new FeedsHelper(getContext());
        }
        return mFeedsDatabase;
    }

    /**
     * Same create-once pattern as the getters above, for the episodes database.
     */
    private EpisodeHelper getEpisodeDatabase() {
        if (mEpisodeDatabase == null) {
            mEpisodeDatabase = new EpisodeHelper(getContext());
        }
        return mEpisodeDatabase;
    }

    /**
     * Same create-once pattern, for the bookmarks database.
     */
    private BookmarksHelper getBookmarksDatabase() {
        if (mBookmarksHelper == null) {
            mBookmarksHelper = new BookmarksHelper(getContext());
        }
        return mBookmarksHelper;
    }

    /**
     * One helper backs both playlistsTable and playlistTable.
     */
    public PlayListsHelper getPlayListsHelper() {
        if (mPlayListsHelper == null) {
            mPlayListsHelper = new PlayListsHelper(getContext());
        }
        return mPlayListsHelper;
    }

    /**
     * Table codes map to a vnd.android.cursor.dir type and single-row codes to a
     * vnd.android.cursor.item type, each ending in its table name. Any code without a case,
     * including NO_MATCH, throws.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        final int match = sUriMatcher.match(uri);
        final String type;
        switch (match) {
            case FEEDS:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.subscribedFeedsTable";
                break;
            case FEED_ID:
                type = "vnd.android.cursor.item/vnd.com.brisarix.zcast.premium.provider.feeds.subscribedFeedsTable";
                break;
            case EPISODES:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.episodesTable";
                break;
            case EPISODE_ID:
                type = "vnd.android.cursor.item/vnd.com.brisarix.zcast.premium.provider.feeds.episodesTable";
                break;
            case BOOKMARKS:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.BOOKMARKS_TABLE";
                break;
            case BOOKMARK_ITEM:
                type = "vnd.android.cursor.item/vnd.com.brisarix.zcast.premium.provider.feeds.BOOKMARKS_TABLE";
                break;
            case LOG_RECORDS:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.logTable";
                break;
            case LOG_RECORD:
                type = "vnd.android.cursor.item/vnd.com.brisarix.zcast.premium.provider.feeds.logTable";
                break;
            case PLAYLISTS:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.playlistsTable";
                break;
            case PLAYLIST:
                type = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.playlistTable";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return type;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final int match = sUriMatcher.match(uri);
        SQLiteDatabase db;
        String feedId;
        String episodeId;
        String registrationId;

        SQLiteQueryBuilder builder;
        switch (match) {

            case FEEDS:
                return getFeedsDatabase().getReadableDatabase().query(
                        "subscribedFeedsTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case FEED_ID:
                builder = new SQLiteQueryBuilder();
                builder.setTables("subscribedFeedsTable");

                // Takes the id from the URI path. appendWhereEscapeString quotes it, so
                // subscribedFeedsTable/7 gives the clause _id='7', and any quote inside the
                // segment is doubled rather than ending the literal.
                feedId = FeedsContract.Subscriptions.getSubscriptionId(uri);
                builder.appendWhere("_id=");
                builder.appendWhereEscapeString(feedId);

                db = getFeedsDatabase().getReadableDatabase();

                // SQLiteQueryBuilder joins the appended clause with the caller's selection as
                // (_id='7') AND (selection). A caller filter can therefore narrow the result but
                // cannot reach rows outside that id.
                return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            case EPISODES:
                return getEpisodeDatabase().getReadableDatabase().query(
                        "episodesTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case EPISODE_ID:
                builder = new SQLiteQueryBuilder();
                builder.setTables("episodesTable");
                // Same quoting as the feed case. For example, episodesTable/42 gives _id='42' on
                // episodesTable.
                episodeId = FeedsContract.Subscriptions.getEpisodeId(uri);
                builder.appendWhere("_id=");
                builder.appendWhereEscapeString(episodeId);

                db = getEpisodeDatabase().getReadableDatabase();

                return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            case REGISTERED_ALL:
                // Registered feeds live in the same database as subscriptions, so the feeds helper
                // is reused here.
                db = getFeedsDatabase().getReadableDatabase();
                return db.query(
                        "registeredFeedsTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case REGISTERED_ITEM:
                builder = new SQLiteQueryBuilder();
                builder.setTables("registeredFeedsTable");
                registrationId = FeedsContract.Subscriptions.getRegistrationId(uri);
                builder.appendWhere("_id=");
                builder.appendWhereEscapeString(registrationId);
                db = getFeedsDatabase().getReadableDatabase();
                return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            // Only the whole bookmark table can be read. BOOKMARK_ITEM and LOG_RECORD match their
            // URIs but have no case in this switch, so they fall through to the exception below.
            case BOOKMARKS:
                db = getBookmarksDatabase().getReadableDatabase();
                return db.query(
                        "BOOKMARKS_TABLE",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case LOG_RECORDS:
                return getLogHelper().getReadableDatabase().query(
                        "logTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case PLAYLISTS:
                return getPlayListsHelper().getReadableDatabase().query(
                        "playlistsTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

            case PLAYLIST:
                return getPlayListsHelper().getReadableDatabase().query(
                        "playlistTable",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
        }
        // Reached for every match code without a return above, including NO_MATCH.
        throw new IllegalArgumentException("Unknown Uri: " + uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        final int match = sUriMatcher.match(uri);
        Uri result;
        SQLiteDatabase db;
        long id;
        switch (match) {
            case FEEDS:
                db = getFeedsDatabase().getWritableDatabase();
                id = db.insertOrThrow(
                        "subscribedFeedsTable",
                        null,
                        contentValues
                );
                notifySubscriptionsUpdated();
                // The rowid from insertOrThrow becomes the id in the returned URI. For example, a
                // new row 12 yields the subscription URI for row 12.
                result = FeedsContract.Subscriptions.buildSubscriptionUri(id);
                break;
            case EPISODES:
                db = getEpisodeDatabase().getWritableDatabase();
                id = db.insertOrThrow(
                        "episodesTable",
                        null,
                        contentValues
                );
                notifyEpisodesUpdated();
                result = FeedsContract.Subscriptions.buildEpisodeUri(id);
                break;
            case BOOKMARKS:
                db = getBookmarksDatabase().getWritableDatabase();
                id = db.insertOrThrow(
                        "BOOKMARKS_TABLE",
                        null,
                        contentValues
                );
                notifyBookmarksUpdated();
                result = FeedsContract.Subscriptions.buildBookmarkUri(id);
                break;
            case LOG_RECORDS:
                db = getLogHelper().getWritableDatabase();
                id = db.insertOrThrow(
                        "logTable",
                        null,
                        contentValues
                );
                notifyUpdate(FeedsContract.URI_LOG_TABLE);
                result = FeedsContract.Subscriptions.buildLogUri(id);
                break;
            case PLAYLISTS:
                db = getPlayListsHelper().getWritableDatabase();
                id = db.insertOrThrow(
                        "playlistsTable",
                        null,
                        contentValues
                );
                // Playlist URIs are built by PlayListsHelper rather than FeedsContract. Each
                // notification goes to the content URI of the table that was written.
                notifyUpdate(PlayListsHelper.PLAYLISTS_CONTENT_URI);
                result = PlayListsHelper.buildPlaylistsUri(id);
                break;
            case PLAYLIST:
                db = getPlayListsHelper().getWritableDatabase();
                id = db.insertOrThrow(
                        "playlistTable",
                        null,
                        contentValues
                );
                notifyUpdate(PlayListsHelper.PLAYLIST_CONTENT_URI);
                result = PlayListsHelper.buildPlaylistItemUri(id);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final int uriType = sUriMatcher.match(uri);
        SQLiteDatabase database;
        int rowsCreated = 0;
        switch (uriType) {
            case EPISODES:
                database = getEpisodeDatabase().getWritableDatabase();
                database.beginTransaction();
                for (ContentValues value : values) {
                    // SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected.
                    // That row is skipped and the rest still commit, so five values with one
                    // rejected give rowsCreated 4.
                    if (database.insert(
                            "episodesTable",
                            null, value) != -1) {
                        rowsCreated++;
                    }
                }
                // Marking the transaction successful before endTransaction is what commits the
                // batch. Without it, endTransaction would roll back every inserted row.
                database.setTransactionSuccessful();
                database.endTransaction();
                // A single notification covers the whole batch, and it is sent after the commit so
                // observers requery committed rows.
                notifyEpisodesUpdated();
                break;
            case REGISTERED_ALL:
                database = getFeedsDatabase().getWritableDatabase();
                database.beginTransaction();
                for (ContentValues value : values) {
                    if (database.insert(
                            "registeredFeedsTable",
                            null,
                            value) != -1) {
                        rowsCreated++;
                    }
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                break;
        }
        return rowsCreated;

    }

    /**
     * Table URIs update with the caller's selection unchanged, so a null selection updates every
     * row of that table. Item URIs restrict the update to the row whose rowid matches the last
     * path segment (the tables have no _id column; only the projections name rowid so).
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        final int uriType = sUriMatcher.match(uri);

        SQLiteDatabase db;
        int rowsUpdated = 0;
        String feedId;
        String episodeId;
        switch (uriType) {
            case FEED_ID:
                feedId = FeedsContract.Subscriptions.getSubscriptionId(uri);
                // The caller's selection is wrapped in parentheses so an OR inside it stays bound
                // to the id test. For example, id 7 with "a=1 OR b=2" gives "rowid='7' AND (a=1 OR
                // b=2)", not a match on every row where b=2. sqlEscapeString turns 7 into '7', so
                // the path segment is always a quoted literal.
                String queryByIdSelection = "rowid=" + DatabaseUtils.sqlEscapeString(feedId)
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                db = getFeedsDatabase().getWritableDatabase();
                // Returns the number of rows changed. An id with no matching row gives 0 and no
                // exception.
                rowsUpdated = db.update(
                        "subscribedFeedsTable",
                        contentValues,
                        queryByIdSelection,
                        selectionArgs
                );
                // Notifies the table URI even though only one row changed, so observers of the
                // whole table refresh.
                notifySubscriptionsUpdated();
                break;
            case FEEDS:
                db = getFeedsDatabase().getWritableDatabase();
                rowsUpdated = db.update(
                        "subscribedFeedsTable",
                        contentValues,
                        selection,
                        selectionArgs
                );
                notifySubscriptionsUpdated();
                break;
            case EPISODE_ID:
                episodeId = FeedsContract.Subscriptions.getEpisodeId(uri);
                // Same id-plus-selection rule as the feed case. For example, episodesTable/42 with
                // selection "played=?" gives "rowid='42' AND (played=?)". An empty or null
                // selection leaves just "rowid='42'". selectionArgs bind only the caller's
                // placeholders, because the id is written into the text.
                String queryEpisodeSelection = "rowid=" + DatabaseUtils.sqlEscapeString(episodeId)
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                db = getEpisodeDatabase().getWritableDatabase();
                rowsUpdated = db.update(
                        "episodesTable",
                        contentValues,
                        queryEpisodeSelection,
                        selectionArgs
                );
                notifyEpisodesUpdated();
                break;
            case EPISODES:
                // Logged on every table-wide episode update, which may touch many rows when the
                // selection is broad.
                Logger.d("Update query matched: ", "EPISODES");
                db = getEpisodeDatabase().getWritableDatabase();
                rowsUpdated = db.update(
                        "episodesTable",
                        contentValues,
                        selection,
                        selectionArgs
                );
                notifyEpisodesUpdated();
                break;
            case LOG_RECORDS:
                // The log and playlist tables accept updates only on their table URIs. LOG_RECORD
                // has no case here and throws.
                db = getLogHelper().getWritableDatabase();
                rowsUpdated = db.update(
                        "logTable",
                        contentValues,
                        selection,
                        selectionArgs
                );
                notifyUpdate(FeedsContract.URI_LOG_TABLE);
                break;
            case PLAYLISTS:
                db = getPlayListsHelper().getWritableDatabase();
                rowsUpdated = db.update(
                        "playlistsTable",
                        contentValues,
                        selection,
                        selectionArgs
                );
                notifyUpdate(PlayListsHelper.PLAYLISTS_CONTENT_URI);
                break;
            case PLAYLIST:
                db = getPlayListsHelper().getWritableDatabase();
                rowsUpdated = db.update(
                        "playlistTable",
                        contentValues,
                        selection,
                        selectionArgs
                );
                notifyUpdate(PlayListsHelper.PLAYLIST_CONTENT_URI);
                break;
            // Codes without a case throw here: REGISTERED_ALL, REGISTERED_ITEM, BOOKMARKS,
            // BOOKMARK_ITEM and LOG_RECORD.
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return rowsUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final int uriType = sUriMatcher.match(uri);
        SQLiteDatabase db;
        String feedId;

        int rowsDeleted = 0;
        switch (uriType) {
            case FEEDS:
                // TextUtils.isEmpty treats both null and "" as empty, so either value of selection
                // throws before the database is opened.
                if (TextUtils.isEmpty(selection) || TextUtils.isEmpty(Arrays.toString(selectionArgs))) {
                    throw new IllegalArgumentException("Can not update without valid selection criteria.");
                }
                db = getFeedsDatabase().getWritableDatabase();
                rowsDeleted = db.delete(
                        "subscribedFeedsTable",
                        selection,
                        selectionArgs
                );
                notifySubscriptionsUpdated();
                break;
            case FEED_ID:
                feedId = FeedsContract.Subscriptions.getSubscriptionId(uri);
                String queryByIdSelection = "_id=" + feedId
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                // Deleting a single subscription by id is not supported.
                rowsDeleted = -1;
                break;
            case EPISODES:
                if (TextUtils.isEmpty(selection) || TextUtils.isEmpty(Arrays.toString(selectionArgs))) {
                    throw new IllegalArgumentException("Can not delete without valid selection criteria.");
                }
                db = getEpisodeDatabase().getWritableDatabase();
                rowsDeleted = db.delete(
                        "episodesTable",
                        selection,
                        selectionArgs
                );
                Logger.d(TAG, rowsDeleted + " rows deleted");
                notifyEpisodesUpdated();
                break;
            case BOOKMARKS:
                if (TextUtils.isEmpty(selection) || TextUtils.isEmpty(Arrays.toString(selectionArgs))) {
                    throw new IllegalArgumentException("Can not delete without valid selection criteria.");
                }
                db = getBookmarksDatabase().getWritableDatabase();
                rowsDeleted = db.delete(
                        "BOOKMARKS_TABLE",
                        selection,
                        selectionArgs
                );
                notifyBookmarksUpdated();
                break;
            case LOG_RECORDS:
                // There is no selection guard on this table. A null selection empties logTable,
                // and the return value is the number of rows removed.
                db = getLogHelper().getWritableDatabase();
                rowsDeleted = db.delete(
                        "logTable",
                        selection,
                        selectionArgs
                );
                notifyUpdate(FeedsContract.URI_LOG_TABLE);
                break;
            case PLAYLISTS:
                db = getPlayListsHelper().getWritableDatabase();
                rowsDeleted = db.delete(
                        "playlistsTable",
                        selection,
                        selectionArgs
                );
                notifyUpdate(PlayListsHelper.PLAYLISTS_CONTENT_URI);
                break;
            case PLAYLIST:
                db = getPlayListsHelper().getWritableDatabase();
                rowsDeleted = db.delete(
                        "playlistTable",
                        selection,
                        selectionArgs
                );
                notifyUpdate(PlayListsHelper.PLAYLIST_CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return rowsDeleted;
    }

    /**
     * getContext() is checked before its resolver is used. A null observer argument means no
     * observer is skipped, so every one registered on the table URI is told.
     */
    private void notifySubscriptionsUpdated() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(FeedsContract.URI_SUBSCRIPTION_TABLE, null);
        }
    }

    private void notifyEpisodesUpdated() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(FeedsContract.URI_EPISODES_TABLE, null);
        }
    }

    private void notifyBookmarksUpdated() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(FeedsContract.URI_BOOKMARKS_TABLE, null);
        }
    }

    /**
     * General form used for the log and playlist URIs, which have no helper of their own.
     */
    private void notifyUpdate(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
