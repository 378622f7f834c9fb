/*
 * Owns episodes.db, which holds one table of episode rows keyed by a text ID and tagged with a
 * FEED_ID, plus download, playback and display columns. A fresh install runs onCreate with the
 * full current schema. An existing database runs onUpgrade instead, which adds the FILE_PATH and
 * DURATION_MILLIS columns with ALTER statements so stored rows survive. The public constants give
 * the column names other code uses to query the table.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EpisodeHelper extends SQLiteOpenHelper {

    /**
     * Existing rows receive '-----' for FILE_PATH when this runs, the same default a freshly
     * created table gives.
     */
    private static final String ALTER_TABLE_EPISODES_FILE_PATH =
            "ALTER TABLE episodesTable ADD COLUMN FILE_PATH TEXT DEFAULT '-----'";

    /**
     * Holds the current schema, FILE_PATH and DURATION_MILLIS included, so a new database is
     * created with them and onUpgrade never runs for it; ID, FEED_ID and DOWNLOAD_URL must be
     * given on every insert.
     */
    private static final String CREATE_TABLE_EPISODES =
            "CREATE TABLE episodesTable(ID TEXT PRIMARY KEY NOT NULL," +
                    " FEED_ID TEXT NOT NULL," +
                    " TITLE TEXT DEFAULT 'unknown'," +
                    " DOWNLOAD_URL TEXT NOT NULL," +
                    " AUTHOR TEXT DEFAULT 'unknown'," +
                    " DESCRIPTION TEXT DEFAULT 'unknown'," +
                    " DURATION TEXT DEFAULT 'unknown'," +
                    " CATEGORY INTEGER DEFAULT 0," +
                    " TYPE TEXT," +
                    " PUBLISH_DATE TEXT," +
                    " TIME_STAMP INTEGER," +
                    " IMAGE_URL TEXT," +
                    " DOWNLOAD_STATUS INTEGER DEFAULT 0," +
                    " NOTIFICATIONS_ENABLED INTEGER DEFAULT 0," +
                    " DOWNLOAD_PERCENTAGE INTEGER DEFAULT 0," +
                    " DOWNLOADED INTEGER DEFAULT 0," +
                    " PAUSED_POSITION INTEGER DEFAULT 0," +
                    " LISTENED INTEGER DEFAULT 0," +
                    " PLAYBACK_SPEED REAL DEFAULT 1," +
                    " SHOW_NOTES TEXT," +
                    " FILE_PATH TEXT DEFAULT '-----'," +
                    " DURATION_MILLIS INTEGER," +
                    "DOWNLOADED_DATA TEXT DEFAULT 'unknown' " +
                    " )";

    public static final String EPISODES_TABLE = "episodesTable";

    public static final String ID = "ID";

    public static final String FEED_ID = "FEED_ID";

    public static final String TITLE = "TITLE";

    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";

    public static final String AUTHOR = "AUTHOR";

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String DURATION = "DURATION";

    /**
     * NUM_OF_COMMENTS holds the name of the CATEGORY column, an integer that defaults to 0.
     */
    public static final String NUM_OF_COMMENTS = "CATEGORY";

    public static final String TYPE = "TYPE";

    public static final String PUBLISH_DATE = "PUBLISH_DATE";

    public static final String TIME_STAMP = "TIME_STAMP";

    public static final String IMAGE_URL = "IMAGE_URL";

    public static final String DOWNLOAD_STATUS = "DOWNLOAD_STATUS";

    public static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";

    public static final String DOWNLOAD_PERCENTAGE = "DOWNLOAD_PERCENTAGE";

    public static final String DOWNLOADED = "DOWNLOADED";

    public static final String PAUSED_POSITION = "PAUSED_POSITION";

    public static final String LISTENED = "LISTENED";

    /**
     * PLAYBACK_SPEED is REAL with a default of 1, so a row inserted without it stores 1.0.
     */
    public static final String PLAYBACK_SPEED = "PLAYBACK_SPEED";

    public static final String SHOW_NOTES = "SHOW_NOTES";

    public static final String FILE_PATH = "FILE_PATH";

    public static final String DURATION_MILLIS = "DURATION_MILLIS";

    public static final String DOWNLOADED_DATA = "DOWNLOADED_DATA";

    private static final String DATABASE_NAME = "episodes.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the database. A lower stored
     * version makes it call onUpgrade with both numbers, for example oldV 2 and newV 4.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String TAG = EpisodeHelper.class.getSimpleName();

    public EpisodeHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EPISODES);
        // Logs at error level each time the table is created.
        Log.e(TAG, "Creating Episodes Database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Apply each schema step between the old and the new version
        if (oldV < 3 && newV >= 3) {
            // Every version before 3 lacks FILE_PATH; a version 3 database already has it and
            // skips this.
            db.execSQL(ALTER_TABLE_EPISODES_FILE_PATH);
        }
        // Every version before 4 lacks DURATION_MILLIS, so each gets it; versions 1 and 2 run both
        // steps in order.
        if (oldV < 4 && newV >= 4) {
            // The new column has no default, so rows already stored hold NULL in DURATION_MILLIS
            // after this step.
            db.execSQL("ALTER TABLE episodesTable ADD COLUMN DURATION_MILLIS INTEGER ");
        }
        Log.e(TAG, "Altering episodes database");
    }
}
