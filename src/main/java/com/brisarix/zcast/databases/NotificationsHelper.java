/*
 * Owns notifications.db, a single notificationTable in which each row records a comment id, an
 * optional reply id, a new flag and a creation time. The public constants name the table and its
 * columns.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationsHelper extends SQLiteOpenHelper {

    /**
     * id uses AUTOINCREMENT, so SQLite assigns increasing ids and does not reuse them after
     * deletes; replyId stores -1 when an insert leaves it out.
     */
    private static final String CREATE_TABLE_NOTIFICATIONS =
            "CREATE TABLE notificationTable(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " replyId INTEGER DEFAULT -1," +
                    " commentId INTEGER," +
                    " isNew INTEGER," +
                    " createdAt INTEGER" +
                    " )";

    public static final String NOTIFICATIONS_TABLE = "notificationTable";

    public static final String ID = "id";

    public static final String REPLY_ID = "replyId";

    public static final String COMMENT_ID = "commentId";

    public static final String IS_NEW = "isNew";

    public static final String CREATED_AT = "createdAt";

    public static final String DATABASE_NAME = "notifications.db";

    public static final int DATABASE_VERSION = 1;

    public NotificationsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
    }

    /**
     * Version 1 is the only schema, and SQLiteOpenHelper calls this only after DATABASE_VERSION is
     * raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
