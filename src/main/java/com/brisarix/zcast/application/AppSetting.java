/*
 * Reads and writes the app's user settings and saved state in the default SharedPreferences, one
 * static getter and setter pair per value, with a fallback when a key was never written. Most
 * getters hand back the stored value as is. A few convert it: seek and hide-delay seconds become
 * milliseconds, stored strings are parsed to ints, epoch millis become display text, and an int
 * becomes a repeat mode. Colour getters combine the theme id saved under KEY_THEME with per-theme
 * colour keys and resource colours, so the selected theme decides which stored keys matter.
 * Setters use apply(), so a value can be read back at once while the disk write finishes later.
 */
package com.brisarix.zcast.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Logger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no instance state; each call fetches the default preferences again, so every caller sees
 * the same values. Changing any key string here, whether a constant or an inline literal, means
 * values saved under the old string are no longer found.
 */
public class AppSetting {

    /**
     * Log tag taken from the class's simple name.
     */
    public static final String TAG = AppSetting.class.getSimpleName();

    /**
     * Holds an int index. getLastPlaying reads it and falls back to -1 when it is absent.
     */
    private static final String KEY_PREF_LAST_PLAYING = "KEY_PREF_LAST_PLAYING";
    /**
     * Has the same string as the literal used in saveLastPlayingMediaInfo, so an episode id saved
     * by either method is read back by getLastPlayingEpisodeId.
     */
    private static final String KEY_PREF_LAST_PLAYING_EPISODE_ID = "prefLastPlayingEpisodeID";

    private static final String KEY_PREF_LAST_FRAGMENT = "KEY_PREF_LAST_FRAGMENT";
    /**
     * Matches the literal key written by saveLastPlayingMediaInfo, which is how
     * getLastPlayingFeedID finds the feed id saved there.
     */
    private static final String KEY_PREF_LAST_PLAYING_FEED_ID = "prefLastPlayingFeedID";

    private static final String KEY_PREF_USER_ID = "prefCurrentUserId";
    private static final String KEY_PREF_USER_NAME = "prefCurrentUserName";
    private static final String KEY_PREF_USER_IMAGE_URL = "prefCurrentUserImageUrl";
    private static final String KEY_PREF_USER_COVER_URL = "KEY_PREF_USER_COVER_URL";

    /**
     * Read with a fallback of true, so the app counts as on its first run until setFirstRun stores
     * false.
     */
    private static final String KEY_FIRST_RUN = "KEY_FIRST_RUN";
    /**
     * Stored separately from the user keys, so resetUserInformation leaves it in place.
     */
    private static final String KEY_ACCOUNT_NAME = "authAccount";
    private static final String KEY_SORT_BY = "KEY_PREF_SORT_BY";
    private static final String KEY_ORDER = "KEY_PREF_ORDER";

    /**
     * Completion flag for a one-time step. It reads false until setDBConversionComplete stores
     * true.
     */
    private static final String JSON_TO_DB_CONVERSION = "JSON_TO_DB_CONVERSION";
    private static final String KEY_DISCOVER_GUIDE = "KEY_DISCOVER_GUIDE";

    /**
     * Holds a path string. When it is absent, getFileDirPath computes a fallback and does not
     * store it.
     */
    private static final String KEY_FILE_DIR = "KEY_FILE_DIR";
    /**
     * Stores epoch milliseconds. getLastUpdateTimeMillis and getLastUpdateTime read it with a
     * fallback of 0, and 0 is taken to mean no update has been recorded.
     */
    public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
    public static final String NEXT_UPDATE_TIME = "NEXT_UPDATE_TIME";
    private static final String KEY_FONT_SETTINGS = "KEY_FONT_SETTINGS";

    private static final String KEY_REPEAT_MODE = "KEY_REPEAT_MODE";
    private static final String KEY_UPDATE_ALARM = "KEY_UPDATE_ALARM";

    private static final String KEY_EPISODE_CACHE_COUNT = "KEY_EPISODE_CACHE_COUNT";

    /**
     * One accent key per theme. KEY_ACCENT_COLOR also serves the LIGHT theme, so the
     * single-argument saveAccentColor and the LIGHT case of the theme-based overload write the
     * same value.
     */
    private static final String KEY_ACCENT_COLOR = "KEY_ACCENT_COLOR";
    private static final String KEY_ACCENT_COLOR_DARK = "KEY_ACCENT_COLOR_DARK";
    private static final String KEY_ACCENT_COLOR_BLACK = "KEY_ACCENT_COLOR_BLACK";
    private static final String KEY_ACCENT_COLOR_CUSTOM = "KEY_ACCENT_COLOR_CUSTOM";

