/*
 * Wraps a playlist item id and round-trips it through a JSON object under the single key
 * JSON_PLAYLIST_ITEM_ID.
 */
package com.brisarix.zcast.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayListItemLocal {

    public static final String JSON_PLAYLIST_ITEM_ID = "JSON_PLAYLIST_ITEM_ID";

    private String id;

    public PlayListItemLocal(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put(JSON_PLAYLIST_ITEM_ID, id);
        return jObject;
    }

    /**
     * getString throws JSONException when the key is absent, so the object must use the same key
     * that toJSON writes.
     */
    public PlayListItemLocal(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getString(JSON_PLAYLIST_ITEM_ID);
    }

}
