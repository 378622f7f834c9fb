/*
 * Owns feeds.db, which has two feed tables. registeredFeedsTable is a small id, name and XML URL
 * list; subscribedFeedsTable keeps per-feed metadata, episode counts and per-feed settings. The
 * static get method lazily builds one shared instance on the application context and returns it on
 * every later call. onCreate builds both tables at the current schema. onUpgrade adds IS_FAVORITE
 * and SELECTED_QUEUE to subscribed feeds for databases below version 4 and 5 respectively, and
 * leaves registered feeds unchanged.
 */
package com.brisarix.zcast.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FeedsHelper extends SQLiteOpenHelper {

    private static final String CREATE_TABLE_REGISTERED_FEEDS =
                    "CREATE TABLE registeredFeedsTable(" +
                    "ID TEXT PRIMARY KEY," +
                    " NAME TEXT," +
                    " XML_URL TEXT " +
                    ")";

    /**
     * NO_OF_EPISODES_TO_KEEP defaults to 4 and SELECTED_QUEUE to 1 when an insert leaves them out;
     * ID is required and unique.
     */
    private static final String CREATE_TABLE_SUBSCRIBED_FEEDS =
                    "CREATE TABLE subscribedFeedsTable(" +
                    "ID TEXT PRIMARY KEY NOT NULL," +
                    " NAME TEXT," +
                    " XML_URL TEXT," +
                    " IMAGE_URL TEXT," +
                    " AUTHOR TEXT," +
                    " DESCRIPTION TEXT," +
                    " TOTAL_EPISODES INTEGER," +
                    " NEW_EPISODES INTEGER DEFAULT 0," +
                    " CATEGORY TEXT," +
                    " LAST_UPDATE TEXT," +
                    " REGISTERED INTEGER DEFAULT 0," +
                    " NOTIFICATIONS_ENABLED INTEGER DEFAULT 0," +
                    " NO_OF_EPISODES_TO_KEEP INTEGER DEFAULT 4," +
                    " TIME_STAMP INTEGER," +
                    " SELECTED_QUEUE INTEGER DEFAULT 1," +
                    " IS_FAVORITE INTEGER DEFAULT 0 " +
                    ")";

    private static final String DATABASE_NAME = "feeds.db";

    /**
     * Raising this to 6 makes SQLiteOpenHelper call onUpgrade with newV 6, so any new column needs
     * its own guarded step there.
     */
    private static final int DATABASE_VERSION = 5;

    public static final String SUBSCRIBED_FEED_TABLE = "subscribedFeedsTable";

    public static final String REGISTERED_FEED_TABLE = "registeredFeedsTable";

    public static final String AUTHOR = "AUTHOR";

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String IMAGE_URL = "IMAGE_URL";

    public static final String SELECTED_QUEUE = "SELECTED_QUEUE";

    public static final String NO_OF_EPISODES_TO_KEEP = "NO_OF_EPISODES_TO_KEEP";

    public static final String ID = "ID";

    public static final String NAME = "NAME";

    public static final String XML_URL = "XML_URL";

    public static final String REGISTERED = "REGISTERED";

    public static final String TOTAL_EPISODES = "TOTAL_EPISODES";

    public static final String NEW_EPISODES = "NEW_EPISODES";

    public static final String CATEGORY = "CATEGORY";

    public static final String LAST_UPDATE = "LAST_UPDATE";

    public static final String NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";

    public static final String TIME_STAMP = "TIME_STAMP";

    public static final String IS_FAVORITE = "IS_FAVORITE";

    private static final String ALTER_TABLE_SUBSCRIBED_FEEDS =
            "ALTER TABLE subscribedFeedsTable ADD COLUMN IS_FAVORITE INTEGER DEFAULT 0";

    /**
     * Shared instance returned by get; it stays null until the first call.
     */
    private static FeedsHelper sFeedsHelper;

    public static final String TAG = FeedsHelper.class.getName();

    public FeedsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Building from getApplicationContext keeps the cached helper from holding the caller's own
     * Context, which may be short-lived.
     */
    public static FeedsHelper get(Context context) {
        if (sFeedsHelper == null) {
            sFeedsHelper = new FeedsHelper(context.getApplicationContext());
        }
        return sFeedsHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_REGISTERED_FEEDS);
        db.execSQL(CREATE_TABLE_SUBSCRIBED_FEEDS);
        Log.e(TAG, "Creating Feeds database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Both steps are tested in order, so oldV 3 to newV 5 adds IS_FAVORITE and then
        // SELECTED_QUEUE, while oldV 4 adds only SELECTED_QUEUE.
        Log.e(TAG, "Altering Feeds database");
        if (oldV < 4 && newV >= 4) {
            db.execSQL(ALTER_TABLE_SUBSCRIBED_FEEDS);
        }
        if (oldV < 5 && newV >= 5) {
            // Rows already stored take the default 1 for SELECTED_QUEUE, the same value a freshly
            // created table gives new rows.
            db.execSQL("ALTER TABLE subscribedFeedsTable ADD COLUMN SELECTED_QUEUE INTEGER DEFAULT 1");
        }
    }
}