    /**
     * Both keys are read only in the CUSTOM theme branch of the background-colour getters. Every
     * other theme uses fixed resource colours.
     */
    private static final String KEY_PRIMARY_BG_COLOR = "KEY_PRIMARY_BG_COLOR";
    private static final String KEY_SECONDARY_BG_COLOR = "KEY_SECONDARY_BG_COLOR";
    private static final String KEY_THEME = "KEY_THEME";

    private static final String KEY_NOTIFICATION_STYLE = "KEY_NOTIFICATION_STYLE";
    private static final String KEY_DOWNLOAD_SECTION_ORDER = "KEY_DOWNLOAD_SECTION_ORDER";
    private static final String KEY_SCHEDULE_CARD = "KEY_SCHEDULE_CARD";

    private static final String KEY_QUEUE_CHOICE = "KEY_QUEUE_CHOICE";
    private static final String KEY_ADAPTIVE_PLAYER_BG = "KEY_ADAPTIVE_PLAYER_BG";

    /**
     * Default count shared by getGlobalEpisodeNumberLimit and getEpisodeCacheCount. These two read
     * different keys, so changing one stored value does not change the other.
     */
    public class EpisodeLimit {
        public static final int DEFAULT_EPISODE_LIMIT = 4;
    }


    /**
     * Returns the app-wide default preferences file. Every other method in the class reads or
     * writes through it.
     */
    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The value is stored in seconds and returned in milliseconds: the default 15 gives 15 × 1000
     * = 15000. A stored value above about 2,147,483 seconds would overflow the int multiplication.
     */
    public static int getForwardSeekPreference(final Context context) {
        return (getDefaultPrefs(context).getInt("forwardSeekSeconds", 15)) * 1000;
    }

    /**
     * Stores the value unscaled, so callers must pass seconds. The getter multiplies by 1000 on
     * every read.
     */
    public static void saveForwardSeekPreference(final Context context, int time) {
        getDefaultPrefs(context).edit().putInt("forwardSeekSeconds", time).apply();
    }

    /**
     * Same seconds-to-milliseconds rule as the forward seek, under its own key. A stored 30
     * returns 30000.
     */
    public static int getBackwardSeekPreference(final Context context) {
        return (getDefaultPrefs(context).getInt("rewindSeekSeconds", 15)) * 1000;
    }

    public static void saveBackwardSeekPreference(final Context context, int time) {
        getDefaultPrefs(context).edit().putInt("rewindSeekSeconds", time).apply();
    }

    /**
     * Writes the feed id and the episode id through two separate editors and two apply() calls.
     * Each value is visible in memory as soon as its own apply() returns.
     */
    public static void saveLastPlayingMediaInfo(final Context context, String feedID, String episodeID) {
        getDefaultPrefs(context).edit().putString("prefLastPlayingFeedID", feedID).apply();
        getDefaultPrefs(context).edit().putString("prefLastPlayingEpisodeID", episodeID).apply();
    }

    public static String getLastPlayingFeedID(final Context context) {
        return getDefaultPrefs(context).getString(KEY_PREF_LAST_PLAYING_FEED_ID, "");
    }

    /**
     * Stores a plain int with no range check, so any value, including a negative one, is read back
     * unchanged.
     */
    public static void saveLastPlaying(final Context context, int index) {
        Log.e(TAG, "saveLastPlaying: " + index);
        getDefaultPrefs(context).edit().putInt(KEY_PREF_LAST_PLAYING, index).apply();
    }

    public static void saveLastPlayingEpisodeId(final Context context, String episodeId) {
        Log.e(TAG, "saveLastPlaying: " + episodeId);
        getDefaultPrefs(context).edit().putString(KEY_PREF_LAST_PLAYING_EPISODE_ID, episodeId).apply();
    }

    /**
     * Returns null, not an empty string, when no episode id was saved. The feed id getter above
     * returns "" instead.
     */
    public static String getLastPlayingEpisodeId(final Context context) {
        return getDefaultPrefs(context).getString(KEY_PREF_LAST_PLAYING_EPISODE_ID, null);
    }

    /**
     * Returns -1 when no index was ever saved. Callers can use -1 to mean there is nothing to
     * restore.
     */
    public static int getLastPlaying(final Context context) {
        int lastPlaying = getDefaultPrefs(context).getInt(KEY_PREF_LAST_PLAYING, -1);
        Log.e(TAG, "getLastPlaying: " + lastPlaying);
        return getDefaultPrefs(context).getInt(KEY_PREF_LAST_PLAYING, -1);
    }


