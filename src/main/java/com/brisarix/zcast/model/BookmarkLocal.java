/*
 * Maps a bookmark to and from its database row. toContentValues writes each field under its column
 * name, and fromCursor reads the same five columns back from the cursor's current row.
 */
package com.brisarix.zcast.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A bookmark, one row of BOOKMARKS_TABLE: a position (milliseconds) in an episode with a note.
 */
public class BookmarkLocal {

    /**
     * Can be set but not read here; fromCursor fills it from the row's _id.
     */
    private long id;
    private int time;
    private String episodeId;
    private String episodeTitle;
    private String text;

    public BookmarkLocal() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The id is always written, so a new bookmark whose setId was never called carries _id 0
        // into the insert.
        cv.put("_id", id);
        cv.put("EPISODE_ID", episodeId);
        cv.put("EPISODE_TITLE", episodeTitle);
        cv.put("BOOKMARK_TEXT", text);
        cv.put("BOOKMARK_TIME", time);
        return cv;
    }

    public static BookmarkLocal fromCursor(Cursor c) {
        BookmarkLocal b = new BookmarkLocal();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // query must select all five columns and the cursor must already be positioned on a row.
        b.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        b.setEpisodeId(c.getString(c.getColumnIndexOrThrow("EPISODE_ID")));
        b.setEpisodeTitle(c.getString(c.getColumnIndexOrThrow("EPISODE_TITLE")));
        b.setText(c.getString(c.getColumnIndexOrThrow("BOOKMARK_TEXT")));
        b.setTime(c.getInt(c.getColumnIndexOrThrow("BOOKMARK_TIME")));
        return b;
    }
}
