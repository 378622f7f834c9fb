/*
 * Column lists for provider queries; "rowid _id, *" returns SQLite's rowid renamed _id, the column
 * name Android cursor adapters look for, followed by every table column.
 */
package com.brisarix.zcast.provider;

public class Projections {

    public static String[] ALL = {"rowid _id, *"};

    public static class Feeds {

        public static String[] ALL = { "rowid _id, *" };

    }

    public static class Episodes {

        public static String[] ALL = { "rowid _id, *" };

    }

    public static class Comments {

        public static String[] ALL = { "rowid _id, *" };

    }

    public static class Replies {

        public static String[] ALL = { "rowid _id, *" };

    }

    public static class Bookmarks {

        /**
         * No _id alias here, only the stored columns.
         */
        public static String[] ALL = { "*" };

    }

}