    /**
     * Falls back to "PUBLIC_EXTERNAL" and returns whatever string setStoragePreference last
     * stored, with no check against known values.
     */
    public static String getStoragePreference(final Context context) {
        Log.i("SETTINGS ", getDefaultPrefs(context).getString("STORAGE", "PUBLIC_EXTERNAL"));
        return getDefaultPrefs(context).getString("STORAGE", "PUBLIC_EXTERNAL");
    }

    public static void setStoragePreference(final Context context, String storageType) {
        getDefaultPrefs(context).edit().putString("STORAGE", storageType).apply();
    }

    /**
     * The limit is stored as a String and parsed on every read: the default "2" gives 2. A
     * non-numeric stored string makes Integer.parseInt throw NumberFormatException. An int stored
     * under this key makes getString throw ClassCastException.
     */
    public static int getMaxDownloadLimit(final Context context) {
        return Integer.parseInt(getDefaultPrefs(context).getString("prefItemMaxDownloads", "2"));
    }


    public static void saveUserId(final Context context, String userId) {
        getDefaultPrefs(context).edit().putString(KEY_PREF_USER_ID, userId).apply();
    }

    /**
     * Returns null until saveUserId stores a value. isUserLoggedIn depends on this null check.
     */
    public static String getUserId(final Context context) {
        return getDefaultPrefs(context).getString(KEY_PREF_USER_ID, null);
    }


    public static void saveUserName(final Context context, String displayName) {
        getDefaultPrefs(context).edit().putString(KEY_PREF_USER_NAME, displayName).apply();
    }

    public static String getUserName(final Context context) {
        return getDefaultPrefs(context).getString(KEY_PREF_USER_NAME, null);
    }


    public static void saveUserImageUrl(final Context context, String imageUrl) {
        getDefaultPrefs(context).edit().putString(KEY_PREF_USER_IMAGE_URL, imageUrl).apply();
    }

    /**
     * Returns null when nothing is stored. The value is also logged at info level on each call.
     */
    public static String getUserImageUrl(final Context context) {
        Log.i(TAG, "getImage=" + getDefaultPrefs(context).getString(KEY_PREF_USER_IMAGE_URL, null));
        return getDefaultPrefs(context).getString(KEY_PREF_USER_IMAGE_URL, null);
    }


    public static void saveUserCoverUrl(final Context context, String imageUrl) {
        getDefaultPrefs(context).edit().putString(KEY_PREF_USER_COVER_URL, imageUrl).apply();
    }

    public static String getUserCoverUrl(final Context context) {
        Log.i(TAG, "getImage=" + getDefaultPrefs(context).getString(KEY_PREF_USER_COVER_URL, null));
        return getDefaultPrefs(context).getString(KEY_PREF_USER_COVER_URL, null);
    }


    public static void saveLastFragment(final Context context, String lastFragment) {
        getDefaultPrefs(context).edit().putString(KEY_PREF_LAST_FRAGMENT, lastFragment).apply();
    }

    /**
     * Returns null when no fragment name was saved, so callers must handle the first launch.
     */
    public static String getLastFragment(final Context context) {
        return getDefaultPrefs(context).getString(KEY_PREF_LAST_FRAGMENT, null);
    }


