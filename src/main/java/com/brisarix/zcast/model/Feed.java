/*
 * Holds one podcast feed's metadata and maps it to and from the feeds provider. toContentValues
 * writes the columns that fromCursor reads back, and the boolean flags are stored as integers that
 * getBoolean turns back into booleans. fromCursor also resolves the selected play queue through
 * ProviderHelper, so a Feed built from a cursor carries both the queue id and the queue object.
 * The numeric rowID is the provider's _id, kept apart from the string id. toOPML exports a feed
 * for OPML lists, and getNumberOfEpisodesString formats a new-episode count for display.
 */
package com.brisarix.zcast.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.DateFormatter;

import java.io.Serializable;
import java.util.Date;

public class Feed implements Serializable {

    /**
     * String identifier stored in the ID column; the update task uses it to key the new-episode
     * count and feed updates, and it is distinct from rowID.
     */
    private String id;

    private String name;

    private String authors;

    private int totalEpisode;

    private int numberOfNewEpisodes;

    private String description;

    /**
     * Written to the TIME_STAMP column by toContentValues, but fromCursor does not set it, so a
     * feed loaded from a cursor keeps 0.
     */
    private int updateTime;

    private String imageURL;

    private String url;

    private String iTunesURL;

    private String mGenre;

    /**
     * Raw last-update text that getLastUpdateDate parses through DateFormatter; an empty value
     * means there is no date.
     */
    private String mLastUpdate;

    /**
     * Provider row id, read from the _id column and not written by toContentValues.
     */
    private long rowID;

    /**
     * Queue id read from the SELECTED_QUEUE column; fromCursor loads the matching PlayQueue into
     * mSelectedPlayQueue right after setting it.
     */
    private int mSelectedPlayQueueId;

    private PlayQueue mSelectedPlayQueue;

    /**
     * Persisted in the REGISTERED column rather than in a column named after comments.
     */
    private boolean commentsEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * Round-trips through the NO_OF_EPISODES_TO_KEEP column and defaults to 0.
     */
    private int episodesToKeep;

    private boolean isFavorite;

    public Feed() {
    }

    /**
     * The new-episode count starts at 0, and the last update starts as the empty string so
     * getLastUpdateDate returns null. Favorite starts false, while description, totals and flags
     * keep their field defaults.
     */
    public Feed(String id, String name,
                String authors,
                String url,
                String iTunesURL,
                String imageURL,
                String genre) {
        this.id = id;
        this.name = name;
        this.authors = authors;
        this.url = url;
        this.iTunesURL = iTunesURL;
        this.imageURL = imageURL;
        numberOfNewEpisodes = 0;
        mLastUpdate = "";
        mGenre = genre;
        this.isFavorite = false;
    }

    public String getName() {
        return name;
    }

