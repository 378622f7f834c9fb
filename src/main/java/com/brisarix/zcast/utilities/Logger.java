/*
 * Passes debug messages to Log.d, skipping any with a null tag or message, and only while
 * FORCE_LOG is true.
 */
package com.brisarix.zcast.utilities;

import android.util.Log;

public class Logger {
    /**
     * Master switch for the output; while it is true, any call with a non-null tag and message is
     * logged.
     */
    private static boolean FORCE_LOG = true;
    public static void d(String tag, String message) {
        if (tag != null && message != null) {
            if (FORCE_LOG) {
                Log.d(tag, message);
            }
        }
    }
}
