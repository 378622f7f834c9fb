/*
 * Checks each parser against fixed documents served over HTTP by a LocalServer that is opened
 * before and closed after every test. RSS goes through FeedParser into a Feed, which EpisodeParser
 * then turns into episodes, so the feed must be read first. Atom top charts go through
 * CategoryParser, iTunes search JSON through ITunesJSONParser, and OPML through OPMLWriter and
 * back through OPMLReader via a real file. Every parser is handed a URL from the server, so each
 * test covers the fetch as well as the parsing.
 */
package com.brisarix.zcast.parsing;

import android.content.Context;

import com.brisarix.zcast.LocalServer;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.ITunesEntry;
import com.brisarix.zcast.model.OPMLItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The parsers against documents served from a local HTTP server, and the OPML file round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Two items in document order, oldest first. Only the newer one has itunes:duration,
     * content:encoded and its own image, so the older one exercises each fallback. The two
     * pubDates use different zone styles: a numeric +0000 and GMT.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>Test Cast</title><link>http://example.com</link>"
            + "<description>About things</description><itunes:author>Jo Host</itunes:author>"
            + "<itunes:image href=\"http://example.com/art.jpg\"/><itunes:category text=\"Technology\"/>"
            + "<item><title>Older</title><description>old one</description>"
            + "<pubDate>Mon, 14 Apr 2014 16:54:50 +0000</pubDate>"
            + "<enclosure url=\"http://example.com/1.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>"
            + "<item><title>Newer</title><description>new one</description>"
            + "<content:encoded><![CDATA[<b>notes</b>]]></content:encoded>"
            + "<pubDate>Tue, 15 Apr 2014 10:00:00 GMT</pubDate><itunes:duration>3725</itunes:duration>"
            + "<itunes:image href=\"http://example.com/ep2.jpg\"/>"
            + "<enclosure url=\"http://example.com/2.mp3\" type=\"audio/mpeg\" length=\"200\"/></item>"
            + "</channel></rss>";

    /**
     * The first entry has images of heights 55 and 170 to test which one is chosen. The second
     * entry has no image at all, to test the null case.
     */
    private static final String ATOM = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<feed xmlns:im=\"http://itunes.apple.com/rss\" xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<id>https://itunes.apple.com/us/rss/toppodcasts/limit=50/xml</id>"
            + "<title>iTunes Store: Top Podcasts</title><author><name>iTunes Store</name></author>"
            + "<entry><id im:id=\"123\">https://itunes.apple.com/us/podcast/first/id123?mt=2</id>"
            + "<title>First - Artist</title><im:name>First</im:name><summary>First summary</summary>"
            + "<im:image height=\"55\">http://img/55.png</im:image>"
            + "<im:image height=\"170\">http://img/170.png</im:image></entry>"
            + "<entry><id im:id=\"456\">https://itunes.apple.com/us/podcast/second/id456?mt=2</id>"
            + "<title>Second - Artist</title><im:name>Second</im:name><summary>Second summary</summary>"
            + "</entry></feed>";

    /**
     * A single result that carries both artwork sizes plus the feedUrl the parser keys the feed
     * on.
     */
    private static final String SEARCH = "{\"resultCount\":1,\"results\":[{\"collectionId\":123,"
            + "\"collectionName\":\"First\",\"artistName\":\"Artist\","
            + "\"feedUrl\":\"http://example.com/first.xml\",\"artworkUrl100\":\"http://img/100.jpg\","
            + "\"artworkUrl600\":\"http://img/600.jpg\",\"primaryGenreName\":\"Comedy\"}]}";

    /**
     * A fresh server for every test, so paths put in one test are never seen by another.
     */
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void feedAndEpisodes() throws Exception {
        String url = mServer.put("/feed.xml", RSS);
        // The 5 given to FeedParser comes back as getEpisodesToKeep, and both the id and the URL
        // are the address the feed was read from.
        Feed feed = new FeedParser(5).readFeed(url);
        assertEquals(url, feed.getId());
        assertEquals(url, feed.getUrl());
        assertEquals("Test Cast", feed.getName());
        assertEquals("About things", feed.getDescription());
        assertEquals("Jo Host", feed.getAuthors());
        assertEquals("http://example.com/art.jpg", feed.getImageURL());
        assertEquals("Technology", feed.getGenre());
        assertEquals(2, feed.getTotalEpisode());
        assertEquals(5, feed.getEpisodesToKeep());

        ArrayList<Episode> episodes = new EpisodeParser().parse(feed);
        assertEquals(2, episodes.size());
        // Episodes come out newest first, the reverse of their order in the document.
        Episode newer = episodes.get(0);
        Episode older = episodes.get(1);
        assertEquals("Newer", newer.getTitle());
        // 10:00:00 GMT on 15 Apr 2014 is 1397556000 s. The older item, at 16:54:50 +0000 the day
        // before, is 61510 s (17 h 5 min 10 s) earlier: 1397494490.
        assertEquals(1397556000L, newer.getTimeStamp());
        assertEquals(1397494490L, older.getTimeStamp());
        // The publish date keeps only the day part, trailing space included, and drops the time.
        assertEquals("Tue, 15 Apr 2014 ", newer.getPublishDate());
        assertEquals("http://example.com/2.mp3", newer.getLink());
        assertEquals("audio/mpeg", newer.getType());
        // 3725 s is 1 h 2 min 5 s, shown zero-padded. The older item has no itunes:duration, so it
        // gets VALUE_UNKNOWN.
        assertEquals("01:02:05", newer.getDuration());
        assertEquals(Episode.VALUE_UNKNOWN, older.getDuration());
        assertEquals("<b>notes</b>", newer.getShowNotes());
        assertEquals("http://example.com/ep2.jpg", newer.getImage());
        // The older item has no image of its own and inherits the channel's itunes:image.
        assertEquals("http://example.com/art.jpg", older.getImage());
        assertEquals(url, older.getFeedID());
        assertEquals("Test Cast", older.getFeedName());
        // Each episode's date is the feed's last update, not its own pubDate.
        assertEquals(feed.getLastUpdate(), newer.getDate());
        assertNotEquals(newer.getId(), older.getId());

        // A second parse of the same feed yields the same ids in the same order, so ids are stable
        // across parses.
        ArrayList<Episode> again = new EpisodeParser().parse(feed);
        assertEquals(newer.getId(), again.get(0).getId());
        assertEquals(older.getId(), again.get(1).getId());

        try {
            // Plain text is served here; any exception from readFeed satisfies the test.
            new FeedParser(5).readFeed(mServer.put("/bad.xml", "this is not a feed"));
            fail("a document that is not RSS must not parse");
        } catch (Exception expected) {
        }
    }

    /** An ISO date ending in Z is UTC, whatever the device's zone. */
    @Test
    public void isoPubDateIsUtc() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            // This is the same instant as the older RSS item. If the Z were read in the +02:00
            // default zone, the stamp would come out 7200 lower.
            String url = mServer.put("/iso.xml", "<rss version=\"2.0\"><channel><title>Iso</title><item><title>One</title>"
                    + "<pubDate>2014-04-14T16:54:50Z</pubDate><enclosure url=\"http://example.com/1.mp3\"/></item></channel></rss>");
            assertEquals(1397494490L, new EpisodeParser().parse(new FeedParser(5).readFeed(url)).get(0).getTimeStamp());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void topPodcastsAndSearch() throws Exception {
        List<ITunesEntry> entries = new CategoryParser().parse(mServer.put("/top.xml", ATOM));
        assertEquals(2, entries.size());
        assertEquals("https://itunes.apple.com/us/podcast/first/id123?mt=2", entries.get(0).getId());
        assertEquals("First", entries.get(0).getTitle());
        assertEquals("First summary", entries.get(0).getSummary());
        // Of the heights 55 and 170, the 170 image is chosen. The second entry, which has no
        // im:image, yields null.
        assertEquals("http://img/170.png", entries.get(0).getImgUrl());
        assertNull(entries.get(1).getImgUrl());

        // The id and the URL both come from feedUrl, and the image comes from artworkUrl600 rather
        // than artworkUrl100.
        ArrayList<Feed> feeds = new ITunesJSONParser().parse(mServer.put("/search", SEARCH));
        assertEquals(1, feeds.size());
        Feed feed = feeds.get(0);
        assertEquals("http://example.com/first.xml", feed.getId());
        assertEquals("http://example.com/first.xml", feed.getUrl());
        assertEquals("First", feed.getName());
        assertEquals("Artist", feed.getAuthors());
        assertEquals("http://img/600.jpg", feed.getImageURL());
        assertEquals("Comedy", feed.getGenre());
        // url() addresses the document already put at /search, and parseSingle returns its first
        // result.
        assertEquals("http://example.com/first.xml",
                new ITunesJSONParser().parseSingle(mServer.url("/search")).getUrl());

        // With zero results, parse gives an empty list and parseSingle gives null.
        String empty = mServer.put("/empty", "{\"resultCount\":0,\"results\":[]}");
        assertTrue(new ITunesJSONParser().parse(empty).isEmpty());
        assertNull(new ITunesJSONParser().parseSingle(empty));
    }

    @Test
    public void opmlRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<OPMLItem> items = new ArrayList<>();
        OPMLItem item = new OPMLItem();
        item.setTitle("Test Cast");
        item.setText("About things");
        item.setUrl("http://example.com/feed.xml");
        items.add(item);

        // writeToOPML returns the path of the file it wrote. Reading that file back must give one
        // outline with the same title, text and URL.
        String path = OPMLWriter.writeToOPML(context, items);
        ArrayList<OPMLItem> read = new OPMLReader(context).readDocument(new File(path));
        assertEquals(1, read.size());
        assertEquals("Test Cast", read.get(0).getTitle());
        assertEquals("About things", read.get(0).getText());
        assertEquals("http://example.com/feed.xml", read.get(0).getUrl());
    }
}
