/*
 * Immutable holder for one top-podcasts entry as CategoryParser reads it: id, display title,
 * summary and image URL. Any of these is null when the entry lacked that element.
 */
package com.brisarix.zcast.model;

/**
 * One entry of an iTunes top-podcasts feed. The id is the entry's Atom id, a URL such as
 * "https://itunes.apple.com/us/podcast/name/id123?mt=2" that ends in the iTunes id.
 */
public class ITunesEntry {

    /**
     * Stored as the full id text; any extraction of a numeric id happens wherever the value is
     * used.
     */
    private String id;
    private String title;
    private String summary;
    private String imgUrl;

    public ITunesEntry(String id, String title, String summary, String imgUrl) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.imgUrl = imgUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
