/*
 * Makes one pass through an RSS document with a pull parser. It tracks whether it is inside an
 * item or inside an image element, and sends each start tag either to the current episode or to
 * the feed. Channel fields only fill feed values that are still null, so anything already on the
 * feed wins. When an item closes, finish adds the feed id and name, an image fallback, a timestamp
 * and a content-based id. The list is then sorted by timestamp, newest first. A document with no
 * channel element is rejected with IOException after the stream is closed.
 */
package com.brisarix.zcast.parsing;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.utilities.DateFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the items of a feed's RSS document (fetched from the feed's url) into episodes, newest
 * first. Each episode's id comes from its duration, publish date and title, so the same item gets
 * the same id on every refresh. The channel's own title, description, author, image and category
 * are copied onto the feed where it has none yet.
 */
public class EpisodeParser {

    /**
     * English locale so day and month names parse whatever the device language is.
     * SimpleDateFormat is not thread-safe, so one EpisodeParser must not parse on several threads
     * at once.
     */
    private final SimpleDateFormat mRfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    public ArrayList<Episode> parse(Feed feed) throws IOException, XmlPullParserException {
        // The stream opened here is closed by the overload's finally block.
        return parse(feed, FeedParser.openUrl(feed.getUrl()));
    }

    ArrayList<Episode> parse(Feed feed, InputStream in) throws IOException, XmlPullParserException {
        ArrayList<Episode> episodes = new ArrayList<>();
        // Set by any channel tag and checked only after the whole document has been read.
        boolean isRss = false;
        try {
            // Not namespace aware: tags are matched by their usual prefixes (itunes:, content:).
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            Episode episode = null;
            boolean inImage = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("channel")) {
                        isRss = true;
                    } else if (name.equals("item")) {
                        // A new item start replaces the current episode, so an item left unclosed
                        // never reaches the list.
                        episode = new Episode();
                    } else if (name.equals("image")) {
                        // Any image element sets the flag. Its url child fills the feed image only
                        // when no item is open, because the item branch below is checked first.
                        inImage = true;
                    } else if (name.equals("enclosure") && episode != null) {
                        // Enclosure data sits in attributes; if an item has several enclosures,
                        // the last one wins.
                        episode.setLink(parser.getAttributeValue(null, "url"));
                        episode.setType(parser.getAttributeValue(null, "type"));
                    } else if (name.equals("itunes:image")) {
                        String href = parser.getAttributeValue(null, "href");
                        if (episode != null) {
                            episode.setImage(href);
                        } else if (feed.getImageURL() == null) {
                            feed.setImageURL(href);
                        }
                    } else if (name.equals("itunes:category")) {
                        if (episode == null && feed.getGenre() == null) {
                            feed.setGenre(parser.getAttributeValue(null, "text"));
                        }
                    } else if (episode != null) {
                        // Every other tag inside an item goes to readItemField, which ignores
                        // names it does not know.
                        readItemField(parser, name, episode);
                    } else if (inImage) {
                        if (name.equals("url") && feed.getImageURL() == null) {
                            feed.setImageURL(parser.nextText().trim());
                        }
                    } else {
                        // The image element's own children, such as its title, are caught by the
                        // inImage branch above, so they never reach the channel fields.
                        readChannelField(parser, name, feed);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // An item end tag with no open episode is ignored.
                    if (parser.getName().equals("item") && episode != null) {
                        episodes.add(finish(episode, feed));
                        episode = null;
                    } else if (parser.getName().equals("image")) {
                        inImage = false;
                    }
                }
                eventType = parser.next();
            }
        } finally {
            in.close();
        }
        // Checked after the finally block, so the stream is already closed when this throws.
        if (!isRss) {
            throw new IOException("Not an RSS feed: " + feed.getUrl());
        }
        // Newest first: saveEpisodes takes the feed's last update from the first episode.
        Collections.sort(episodes, new Comparator<Episode>() {
            @Override
            public int compare(Episode a, Episode b) {
                // Arguments are reversed to sort descending; for example, timestamps 100 and 200
                // come out as 200 then 100. Episodes whose date could not be read have timestamp 0
                // and sort last.
                return Long.compare(b.getTimeStamp(), a.getTimeStamp());
            }
        });
        return episodes;
    }

    private void readItemField(XmlPullParser parser, String name, Episode episode)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                episode.setTitle(parser.nextText().trim());
                break;
            case "description":
                episode.setDescription(parser.nextText().trim());
                break;
            case "itunes:summary":
                // Uses the summary only while the description still equals Episode.VALUE_UNKNOWN.
                // A description tag that comes later still overwrites it.
                if (Episode.VALUE_UNKNOWN.equals(episode.getDescription())) {
                    episode.setDescription(parser.nextText().trim());
                }
                break;
            case "content:encoded":
                episode.setShowNotes(parser.nextText().trim());
                break;
            case "itunes:author":
                episode.setAuthor(parser.nextText().trim());
                break;
            case "itunes:duration":
                episode.setDuration(Episode.setDurationInHours(parser.nextText().trim()));
                break;
            case "pubDate":
                episode.setPublishDate(parser.nextText().trim());
                break;
        }
    }

    private void readChannelField(XmlPullParser parser, String name, Feed feed)
            throws IOException, XmlPullParserException {
        switch (name) {
            case "title":
                if (feed.getName() == null) {
                    feed.setName(parser.nextText().trim());
                }
                break;
            case "description":
            // Whichever of the two tags appears first in the channel sets the feed description;
            // the other is then skipped.
            case "itunes:summary":
                if (feed.getDescription() == null) {
                    feed.setDescription(parser.nextText().trim());
                }
                break;
            case "itunes:author":
                if (feed.getAuthors() == null) {
                    feed.setAuthors(parser.nextText().trim());
                }
                break;
        }
    }

    /**
     * Fills what the item leaves to its feed, the timestamp (epoch seconds) and the id.
     */
    private Episode finish(Episode episode, Feed feed) {
        // Runs when the item closes, so it uses the feed name and image known at that point,
        // whether they came from the channel or were already on the feed.
        episode.setFeedID(feed.getId());
        episode.setFeedName(feed.getName());
        if (episode.getImage() == null) {
            episode.setImage(feed.getImageURL());
        }
        episode.setTimeStamp(toSeconds(episode.getDate()));
        // The id depends only on duration, date and title, so two items equal in all three get the
        // same id.
        episode.setId(episode.generateId(episode.getDuration(), episode.getDate(), episode.getTitle()));
        return episode;
    }

    private long toSeconds(String pubDate) {
        Date date;
        try {
            date = mRfc822.parse(pubDate);
        } catch (ParseException e) {
            date = DateFormatter.format(null, pubDate);
        }
        // Dates the RFC 822 pattern cannot read go to DateFormatter. Milliseconds become seconds:
        // 1500000000123 ms gives 1500000000. A date neither can read gives 0.
        return date != null ? date.getTime() / 1000 : 0;
    }
}
