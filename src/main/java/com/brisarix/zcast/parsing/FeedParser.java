/*
 * Builds an unsubscribed Feed from a URL. EpisodeParser reads the fetched document and fills the
 * channel fields on the feed; then the episode count is stored and the newest episode's date
 * becomes the last update. openUrl is the network entry point shared by all the parsers here.
 */
package com.brisarix.zcast.parsing;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a podcast's RSS feed into a Feed not yet subscribed. The feed's id and url are the URL
 * exactly as given, so callers can find it again by that URL. The channel fields are filled while
 * EpisodeParser reads the document; the episodes themselves are only counted here and are read
 * again once the feed is subscribed.
 */
public class FeedParser {

    private int mLimit;

    /**
     * @param limit the number of episodes to keep for the new feed
     */
    public FeedParser(int limit) {
        // Only stored on each feed that readFeed creates; parsing reads every item regardless.
        mLimit = limit;
    }

    public Feed readFeed(String url) throws IOException, XmlPullParserException {
        Feed feed = new Feed(url, null, null, url, null, null, null);
        feed.setEpisodesToKeep(mLimit);
        ArrayList<Episode> episodes = new EpisodeParser().parse(feed, openUrl(url));
        feed.setTotalEpisode(episodes.size());
        // Episodes arrive sorted newest first, so index 0 has the latest date; an empty feed gets
        // no last update.
        if (!episodes.isEmpty()) {
            feed.setLastUpdate(episodes.get(0).getDate());
        }
        return feed;
    }

    /**
     * Opens a GET on the URL; an HTTP error status throws IOException.
     */
    static InputStream openUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The caller owns the returned stream and must close it; every caller shown does so in a
        // finally block.
        return connection.getInputStream();
    }
}
