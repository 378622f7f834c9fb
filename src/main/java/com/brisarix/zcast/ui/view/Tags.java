/*
 * Holds string constants, each equal to its own field name, covering playback, listened state,
 * deletion, download, queueing, subscription, notification and fetch-failure markers.
 */
package com.brisarix.zcast.ui.view;

public class Tags {

    /**
     * Because each value repeats its field name, every constant here is distinct from the others.
     */
    public static final String PLAY = "PLAY";
    public static final String PAUSE = "PAUSE";

    public static final String MARK_LISTENED = "MARK_LISTENED";
    public static final String MARK_NEW = "MARK_NEW";
    public static final String DELETE = "DELETE";
    public static final String CANCEL = "CANCEL";

    public static final String DOWNLOAD= "DOWNLOAD";
    public static final String ADD_TO_PLAY_QUEUE= "ADD_TO_PLAY_QUEUE";

    public static final String SUBSCRIBED = "SUBSCRIBED";
    public static final String TO_SUBSCRIBE = "TO_SUBSCRIBE";

    public static final String DO_NOTIFY = "DO_NOTIFY";
    public static final String DONT_NOTIFY = "DONT_NOTIFY";

    public static final String ALREADY_IN_PLAY_QUEUE = "ALREADY_IN_PLAY_QUEUE";
    public static final String FETCH_FAILED = "FETCH_FAILED";
}
