/*
 * Mutable holder for one OPML feed outline that converts to JSON and back. Only title, text and
 * URL go into the JSON; the selection flag exists only in memory.
 */
package com.brisarix.zcast.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One outline of an OPML file: a feed's title, text and xmlUrl, plus whether the user picked it.
 * toJSON and the JSON constructor round-trip the three strings; selection is not saved.
 */
public class OPMLItem {

    private static final String JSON_TITLE = "title";
    private static final String JSON_TEXT = "text";
    private static final String JSON_URL = "url";

    private String title;
    private String text;
    private String url;
    private boolean selected;

    public OPMLItem() {
    }

    public OPMLItem(JSONObject jsonObject) throws JSONException {
        // Title and text are optional and stay null when the key is absent. The URL is required:
        // getString throws JSONException when it is missing.
        title = jsonObject.optString(JSON_TITLE, null);
        text = jsonObject.optString(JSON_TEXT, null);
        url = jsonObject.getString(JSON_URL);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jObject = new JSONObject();
        // org.json's put removes the key when the value is null, so a null title or text is left
        // out of the JSON and reads back as null.
        jObject.put(JSON_TITLE, title);
        jObject.put(JSON_TEXT, text);
        jObject.put(JSON_URL, url);
        return jObject;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