    public String getAuthors() {
        return authors;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public String getiTunesURL() {
        return iTunesURL;
    }

    public int getNumberOfNewEpisodes() {
        return numberOfNewEpisodes;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setNumberOfNewEpisodes(int numberOfNewEpisodes) {
        this.numberOfNewEpisodes = numberOfNewEpisodes;
    }

    public int getTotalEpisode() {
        return totalEpisode;
    }

    /**
     * The total as text, so 42 becomes "42".
     */
    public String getTracksCountString() {
        return String.valueOf(totalEpisode);
    }

    public void setTotalEpisode(int numberOfEpisodes) {
        this.totalEpisode = numberOfEpisodes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setiTunesURL(String iTunesURL) {
        this.iTunesURL = iTunesURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Picks the label by count: 0 gives "No New Episodes", 1 gives "1 New Episode" and 5 gives "5
     * New Episodes". Any negative count falls through to the grid_item_update_status resource,
     * which is the only branch that uses the context.
     */
    public static String getNumberOfEpisodesString(Context context, int numberOfNewEpisodes) {
        if (numberOfNewEpisodes == 0) {
            return "No New Episodes";
        } else if (numberOfNewEpisodes == 1) {
            return numberOfNewEpisodes + " New Episode";
        } else if (numberOfNewEpisodes > 1) {
            return numberOfNewEpisodes + " New Episodes";
        } else {
            return context.getString(R.string.grid_item_update_status);
        }
    }

    public void setLastUpdate(String lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    /**
     * Returns null when the stored text is null or empty; otherwise it returns whatever
     * DateFormatter yields for that text.
     */
    public Date getLastUpdateDate(Context context) {
        if (mLastUpdate != null && mLastUpdate.length() > 0) {
            return DateFormatter.format(context, mLastUpdate);
        }
        return null;
    }

    public boolean hasCommentsEnabled() {
        return commentsEnabled;
    }

    public void setCommentsEnabled(boolean isEnabled) {
        this.commentsEnabled = isEnabled;
    }

    public boolean hasNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean isEnabled) {
        this.notificationEnabled = isEnabled;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public long getRowId() {
        return this.rowID;
    }

    public void setRowId(long row) {
        this.rowID = row;
    }

    /**
     * Column names here must stay in step with the ones fromCursor reads, and booleans go in as
     * ContentValues booleans that come back through getInt. iTunesURL, rowID and the selected
     * queue id are not included.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", getId());
        cv.put("NAME", getName());
        cv.put("XML_URL", getUrl());
        cv.put("IMAGE_URL", getImageURL());
        cv.put("AUTHOR", getAuthors());
        cv.put("DESCRIPTION", getDescription());
        cv.put("TOTAL_EPISODES", getTotalEpisode());
        cv.put("NEW_EPISODES", getNumberOfNewEpisodes());
        cv.put("CATEGORY", getGenre());
        cv.put("LAST_UPDATE", getLastUpdate());
        // The REGISTERED column carries the comments flag.
        cv.put("REGISTERED", hasCommentsEnabled());
        cv.put("NOTIFICATIONS_ENABLED", hasNotificationEnabled());
        cv.put("TIME_STAMP", getUpdateTime());
        cv.put("NO_OF_EPISODES_TO_KEEP", getEpisodesToKeep());
        cv.put("IS_FAVORITE", isFavorite());
        return cv;
    }

    /**
     * Expects the cursor to sit on a row that exposes every column named below, SELECTED_QUEUE
     * included. Each call also does one play-queue lookup through ProviderHelper.
     */
    public static Feed fromCursor(Cursor cursor) {
        Feed feed = new Feed();
        feed.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        feed.setId(cursor.getString(cursor.getColumnIndex("ID")));
        feed.setName(cursor.getString(cursor.getColumnIndex("NAME")));
        feed.setUrl(cursor.getString(cursor.getColumnIndex("XML_URL")));
        feed.setImageURL(cursor.getString(cursor.getColumnIndex("IMAGE_URL")));
        feed.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
        feed.setAuthors(cursor.getString(cursor.getColumnIndex("AUTHOR")));
        feed.setGenre(cursor.getString(cursor.getColumnIndex("CATEGORY")));
        feed.setTotalEpisode(cursor.getInt(cursor.getColumnIndex("TOTAL_EPISODES")));
        feed.setNumberOfNewEpisodes(cursor.getInt(cursor.getColumnIndex("NEW_EPISODES")));
        feed.setNotificationEnabled(getBoolean((cursor.getInt(cursor.getColumnIndex("NOTIFICATIONS_ENABLED")))));
        feed.setCommentsEnabled(getBoolean((cursor.getInt(cursor.getColumnIndex("REGISTERED")))));
        feed.setLastUpdate(cursor.getString(cursor.getColumnIndex("LAST_UPDATE")));
        feed.setEpisodesToKeep(cursor.getInt(cursor.getColumnIndex("NO_OF_EPISODES_TO_KEEP")));
        feed.setFavorite(getBoolean(cursor.getInt(cursor.getColumnIndex("IS_FAVORITE"))));
        feed.setSelectedPlayQueueId(cursor.getInt(cursor.getColumnIndex("SELECTED_QUEUE")));
        // Must follow setSelectedPlayQueueId, since the lookup reads the id just set.
        feed.setSelectedPlayQueue(ProviderHelper.getPlayQueue(feed.getSelectedPlayQueueId()));
        return feed;
    }

    /**
     * Any nonzero value counts as true, so 1 and -1 both give true and only 0 gives false.
     */
    private static boolean getBoolean(int booleanInt) {
        return booleanInt != 0;
    }

    /**
     * The OPML text field takes the description, and the item starts out selected.
     */
    public OPMLItem toOPML() {
        OPMLItem opmlItem = new OPMLItem();
        opmlItem.setUrl(getUrl());
        opmlItem.setTitle(getName());
        opmlItem.setText(description);
        opmlItem.setSelected(true);
        return opmlItem;
    }

    public int getEpisodesToKeep() {
        return episodesToKeep;
    }

    public void setEpisodesToKeep(int episodesToKeep) {
        this.episodesToKeep = episodesToKeep;
    }

    /**
     * Joins name, description, authors, url and genre with newlines; any null field appears as the
     * text "null".
     */
    @Override
    public String toString() {
        return name
                + "\n" + description
                + "\n" + authors
                + "\n" + url
                + "\n" + mGenre;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getSelectedPlayQueueId() {
        return mSelectedPlayQueueId;
    }

    public void setSelectedPlayQueueId(int selectedPlayQueueId) {
        mSelectedPlayQueueId = selectedPlayQueueId;
    }

    public PlayQueue getSelectedPlayQueue() {
        return mSelectedPlayQueue;
    }

    public void setSelectedPlayQueue(PlayQueue selectedPlayQueue) {
        mSelectedPlayQueue = selectedPlayQueue;
    }
}
