package com.brisarix.zcast.provider;

public class SortOrders {

    /**
     * The leading space lets these be appended straight after a column name.
     */
    public static final String DESC = " DESC";
    public static final String ASC = " ASC";

    public static final String KEY = "KEY_SORT_ORDER";

    public static class Feeds {
        /**
         * The trailing space lets a bare direction follow, e.g. DATE_TIME + "DESC" gives
         * "DATETIME(TIME_STAMP, 'unixepoch') DESC".
         */
        public static final String DATE_TIME = "DATETIME(TIME_STAMP, 'unixepoch') ";
    }

    public static class Episodes {

        public static final String LATEST_FIRST = "TIME_STAMP" + DESC;

        public static final String OLDEST_FIRST = "TIME_STAMP" + ASC;

    }

    public static class Bookmarks {

        public static final String LATEST_FIRST = "_id" + DESC;

    }

}
