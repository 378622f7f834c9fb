/*
 * Named string constants for settings keys and intent extras, so every reader and writer uses the
 * same text. Some values match their constant's name, while others use different text, such as
 * dotted names. Renaming a constant leaves the key unchanged, but changing a value changes the key
 * for every user of the constant.
 */
package com.brisarix.zcast.utilities;

public class Keys {

    // General Settings
    public static final String KEY_NETWORK_CHOICE = "networkChoiceUpdated";

    public static final String SYNC_PLAY_QUEUE_TIME = "SYNC_PLAY_QUEUE_TIME";
    public static final String SYNC_PLAY_QUEUE = "SYNC_PLAY_QUEUE";
    public static final String SYNC_SUBSCRIPTIONS_TIME = "SYNC_SUBSCRIPTIONS_TIME";
    public static final String SYNC_SUBSCRIPTIONS = "SYNC_SUBSCRIPTIONS";
    public static final String SYNC_BOOKMARKS_TIME = "SYNC_BOOKMARKS_TIME";
    public static final String SYNC_BOOKMARKS = "SYNC_BOOKMARKS";
    public static final String USE_DARK_THEME = "use.dark.theme";
    public static final String HIDE_MEDIA_NOTIFICATION = "media.notification.switch";
    // Resume on headset reconnect
    public static final String RESUME_ON_HEADSET_RECONNECT = "keyHeadsetReconnect";
    // Resume on call disconnect
    public static final String RESUME_ON_CALL_DISCONNECT = "keyCallDisconnect";
    public static final String GLOBAL_EPISODES_TO_KEEP = "keyGlobalNumberOfEpisodesToKeep";

    // Extras
    public static final String PARENT_ACTIVITY = "PARENT_ACTIVITY";
}
