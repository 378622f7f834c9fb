/*
 * Owns playlists.db, which has two tables. playlistsTable lists play queues, each with a title, a
 * selected flag and a current episode. playlistTable holds the entries, and each entry links an
 * episode and its feed to a queue through playListId. The class also builds content URIs and
 * cursor MIME type strings for both tables, rooted at FeedsContract.BASE_CONTENT_URI, so whole
 * tables or single rows can be addressed by id.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.brisarix.zcast.provider.feeds.FeedsContract;

public class PlayListsHelper extends SQLiteOpenHelper {

    private static final String CREATE_TABLE_PLAYLISTS =
            "CREATE TABLE playlistsTable(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " isSelected INTEGER DEFAULT 0," +
                    " currentEpisode TEXT," +
                    " title TEXT" +
                    " )";

    /**
     * playListId defaults to 1, the value of DEFAULT_PLAY_QUEUE_ID, so an entry inserted without a
     * queue joins that queue; playOrder is REAL, so an order of 1.5 sorts between 1 and 2.
     */
    private static final String CREATE_TABLE_PLAYLIST =
            "CREATE TABLE playlistTable(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " episodeId TEXT NOT NULL," +
                    " feedId TEXT NOT NULL," +
                    " playListId INTEGER DEFAULT 1," +
                    " playOrder REAL" +
                    " )";

    public static final String TABLE_PLAYLISTS = "playlistsTable";

    public static final String TABLE_PLAYLIST = "playlistTable";

    public static final String ID = "id";

    public static final String CURRENT_EPISODE = "currentEpisode";

    public static final String EPISODE_ID = "episodeId";

    public static final String PLAYLIST_ID = "playListId";

    public static final String TITLE = "title";

    public static final String IS_SELECTED = "isSelected";

    public static final String FEED_ID = "feedId";

    public static final String PLAY_ORDER = "playOrder";

    public static final String DATABASE_NAME = "playlists.db";

    public static final Uri PLAYLISTS_CONTENT_URI = FeedsContract.BASE_CONTENT_URI.buildUpon()
            .appendEncodedPath(TABLE_PLAYLISTS).build();

    public static final Uri PLAYLIST_CONTENT_URI = FeedsContract.BASE_CONTENT_URI.buildUpon()
            .appendEncodedPath(TABLE_PLAYLIST).build();

    /**
     * Uses the standard vnd.android.cursor.dir prefix, which marks a result that holds many rows.
     */
    public static final String CONTENT_ALL_PLAYLISTS = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.playlistsTable";

    public static final String CONTENT_ALL_PLAYLIST_ITEMS = "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.playlistTable";

    // Exposes rowid as _id for cursor adapters, plus all columns
    public static String[] PROJECTION_ALL = {"rowid _id, *"};

    public static final int DATABASE_VERSION = 1;

    /**
     * AUTOINCREMENT ids in SQLite start at 1, so 0 never matches a generated playlistsTable id.
     */
    public static final int INVALID_PLAY_QUEUE_ID = 0;

    public static final int DEFAULT_PLAY_QUEUE_ID = 1;

    public PlayListsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PLAYLISTS);
        db.execSQL(CREATE_TABLE_PLAYLIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Appends the id as one more path segment; for example, id 7 gives the playlists URI followed
     * by /7.
     */
    public static Uri buildPlaylistsUri(long id) {
        return PLAYLISTS_CONTENT_URI
                .buildUpon()
                .appendEncodedPath(String.valueOf(id)).build();
    }

    public static Uri buildPlaylistItemUri(long id) {
        return PLAYLIST_CONTENT_URI
                .buildUpon()
                .appendEncodedPath(String.valueOf(id)).build();
    }
}
