/*
 * Owns log.db, a single logTable with one row per episode id that holds the episode's title, an
 * integer status, a new flag and a creation time. The public constants name that table and its
 * columns.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogHelper extends SQLiteOpenHelper {

    /**
     * episodeId is the primary key, so a second insert for the same episode conflicts unless the
     * caller replaces or updates the row.
     */
    private static final String CREATE_TABLE_LOG =
            "CREATE TABLE logTable(" +
                    "episodeId TEXT PRIMARY KEY," +
                    " episodeTitle TEXT," +
                    " status INTEGER," +
                    " isNew INTEGER," +
                    " createdAt INTEGER " +
                    ")";

    public static final String LOG_TABLE = "logTable";

    public static final String EPISODE_ID = "episodeId";

    public static final String EPISODE_TITLE = "episodeTitle";

    public static final String STATUS = "status";

    public static final String IS_NEW = "isNew";

    public static final String CREATED_AT = "createdAt";

    public static final String DATABASE_NAME = "log.db";

    public static final int DATABASE_VERSION = 1;

    public LogHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_LOG);
    }

    /**
     * While DATABASE_VERSION stays 1, SQLiteOpenHelper never calls this; raising the version
     * changes no schema unless steps are added here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
