/*
 * Stores bookmarks in a single SQLite table in bookmarks.db, each row tying an episode id to a
 * required integer time and an optional title and text. The public constants name the table and
 * its columns for queries elsewhere.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarksHelper extends SQLiteOpenHelper {

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; EPISODE_ID
     * and BOOKMARK_TIME must be supplied on every insert.
     */
    private static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE BOOKMARKS_TABLE(_id INTEGER PRIMARY KEY, EPISODE_ID TEXT NOT NULL, EPISODE_TITLE TEXT, BOOKMARK_TEXT TEXT DEFAULT 'unknown', BOOKMARK_TIME INTEGER NOT NULL  )";

    public static final String BOOKMARKS_TABLE = "BOOKMARKS_TABLE";

    public static final String ID = "_id";

    public static final String EPISODE_ID = "EPISODE_ID";

    public static final String EPISODE_TITLE = "EPISODE_TITLE";

    public static final String TEXT = "BOOKMARK_TEXT";

    public static final String TIME = "BOOKMARK_TIME";

    public static final String DB_NAME = "bookmarks.db";

    public static final int DATABASE_VERSION = 2;

    public BookmarksHelper(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BOOKMARKS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade discards every stored bookmark and rebuilds the empty table through
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE);
        onCreate(db);
    }
}
