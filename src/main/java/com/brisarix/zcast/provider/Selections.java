/*
 * WHERE clauses with ? placeholders and the argument arrays that fill them, for content provider
 * queries. getSelection and getSelectionArgs take the same filter key and are meant to be called
 * as a pair, since the provider binds arguments to placeholders by position and count. Status
 * arguments are Download and Episode constants turned into strings with String.valueOf.
 */
package com.brisarix.zcast.provider;

import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;

public class Selections {

    /**
     * Wraps one value for a clause with a single placeholder, such as WHERE_ID or WHERE_FEED_ID.
     */
    public static String[] buildSelectionArgs(String key) {
        return new String[]{key};
    }

    public static class Feeds {

        public static final String WHERE_ID = "ID=?";

    }

    public static class Episodes {

        public static final String WHERE_ID = "ID=?";

        public static final String WHERE_FEED_ID = "FEED_ID=?";

        /**
         * Four placeholders, filled in order by the four values from allButActive.
         */
        public static final String WHERE_DOWNLOAD_STATUS = "DOWNLOAD_STATUS=? OR DOWNLOAD_STATUS=? OR " +
                "DOWNLOAD_STATUS=? OR DOWNLOAD_STATUS=?";

        public static final String ALL_NOT_LISTENED = "LISTENED=?";

        public static final String ALL_NOT_LISTENED_OF_FEED = "FEED_ID=? AND LISTENED=?";

        public static final String ALL_DOWNLOADED = "FEED_ID=? AND DOWNLOAD_STATUS=?";

        public static final String FILTER_ALL = "FILTER_ALL";

        public static final String FILTER_NOT_LISTENED = "FILTER_NOT_LISTENED";

        public static final String FILTER_NOT_LISTENED_OF_FEED = "FILTER_NOT_LISTENED_OF_FEED";

        public static final String FILTER_DOWNLOADED = "FILTER_DOWNLOADED";

        /**
         * Two values for ALL_DOWNLOADED: the feed id, then the completed download status.
         */
        public static String[] allDownloaded(String feedId) {
            return new String[]{
                    feedId,
                    String.valueOf(Download.COMPLETE)
            };
        }

        /**
         * A null feedId gives one value for ALL_NOT_LISTENED; any other gives the feed id and the
         * not-listened status for ALL_NOT_LISTENED_OF_FEED.
         */
        public static String[] allNotListened(String feedId) {
            if (feedId == null) {
                return new String[]{String.valueOf(Episode.STATUS_NOT_LISTENED)};
            } else {
                return new String[]{
                    feedId,
                    String.valueOf(Episode.STATUS_NOT_LISTENED)
                };
            }
        }

        public static String[] allButActive() {
            return new String[]{
                    String.valueOf(Download.PAUSED),
                    String.valueOf(Download.COMPLETE),
                    String.valueOf(Download.QUEUED),
                    String.valueOf(Download.ERROR)
            };
        }

        /**
         * Maps a filter key to its clause; unknown keys fall back to the per-feed clause, and a
         * null key throws NullPointerException from the string switch.
         */
        public static String getSelection(String selectionFilter) {
            String selectionString;
            switch (selectionFilter) {
                case FILTER_ALL:
                    selectionString = WHERE_FEED_ID;
                    break;
                case FILTER_DOWNLOADED:
                    selectionString = ALL_DOWNLOADED;
                    break;
                case FILTER_NOT_LISTENED_OF_FEED:
                    selectionString = ALL_NOT_LISTENED_OF_FEED;
                    break;
                case FILTER_NOT_LISTENED:
                    selectionString = ALL_NOT_LISTENED;
                    break;
                default:
                    selectionString = WHERE_FEED_ID;
                    break;
            }
            return selectionString;
        }

        /**
         * Mirrors getSelection case by case. For example, FILTER_DOWNLOADED with feed id "7"
         * yields {"7", String.valueOf(Download.COMPLETE)} for "FEED_ID=? AND DOWNLOAD_STATUS=?".
         */
        public static String[] getSelectionArgs(String selectionFilter, String feedId) {
            String selectionArgs[];
            switch (selectionFilter) {
                case FILTER_ALL:
                    selectionArgs = Selections.buildSelectionArgs(feedId);
                    break;
                case FILTER_DOWNLOADED:
                    selectionArgs = allDownloaded(feedId);
                    break;
                case FILTER_NOT_LISTENED_OF_FEED:
                    selectionArgs = allNotListened(feedId);
                    break;
                case FILTER_NOT_LISTENED:
                    selectionArgs = allNotListened(feedId);
                    break;
                default:
                    selectionArgs = Selections.buildSelectionArgs(feedId);
                    break;
            }
            return selectionArgs;
        }

    }

    public static class Bookmarks {

        /**
         * Matches on the _id column, not ID as the feed and episode clauses do.
         */
        public static final String WHERE_ID = "_id=?";

    }

}