    public static boolean getSpeedControlSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("speedControl", false);
    }

    public static void setSpeedControlSetting(final Context context, boolean enable) {
        getDefaultPrefs(context).edit().putBoolean("speedControl", enable).apply();
    }

    public static boolean getBackgroundNotificationSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("background_notification", false);
    }

    /**
     * Parses the stored seconds string and scales it to milliseconds: the default "20" gives
     * 20000. A non-numeric value throws NumberFormatException, first inside the log line.
     */
    public static int getPlayerHideDelay(final Context context) {
        Log.e(TAG, "PlayerHideDelay: " + (Integer.parseInt(getDefaultPrefs(context).getString("prefHideNotification", "20"))) * 1000);
        return (Integer.parseInt(getDefaultPrefs(context).getString("prefHideNotification", "20"))) * 1000;
    }

    public static boolean getAutoRefreshSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("autoRefresh", true);
    }

    public static void setAutoRefreshSetting(final Context context, boolean enable) {
        getDefaultPrefs(context).edit().putBoolean("autoRefresh", enable).apply();
    }

    public static boolean getAutoDownloadSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("autoDownloadNewEpisodes", true);
    }

    public static void setAutoDownloadSetting(final Context context, boolean enable) {
        getDefaultPrefs(context).edit().putBoolean("autoDownloadNewEpisodes", enable).apply();
    }

    public static boolean getAutoRemoveSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("auto_remove", false);
    }

    public static void setAutoRemoveSetting(final Context context, boolean enable) {
        getDefaultPrefs(context).edit().putBoolean("auto_remove", enable).apply();
    }

    public static boolean getAutoDeleteSetting(final Context context) {
        return getDefaultPrefs(context).getBoolean("deleteOnComplete", false);
    }

    public static void setAutoDeleteSetting(final Context context, boolean enable) {
        getDefaultPrefs(context).edit().putBoolean("deleteOnComplete", enable).apply();
    }

    /**
     * The value is stored and returned in milliseconds. The fallback works out to 8 × 3,600,000 =
     * 28,800,000.
     */
    public static long getAutoRefreshInterval(final Context context) {
        // Defaults to 8 hours.
        return getDefaultPrefs(context).getLong("checkForEpisodeUpdatesIntervalUpdated", 8 * (60 * 60 * 1000));
    }

    public static void setAutoRefreshInterval(final Context context, long intervalMillis) {
        getDefaultPrefs(context).edit().putLong("checkForEpisodeUpdatesIntervalUpdated", intervalMillis).apply();
    }

    /**
     * Both the id and the name must be non-null, so a stored id with no name still counts as
     * logged out.
     */
    public static boolean isUserLoggedIn(final Context context) {
        return (getUserId(context) != null && getUserName(context) != null);
    }

    /**
     * Passing null to SharedPreferences.Editor.putString removes the key, so each getter then
     * returns its null default and isUserLoggedIn becomes false. Each key is cleared through its
     * own apply().
     */
    public static void resetUserInformation(final Context context) {
        saveUserId(context, null);
        saveUserName(context, null);
        saveUserImageUrl(context, null);
        saveUserCoverUrl(context, null);
    }

    /**
     * Reads true until setFirstRun(false) is called, so code that runs once needs that call
     * afterwards.
     */
    public static boolean isFirstRun(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(final Context context, boolean isFirstRun) {
        getDefaultPrefs(context).edit().putBoolean(KEY_FIRST_RUN, isFirstRun).apply();
    }

    /**
     * A stored flag only. It records what the caller reported and does not check any scheduled
     * alarm.
     */
    public static boolean isUpdateAlarmSet(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_UPDATE_ALARM, false);
    }

    public static void setUpdateAlarm(final Context context, boolean isAlarmSet) {
        getDefaultPrefs(context).edit().putBoolean(KEY_UPDATE_ALARM, isAlarmSet).apply();
    }

    public static void saveAccountName(final Context context, String accountName) {
        getDefaultPrefs(context).edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
    }

    public static String getAccountName(final Context context) {
        return getDefaultPrefs(context).getString(KEY_ACCOUNT_NAME, null);
    }

    public static void saveSortBy(final Context context, String type) {
        getDefaultPrefs(context).edit().putString(KEY_SORT_BY, type).apply();
    }

    public static void saveSortOrder(final Context context, String order) {
        getDefaultPrefs(context).edit().putString(KEY_ORDER, order).apply();
    }

    /**
     * Defaults to "NAME". The string is returned as stored, with no check against the allowed sort
     * fields.
     */
    public static String getSortBy(final Context context) {
        return getDefaultPrefs(context).getString(KEY_SORT_BY, "NAME");
    }

    /**
     * The default " ASC" begins with a space and is returned exactly as stored. Values passed to
     * saveSortOrder are returned unchanged too.
     */
    public static String getSortOrder(final Context context) {
        return getDefaultPrefs(context).getString(KEY_ORDER, " ASC");
    }

    /**
     * The key is the text of the version_name string resource, so each version name has its own
     * flag. After the version name changes, this reads false until setChangeLogDisplayed is called
     * again.
     */
    public static boolean isChangeLogDisplayed(final Context context) {
        return getDefaultPrefs(context).getBoolean(context.getString(R.string.version_name), false);
    }

    public static void setChangeLogDisplayed(final Context context, boolean shown) {
        getDefaultPrefs(context).edit().putBoolean(context.getString(R.string.version_name), shown).apply();
    }

    /**
     * Reads false until setDBConversionComplete(true) is stored, so code that checks it repeats
     * the step until that call is made.
     */
    public static boolean isDBConversionComplete(final Context context) {
        return getDefaultPrefs(context).getBoolean(JSON_TO_DB_CONVERSION, false);
    }

    public static void setDBConversionComplete(final Context context, boolean isComplete) {
        getDefaultPrefs(context).edit().putBoolean(JSON_TO_DB_CONVERSION, isComplete).apply();
    }

    public static boolean isDiscoverGuideDisplayed(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_DISCOVER_GUIDE, false);
    }

    public static void setDiscoverGuideDisplayed(final Context context, boolean isDisplayed) {
        getDefaultPrefs(context).edit().putBoolean(KEY_DISCOVER_GUIDE, isDisplayed).apply();
    }

    /**
     * Defaults to true, so a fresh install behaves as if the option is on.
     */
    public static boolean getAddToPlayQueue(final Context context) {
        return getDefaultPrefs(context).getBoolean("addToPlayQueue", true);
    }

    public static void setAddToPlayQueue(final Context context, boolean value) {
        getDefaultPrefs(context).edit().putBoolean("addToPlayQueue", value).apply();
    }

    /**
     * Stored as a float with a default of 1.0f, and returned with no range check.
     */
    public static float getGlobalSpeed(final Context context) {
        return getDefaultPrefs(context).getFloat("KEY_GLOBAL_SPEED", 1.0f);
    }

    public static void setGlobalSpeed(final Context context, float newSpeed) {
        getDefaultPrefs(context).edit().putFloat("KEY_GLOBAL_SPEED", newSpeed).apply();
    }

    public static void saveFileDirPath(final Context context, String path) {
        getDefaultPrefs(context).edit().putString(KEY_FILE_DIR, path).apply();
    }

    /**
     * A stored path always wins. If none is stored, the fallback is the absolute path of
     * FileUtilities' default-storage root, or the literal "Not set." when that root is null.
     * getRootDir is called on every read, even when a path is stored.
     */
    public static String getFileDirPath(final Context context) {
        File defaultDir = FileUtilities.getRootDir(context, FileUtilities.DEFAULT_STORAGE);
        if (defaultDir != null) {
            return getDefaultPrefs(context).getString(KEY_FILE_DIR, defaultDir.getAbsolutePath());
        } else {
            return getDefaultPrefs(context).getString(KEY_FILE_DIR, "Not set.");
        }

    }

    /**
     * Int constants for getNetworkChoice. ANY_AVAILABLE (0) is also its default.
     */
    public class Network {
        public static final int ANY_AVAILABLE = 0;
        public static final int WIFI_ONLY = 100;
    }

    /**
     * Returns the stored int as is, so a value that matches neither Network constant passes
     * through unchanged.
     */
    public static int getNetworkChoice(final Context context) {
        return getDefaultPrefs(context).getInt("networkChoiceUpdated", Network.ANY_AVAILABLE);
    }

    public static void setNetworkChoice(final Context context, int connectionType) {
        getDefaultPrefs(context).edit().putInt("networkChoiceUpdated", connectionType).apply();
    }

    /**
     * Defaults to true, as resumeOnCallDisconnect below does, so both resume behaviours start
     * enabled.
     */
    public static boolean resumeOnHeadsetReconnect(final Context context) {
        return getDefaultPrefs(context).getBoolean("keyHeadsetReconnect", true);
    }

    public static void setResumeOnHeadsetReconnect(final Context context, boolean resumePlayback) {
        getDefaultPrefs(context).edit().putBoolean("keyHeadsetReconnect", resumePlayback).apply();
    }

    public static boolean resumeOnCallDisconnect(final Context context) {
        return getDefaultPrefs(context).getBoolean("keyCallDisconnect", true);
    }

    public static void setResumeOnCallDisconnect(final Context context, boolean resumePlayback) {
        getDefaultPrefs(context).edit().putBoolean("keyCallDisconnect", resumePlayback).apply();
    }

    public static void setGlobalEpisodeNumberLimit(final Context context, int limit) {
        getDefaultPrefs(context).edit().putInt("keyGlobalNumberOfEpisodesToKeep", limit).apply();
    }

    /**
     * Falls back to EpisodeLimit.DEFAULT_EPISODE_LIMIT, which is 4.
     */
    public static int getGlobalEpisodeNumberLimit(final Context context) {
        return getDefaultPrefs(context).getInt("keyGlobalNumberOfEpisodesToKeep", EpisodeLimit.DEFAULT_EPISODE_LIMIT);
    }

    public static void switchSubscriptionSync(final Context context, boolean toggle) {
        getDefaultPrefs(context).edit().putBoolean("SYNC_SUBSCRIPTIONS", toggle).apply();
    }

    public static void switchPlayQueueSync(final Context context, boolean toggle) {
        getDefaultPrefs(context).edit().putBoolean("SYNC_PLAY_QUEUE", toggle).apply();
    }

    public static void switchBookmarksSync(final Context context, boolean toggle) {
        getDefaultPrefs(context).edit().putBoolean("SYNC_BOOKMARKS", toggle).apply();
    }

    /**
     * Each of the three sync flags defaults to false until its switch method stores a value.
     */
    public static boolean getSubscriptionSync(final Context context) {
        return getDefaultPrefs(context).getBoolean("SYNC_SUBSCRIPTIONS", false);
    }

    public static boolean getPlayQueueSync(final Context context) {
        return getDefaultPrefs(context).getBoolean("SYNC_PLAY_QUEUE", false);
    }

    public static boolean getBookmarksSync(final Context context) {
        return getDefaultPrefs(context).getBoolean("SYNC_BOOKMARKS", false);
    }

    /**
     * Uses the caller's kind string directly as the preference key. getLastSyncedTime must be
     * given the same string to find the value, and a kind equal to another key here would
     * overwrite that key.
     */
    public static void saveLastSyncedTime(final Context context, String kind, long updatedTime) {
        getDefaultPrefs(context).edit().putLong(kind, updatedTime).apply();
    }

    public static void saveLastUpdateTime(final Context context, long updatedTime) {
        getDefaultPrefs(context).edit().putLong(LAST_UPDATE_TIME, updatedTime).apply();
    }

    /**
     * Returns 0 when no update time was saved. getLastUpdateTime treats 0 as never updated.
     */
    public static long getLastUpdateTimeMillis(final Context context) {
        return getDefaultPrefs(context).getLong(LAST_UPDATE_TIME, 0);
    }

    public static void saveNextUpdateTime(final Context context, long updatedTime) {
        getDefaultPrefs(context).edit().putLong(NEXT_UPDATE_TIME, updatedTime).apply();
    }

    public static long getNextUpdateTimeMillis(final Context context) {
        return getDefaultPrefs(context).getLong(NEXT_UPDATE_TIME, 0);
    }

    /**
     * Returns the literal "Never" when the stored value is 0 or absent. Otherwise it formats the
     * millis with the default locale's date-time style. An exception is printed and also leaves
     * "Never" in place.
     */
    public static String getLastUpdateTime(final Context context) {
        String lastUpdateTime = "Never";
        try {
            long millis = getDefaultPrefs(context).getLong(LAST_UPDATE_TIME, 0);
            if (millis != 0) {
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
                lastUpdateTime = (dateFormat.format(new Date(millis)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * Prefixes the localized lastSyncedTitle string and a space to either the formatted time or
     * "Never". For example, a stored 0 gives the title followed by " Never".
     */
    public static String getLastSyncedTime(final Context context, String kind) {
        String lastSyncedTitle = context.getString(R.string.lastSyncedTitle);
        String lastSynced = "Never";
        try {
            long millis = getDefaultPrefs(context).getLong(kind, 0);
            // Returns early for 0 or an absent key, so no formatter is built. The result has the
            // same shape as the final return.
            if (millis == 0)
                return lastSyncedTitle + " " + lastSynced;
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            lastSynced = dateFormat.format(new Date(millis));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastSyncedTitle + " " + lastSynced;
    }

    public static void saveFontSetting(final Context context, String typeFace) {
        getDefaultPrefs(context).edit().putString(KEY_FONT_SETTINGS, typeFace).apply();
    }

    /**
     * The default is a font file name, "Rubik-Regular.ttf". Any string saved by saveFontSetting is
     * returned unchanged.
     */
    public static String getFontSetting(final Context context) {
        return getDefaultPrefs(context).getString(KEY_FONT_SETTINGS, "Rubik-Regular.ttf");
    }

    public static boolean hideMediaNotification(final Context context) {
        return getDefaultPrefs(context).getBoolean("media.notification.switch", false);
    }

    /**
     * Maps the stored int to a repeat mode: 1 gives NONE, 2 gives ONE, and any other value,
     * including the default 0, gives ALL.
     */
    public static PlayQueueManager.Repeat getRepeatMode(final Context context) {
        int repeatMode = getDefaultPrefs(context).getInt(KEY_REPEAT_MODE, 0);
        return repeatMode == 1 ? PlayQueueManager.Repeat.NONE :
                (repeatMode == 2 ? PlayQueueManager.Repeat.ONE : PlayQueueManager.Repeat.ALL);
    }

    /**
     * Always writes the LIGHT theme's accent key, whatever theme is selected.
     */
    public static void saveAccentColor(final Context context, int color) {
        getDefaultPrefs(context).edit().putInt(KEY_ACCENT_COLOR, color).apply();
    }

    /**
     * Writes to the key of the given theme. A theme id that matches none of the four cases writes
     * nothing.
     */
    public static void saveAccentColor(final Context context, final int theme, int color) {
        switch (theme) {
            case Theme.LIGHT: {
                getDefaultPrefs(context).edit().putInt(KEY_ACCENT_COLOR, color).apply();
                break;
            }
            case Theme.DARK: {
                getDefaultPrefs(context).edit().putInt(KEY_ACCENT_COLOR_DARK, color).apply();
                break;
            }
            case Theme.BLACK: {
                getDefaultPrefs(context).edit().putInt(KEY_ACCENT_COLOR_BLACK, color).apply();
                break;
            }
            case Theme.CUSTOM: {
                getDefaultPrefs(context).edit().putInt(KEY_ACCENT_COLOR_CUSTOM, color).apply();
                break;
            }
        }
    }

    /**
     * Uses the currently selected theme, which falls back to Theme.LIGHT when none is saved.
     */
    public static int getAccentColor(final Context context) {
        return getAccentColor(context, getSelectedTheme(context));
    }

    /**
     * Each theme reads its own key. DARK and BLACK fall back to resource colours, while LIGHT and
     * CUSTOM fall back to -1. An unknown theme id leaves the value at -1.
     */
    public static int getAccentColor(final Context context, final int theme) {
        int accentColor = -1;
        switch (theme) {
            case Theme.LIGHT: {
                accentColor = getDefaultPrefs(context).getInt(KEY_ACCENT_COLOR, -1);
                break;
            }
            case Theme.DARK: {
                accentColor = getDefaultPrefs(context).getInt(KEY_ACCENT_COLOR_DARK, ContextCompat.getColor(context, R.color.googleDrivePrimary));
                break;
            }
            case Theme.BLACK: {
                accentColor = getDefaultPrefs(context).getInt(KEY_ACCENT_COLOR_BLACK, ContextCompat.getColor(context, R.color.oreoBlue));
                break;
            }
            case Theme.CUSTOM: {
                accentColor = getDefaultPrefs(context).getInt(KEY_ACCENT_COLOR_CUSTOM, -1);
                break;
            }
        }
        // -1 serves as the unset marker, so LIGHT or CUSTOM with no stored accent, an unknown
        // theme, or any stored value of -1 all end up as colorAccent.
        if (accentColor == -1)
            accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        return accentColor;
    }

    public static void saveEpisodeCacheCount(final Context context, int countToStore) {
        getDefaultPrefs(context).edit().putInt(KEY_EPISODE_CACHE_COUNT, countToStore).apply();
    }

    /**
     * Separate from the global episode limit, but uses the same default of 4.
     */
    public static int getEpisodeCacheCount(final Context context) {
        return getDefaultPrefs(context).getInt(KEY_EPISODE_CACHE_COUNT, EpisodeLimit.DEFAULT_EPISODE_LIMIT);
    }

    /**
     * Writes the same key as saveCustomBackgroundColor, and only the CUSTOM theme ever reads it.
     */
    public static void savePrimaryBackgroundColor(final Context context, int color) {
        getDefaultPrefs(context).edit().putInt(KEY_PRIMARY_BG_COLOR, color).apply();
    }

    public static void saveSecondaryBackgroundColor(final Context context, int color) {
        getDefaultPrefs(context).edit().putInt(KEY_SECONDARY_BG_COLOR, color).apply();
    }

    /**
     * Resolves the colour for the currently selected theme through the two-argument overload.
     */
    public static int getPrimaryBackgroundColor(final Context context) {
        return getPrimaryBackgroundColor(context, getSelectedTheme(context));
    }

    /**
     * Int constants for getQueueChoice. ALWAYS_ASK (997) is its default.
     */
    public class QueueChoice {
        public static final int ALWAYS_ASK = 997;
        public static final int ALWAYS_SHOW_SELECTION = 998;
        public static final int ALWAYS_USE_DEFAULT = 999;
    }

    /**
     * LIGHT, DARK and BLACK always use fixed resource colours, whatever colour is stored. Only
     * CUSTOM reads KEY_PRIMARY_BG_COLOR, which starts at -1 when absent.
     */
    public static int getPrimaryBackgroundColor(final Context context, final int theme) {
        int bgColor = -1;
        Logger.d("getPrimaryBackgroundColor", "Selected Theme= " + theme);
        switch (theme) {
            case Theme.LIGHT: {
                bgColor = ContextCompat.getColor(context, R.color.white);
                break;
            }
            case Theme.DARK: {
                bgColor = ContextCompat.getColor(context, R.color.dark_background);
                break;
            }
            case Theme.BLACK: {
                bgColor = ContextCompat.getColor(context, R.color.black);
                break;
            }
            case Theme.CUSTOM: {
                bgColor = getDefaultPrefs(context).getInt(KEY_PRIMARY_BG_COLOR, -1);
                break;
            }
        }
        // Turns an unset CUSTOM colour, an unknown theme id or a stored -1 into the white resource
        // colour.
        if (bgColor == -1)
            bgColor = ContextCompat.getColor(context, R.color.white);
        return bgColor;
    }

    public static int getSecondaryBackgroundColor(final Context context) {
        return getSecondaryBackgroundColor(context, getSelectedTheme(context));
    }

    /**
     * Same pattern as the primary background, with light_secondary as the fallback. BLACK uses
     * black for both backgrounds.
     */
    public static int getSecondaryBackgroundColor(final Context context, final int theme) {
        int bgColor = -1;
        Logger.d("getSecondaryBackgroundColor", "Selected Theme= " + theme);
        switch (theme) {
            case Theme.LIGHT: {
                bgColor = ContextCompat.getColor(context, R.color.light_secondary);
                break;
            }
            case Theme.DARK: {
                bgColor = ContextCompat.getColor(context, R.color.dark_foreground);
                break;
            }
            case Theme.BLACK: {
                bgColor = ContextCompat.getColor(context, R.color.black);
                break;
            }
            case Theme.CUSTOM: {
                bgColor = getDefaultPrefs(context).getInt(KEY_SECONDARY_BG_COLOR, -1);
                break;
            }
        }
        if (bgColor == -1)
            bgColor = ContextCompat.getColor(context, R.color.light_secondary);
        return bgColor;
    }

    public static void saveSelectedTheme(final Context context, int theme) {
        getDefaultPrefs(context).edit().putInt(KEY_THEME, theme).apply();
    }

    /**
     * Defaults to Theme.LIGHT. Every single-argument colour getter depends on this value.
     */
    public static int getSelectedTheme(final Context context) {
        return getDefaultPrefs(context).getInt(KEY_THEME, Theme.LIGHT);
    }

    public static void setUseDefaultNotificationStyle(final Context context, boolean checked) {
        getDefaultPrefs(context).edit().putBoolean(KEY_NOTIFICATION_STYLE, checked).apply();
    }

    /**
     * Defaults to true, so the default notification style is used until a false is saved.
     */
    public static boolean shouldUseDefaultNotificationStyle(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_NOTIFICATION_STYLE, true);
    }

    public static void setShowDownloadListFirst(final Context context, boolean checked) {
        getDefaultPrefs(context).edit().putBoolean(KEY_DOWNLOAD_SECTION_ORDER, checked).apply();
    }

    public static boolean showDownloadListFirst(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_DOWNLOAD_SECTION_ORDER, false);
    }

    /**
     * Writes the same key as savePrimaryBackgroundColor, which getPrimaryBackgroundColor reads
     * only under the CUSTOM theme.
     */
    public static void saveCustomBackgroundColor(final Context context, int color) {
        getDefaultPrefs(context).edit().putInt(KEY_PRIMARY_BG_COLOR, color).apply();
    }

    public static void saveCustomForegroundColor(final Context context, int color) {
        getDefaultPrefs(context).edit().putInt(KEY_SECONDARY_BG_COLOR, color).apply();
    }

    public static void saveScheduleCardSetting(final Context context, int option) {
        getDefaultPrefs(context).edit().putInt(KEY_SCHEDULE_CARD, option).apply();
    }

    /**
     * Falls back to 3 and returns any stored int unchanged.
     */
    public static int getScheduleCardSetting(final Context context) {
        return getDefaultPrefs(context).getInt(KEY_SCHEDULE_CARD, 3);
    }


    public static void saveQueueChoice(final Context context, int option) {
        getDefaultPrefs(context).edit().putInt(KEY_QUEUE_CHOICE, option).apply();
    }

    /**
     * Returns ALWAYS_ASK (997) when no choice was saved.
     */
    public static int getQueueChoice(final Context context) {
        return getDefaultPrefs(context).getInt(KEY_QUEUE_CHOICE, QueueChoice.ALWAYS_ASK);
    }

    /**
     * Reads KEY_ADAPTIVE_PLAYER_BG and defaults to false.
     */
    public static boolean adaptiveAccentColor(final Context context) {
        return getDefaultPrefs(context).getBoolean(KEY_ADAPTIVE_PLAYER_BG, false);
    }

    public static void setAdaptiveAccentColor(final Context context, boolean value) {
        getDefaultPrefs(context).edit().putBoolean(KEY_ADAPTIVE_PLAYER_BG, value).apply();
    }

}
