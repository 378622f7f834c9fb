/*
 * Play-queue record. fromCursor builds it from one table row with id, title, selection flag and
 * current episode id. The episode list and item count are set later by the code that loads them.
 * The selected index is set once the current episode is found in that list, so until then the list
 * is null and the index is -1.
 */
package com.brisarix.zcast.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

/**
 * A play queue, one row of playlistsTable. Serializable because a Feed carries its selected queue.
 * Items and item count are filled by whoever loads them; the selected index stays -1 until the
 * queue's current episode is found among its items.
 */
public class PlayQueue implements Serializable {

    private int id;
    private String title;
    private boolean selected;
    private String selectedItemId;
    /**
     * -1 means the current episode has not been located among the items, for example because
     * selectedItemId is null or the items are not loaded yet.
     */
    private int selectedItemIndex = -1;
    /**
     * Null until setItems is called; itemCount is set separately and is not derived from this
     * list.
     */
    private List<Episode> items;
    private int itemCount;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Id of the episode the queue was playing (the currentEpisode column), or null.
     */
    public String getSelectedItemId() {
        return selectedItemId;
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public void setSelectedItemIndex(int selectedItemIndex) {
        this.selectedItemIndex = selectedItemIndex;
    }

    public List<Episode> getItems() {
        return items;
    }

    public void setItems(List<Episode> items) {
        this.items = items;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public static PlayQueue fromCursor(Cursor cursor) {
        PlayQueue queue = new PlayQueue();
        queue.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        queue.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        // Stored as an integer column; any non-zero value counts as selected.
        queue.selected = cursor.getInt(cursor.getColumnIndexOrThrow("isSelected")) != 0;
        queue.selectedItemId = cursor.getString(cursor.getColumnIndexOrThrow("currentEpisode"));
        return queue;
    }
}
