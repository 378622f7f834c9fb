/*
 * Immutable description of one podcast category: a title, the link of its top-podcasts feed, and
 * two drawable resource ids set once in the constructor.
 */
package com.brisarix.zcast.model;

import java.io.Serializable;

/**
 * A podcast category: its name, the link of its top-podcasts feed and two drawable resource ids
 * (list icon and header picture). Serializable because it travels in intents and arguments.
 */
public class CategoryItem implements Serializable {

    private String title;
    private String link;
    /**
     * Resource ids are generated at build time, so a serialized item is only meaningful within the
     * same build of the app.
     */
    private int icon;
    private int picture;

    public CategoryItem(String title, String link, int iconRes, int pictureRes) {
        this.title = title;
        this.link = link;
        this.icon = iconRes;
        this.picture = pictureRes;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public int getIcon() {
        return icon;
    }

    public int getPicture() {
        return picture;
    }
}
