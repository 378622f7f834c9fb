/*
 * String keys naming episode list filters; FILTER_NOT_LISTENED holds the same text as
 * Selections.Episodes.FILTER_NOT_LISTENED_OF_FEED.
 */
package com.brisarix.zcast.provider;

public class Filters {

    public static class Episodes {

        public static final String FILTER_ALL = "FILTER_ALL";
        public static final String FILTER_NOT_LISTENED = "FILTER_NOT_LISTENED_OF_FEED";
        public static final String FILTER_DOWNLOADED = "FILTER_DOWNLOADED";

    }

}
