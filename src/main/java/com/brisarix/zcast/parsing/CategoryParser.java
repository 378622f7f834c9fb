/*
 * Fetches an iTunes top-podcasts Atom feed and reads it with a pull parser. While inside an entry
 * it gathers id, name, summary and image, and it adds one ITunesEntry when that entry closes. All
 * four values are reset at every entry start, so nothing carries over from one entry to the next.
 */
package com.brisarix.zcast.parsing;

import com.brisarix.zcast.model.ITunesEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an iTunes top-podcasts Atom feed into entries, in feed order. The title is the entry's
 * im:name (its Atom title adds the artist), the image the last im:image given, which iTunes lists
 * from smallest to largest.
 */
public class CategoryParser {

    public List<ITunesEntry> parse(String url) throws IOException, XmlPullParserException {
        List<ITunesEntry> entries = new ArrayList<>();
        InputStream in = FeedParser.openUrl(url);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document itself.
            parser.setInput(in, null);
            boolean inEntry = false;
            String id = null, title = null, summary = null, image = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Tags outside an entry, such as the feed's own id and title, are ignored
                    // because inEntry is still false.
                    if (name.equals("entry")) {
                        inEntry = true;
                        // Cleared so that an entry missing, say, its summary gets null instead of
                        // the previous entry's summary.
                        id = title = summary = image = null;
                    } else if (inEntry) {
                        switch (name) {
                            case "id":
                                id = parser.nextText().trim();
                                break;
                            case "im:name":
                                title = parser.nextText().trim();
                                break;
                            case "title":
                                // Either order ends with the im:name value: if title comes first,
                                // im:name overwrites it later; if im:name comes first, this branch
                                // leaves it alone.
                                if (title == null) {
                                    title = parser.nextText().trim();
                                }
                                break;
                            case "summary":
                                summary = parser.nextText().trim();
                                break;
                            case "im:image":
                                // Each im:image overwrites the last one, so the final image listed
                                // is the one kept.
                                image = parser.nextText().trim();
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    inEntry = false;
                    entries.add(new ITunesEntry(id, title, summary, image));
                }
                eventType = parser.next();
            }
        } finally {
            // Closed in finally, so a parse error still releases the connection stream.
            in.close();
        }
        return entries;
    }
}
