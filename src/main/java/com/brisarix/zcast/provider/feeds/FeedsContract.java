package com.brisarix.zcast.provider.feeds;

import android.net.Uri;

public class FeedsContract {

    /**
     * Every URI and MIME type below is built from this authority.
     */
    public static final String CONTENT_AUTHORITY = "com.brisarix.zcast.premium.provider.feeds";
    public static final String PATH_SUBSCRIPTIONS = "subscribedFeedsTable";
    public static final String PATH_REGISTERED_FEEDS = "registeredFeedsTable";
    public static final String PATH_EPISODES = "episodesTable";
    /**
     * Unlike the other paths, this one is in upper case and is used as written in its URIs and
     * MIME types.
     */
    public static final String PATH_BOOKMARKS = "BOOKMARKS_TABLE";
    public static final String PATH_LOG_RECORDS = "logTable";
    public static final String PATH_NOTIFICATIONS = "notificationTable";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final Uri URI_SUBSCRIPTION_TABLE = Uri.parse(BASE_CONTENT_URI.toString()
            + "/" + PATH_SUBSCRIPTIONS);
    public static final Uri URI_EPISODES_TABLE = Uri.parse(BASE_CONTENT_URI.toString() + "/" +
            PATH_EPISODES);
    public static final Uri URI_REGISTERED_FEEDS_TABLE = Uri.parse(BASE_CONTENT_URI.toString() + "/" +
            PATH_REGISTERED_FEEDS);
    public static final Uri URI_BOOKMARKS_TABLE = Uri.parse(BASE_CONTENT_URI.toString() + "/" +
            PATH_BOOKMARKS);
    public static final Uri URI_LOG_TABLE = Uri.parse(BASE_CONTENT_URI.toString() + "/" +
            PATH_LOG_RECORDS);
    public static final Uri URI_NOTIFICATIONS_TABLE = Uri.parse(BASE_CONTENT_URI.toString() + "/" +
            PATH_NOTIFICATIONS);

    /**
     * Despite the name, holds URIs, MIME types and builders for every table path except
     * notifications.
     */
    public static class Subscriptions {

        /* URIs */
        public static final Uri FEEDS_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_SUBSCRIPTIONS)
                .build();

        public static final Uri REGISTRATIONS_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_REGISTERED_FEEDS)
                .build();

        public static final Uri EPISODES_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_EPISODES)
                .build();

        public static final Uri BOOKMARKS_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_BOOKMARKS)
                .build();

        public static final Uri LOG_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(PATH_LOG_RECORDS)
                .build();

        /* Content Types */

        // This type will return multiple items of Feed entry
        public static final String CONTENT_ALL_FEEDS = "vnd.android.cursor.dir/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_SUBSCRIPTIONS;

        /**
         * Directory types follow Android's vnd.android.cursor.dir/vnd.<authority>.<path> form for
         * multi-row results; for example this one is
         * "vnd.android.cursor.dir/vnd.com.brisarix.zcast.premium.provider.feeds.registeredFeedsTable".
         */
        public static final String CONTENT_ALL_REGISTERED = "vnd.android.cursor.dir/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_REGISTERED_FEEDS;

        // This type will return multiple items of Episode entry
        public static final String CONTENT_ALL_EPISODES = "vnd.android.cursor.dir/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_EPISODES;

        public static final String CONTENT_ALL_BOOKMARKS = "vnd.android.cursor.dir/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_BOOKMARKS;

        public static final String CONTENT_LOG_RECORDS = "vnd.android.cursor.dir/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_LOG_RECORDS;

        // This type will return a single item of Feed URI
        public static final String CONTENT_FEED_ITEM = "vnd.android.cursor.item/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_SUBSCRIPTIONS;

        /**
         * The item types use the vnd.android.cursor.item/ prefix, Android's convention for a
         * single-row result, with the same suffix as the matching directory type.
         */
        public static final String CONTENT_REGISTERED_ITEM = "vnd.android.cursor.item/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_REGISTERED_FEEDS;

        // This type will return a single item of Episode Entry
        public static final String CONTENT_EPISODE_ITEM = "vnd.android.cursor.item/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_EPISODES;

        public static final String CONTENT_BOOKMARK_ITEM = "vnd.android.cursor.item/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_BOOKMARKS;

        public static final String CONTENT_LOG_RECORD = "vnd.android.cursor.item/" + "vnd."
                + CONTENT_AUTHORITY + "." + PATH_LOG_RECORDS;

        /* Builders */

        public static Uri buildSubscriptionUri(long feedId) {
            return FEEDS_URI.buildUpon().appendEncodedPath(String.valueOf(feedId)).build();
        }

        public static Uri buildLogUri(long logId) {
            return LOG_URI.buildUpon().appendEncodedPath(String.valueOf(logId)).build();
        }

        public static String getSubscriptionId(Uri uri) {
            // Segment 0 is the table path and segment 1 the id appended by a builder; a URI with
            // no id segment throws IndexOutOfBoundsException, and the table is not checked, so any
            // builder's URI gives its id here.
            return uri.getPathSegments().get(1);
        }

        public static Uri buildRegistrationUri(long id) {
            return REGISTRATIONS_URI.buildUpon().appendEncodedPath(String.valueOf(id)).build();
        }

        public static String getRegistrationId(Uri uri) {
            // Same segment-1 lookup as getSubscriptionId, with the same failure on a URI without
            // an id.
            return uri.getPathSegments().get(1);
        }

        public static Uri buildEpisodeUri(long episodeId) {
            return EPISODES_URI.buildUpon().appendEncodedPath(String.valueOf(episodeId)).build();
        }

        public static String getEpisodeId(Uri uri) {
            // Same segment-1 lookup as getSubscriptionId, with the same failure on a URI without
            // an id.
            return uri.getPathSegments().get(1);
        }

        public static Uri buildBookmarkUri(long bookmarkId) {
            return BOOKMARKS_URI.buildUpon().appendEncodedPath(String.valueOf(bookmarkId)).build();
        }

        public static String getBookmarkId(Uri uri) {
            // Same segment-1 lookup as getSubscriptionId, with the same failure on a URI without
            // an id.
            return uri.getPathSegments().get(1);
        }

    }

}
