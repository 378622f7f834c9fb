/*
 * Robolectric tests that store feeds, episodes, play queues and bookmarks through ProviderHelper
 * and read them back, and that drive the feeds provider directly through a ContentResolver. They
 * also check that a version-1 episodes database is upgraded. Each test builds its episodes with
 * the episode helper and compares order through the ids list. All tests share the application and
 * the FEED id. The After hook clears play queue state so it does not carry into the next test.
 */
package com.brisarix.zcast.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brisarix.zcast.Wait;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.model.BookmarkLocal;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * FeedsProvider and ProviderHelper: feeds, episodes, play queues and bookmarks stored and read
 * back, and the provider used directly through a ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Serves as the feed id, the feed URL and the host prefix for episode links, so every saved
     * episode belongs to this one feed.
     */
    private static final String FEED = "http://127.0.0.1/provider-test.xml";

    /**
     * Supplies the content resolver, the database path and, through shadowOf, the record of
     * services the code starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The play queue manager outlives a test: later tests get a new one, as a new process would. */
    @After
    public void dropPlayQueueManager() throws Exception {
        // Pending async tasks finish before the reset, so none of them completes against the play
        // queue manager that the next test gets.
        Wait.forAsyncTasks();
        Singletons.reset();
    }

    @Test
    public void subscribeSaveEpisodesAndUnsubscribe() {
        Feed feed = new Feed(FEED, "Test Cast", "Someone", FEED, null, "http://127.0.0.1/art.png", "News");
        assertTrue(ProviderHelper.subscribeToFeed(app, feed, false));
        // Subscribing starts UpdateService to fetch this feed's episodes, and the feed is named by
        // its id in the FEED_ID extra.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.UPDATE_EPISODES_FOR_FEED, update.getAction());
        assertEquals(FEED, update.getStringExtra("FEED_ID"));
        assertEquals("Test Cast", ProviderHelper.getFeedFromProvider(app, FEED).getName());

        // A feed's first episodes count as listened: nothing is new.
        assertEquals(0, ProviderHelper.saveEpisodes(app, Arrays.asList(episode("e2", 2000), episode("e1", 1000))));
        assertEquals(0, ProviderHelper.getNewEpisodeCountOfFeed(app, FEED));
        // The feed's last update takes the publish date of e2, the episode with the highest time
        // stamp (2000 against 1000).
        assertEquals("Mon, 01 Jan 2024 00:00:e2", ProviderHelper.getFeedFromProvider(app, FEED).getLastUpdate());
        // A later refresh adds one unlistened episode; an episode already stored is not doubled.
        assertEquals(1, ProviderHelper.saveEpisodes(app, Arrays.asList(episode("e3", 3000), episode("e2", 2000))));
        // One new episode: e3 is counted, and the second copy of e2 adds nothing.
        assertEquals(1, ProviderHelper.getFeedFromProvider(app, FEED).getNumberOfNewEpisodes());
        // Episodes come back newest first by time stamp: 3000, 2000, 1000.
        assertEquals(Arrays.asList("e3", "e2", "e1"), ids(ProviderHelper.getAllEpisodes(app, FEED)));

        Episode e3 = ProviderHelper.getEpisodeFromProvider(app, "e3");
        // Marking e3 listened updates one row and brings the feed's new count from 1 to 0.
        assertEquals(1, ProviderHelper.markEpisode(app, e3, 1));
        assertEquals(0, ProviderHelper.getFeedFromProvider(app, FEED).getNumberOfNewEpisodes());

        // The queue must exist before anything is appended to it; the first queue created gets id
        // 1.
        ProviderHelper.addNewPlaylist(app, "Default Play Queue", true);
        assertTrue(ProviderHelper.appendEpisodeToPlaylist(app, FEED, "e3", 1));
        // The feed is fetched by row id as well as by feed id, so the test can show that
        // unsubscribing removes it under both keys.
        long row = ProviderHelper.getFeedFromProvider(app, FEED).getRowId();
        assertEquals("Test Cast", ProviderHelper.getFeedFromProvider(app, row).getName());
        assertTrue(ProviderHelper.unSubscribeFeed(app, FEED));
        assertNull(ProviderHelper.getFeedFromProvider(app, FEED));
        assertNull(ProviderHelper.getFeedFromProvider(app, row));
        // Unsubscribing also removes the feed's episodes and the e3 entry it had in queue 1.
        assertEquals(0, ProviderHelper.getEpisodeCountOfFeed(app, FEED));
        assertEquals(0, ProviderHelper.getQueueItemsCount(1));
    }

    @Test
    public void queuesAndBookmarks() {
        // Episodes are saved without a subscription; the test needs only their rows.
        ProviderHelper.saveEpisodes(app, Arrays.asList(episode("a", 3), episode("b", 2), episode("c", 1)));
        assertTrue(ProviderHelper.addNewPlaylist(app, "Default Play Queue", true));
        for (String id : new String[]{"a", "b", "c"}) {
            assertTrue(ProviderHelper.appendEpisodeToPlaylist(app, FEED, id, 1));
        }
        // The same episode is not queued twice.
        assertFalse(ProviderHelper.appendEpisodeToPlaylist(app, FEED, "b", 1));
        // Move c between a and b; b is the one being played.
        ProviderHelper.updatePlayOrder(app, ProviderHelper.getEpisodeFromProvider(app, "c"), 1, 0.5);
        // Marks b as the episode being played in queue 1.
        ProviderHelper.saveCurrentEpisode(1, "b");
        PlayQueue queue = ProviderHelper.getPlayQueueWithItems(1);
        // With c given play order 0.5 the order is a, c, b, and the selected index 2 follows b to
        // its new position.
        assertEquals(Arrays.asList("a", "c", "b"), ids(queue.getItems()));
        assertEquals(2, queue.getSelectedItemIndex());

        // A second queue takes the selection; deleting it gives it back to queue 1.
        assertTrue(ProviderHelper.addNewPlaylist(app, "Commute", true));
        // The new queue is created as selected, so it takes the selection from queue 1.
        PlayQueue commute = ProviderHelper.getPlayQueue(2);
        assertTrue(commute.isSelected());
        assertFalse(ProviderHelper.getPlayQueue(1).isSelected());
        // a is already in queue 1, yet it can be added here: the duplicate check applies within
        // one queue only.
        assertTrue(ProviderHelper.appendEpisodeToPlaylist(app, FEED, "a", 2));
        assertTrue(ProviderHelper.deletePlayQueue(app, commute));
        assertNull(ProviderHelper.getPlayQueue(2));
        // Deleting queue 2 returns the selection to queue 1 and leaves its three items untouched.
        assertTrue(ProviderHelper.getPlayQueue(1).isSelected());
        assertEquals(3, ProviderHelper.getQueueItemsCount(1));
        // A queue row without an episode id is passed over, last row too.
        assertTrue(ProviderHelper.appendEpisodeToPlaylist(app, FEED, "", 1));
        // The row with an empty episode id is accepted when appended but left out when the queue's
        // items are read.
        assertEquals(Arrays.asList("a", "c", "b"), ids(ProviderHelper.getPlayQueueWithItems(1).getItems()));

        BookmarkLocal bookmark = new BookmarkLocal();
        // The caller picks the bookmark id, and getBookmark and deleteBookmark look the bookmark
        // up by it.
        bookmark.setId(42);
        bookmark.setEpisodeId("a");
        bookmark.setEpisodeTitle("Episode a");
        bookmark.setTime(61000);
        bookmark.setText("the good part");
        assertTrue(ProviderHelper.saveBookmark(app, bookmark, false));
        BookmarkLocal read = ProviderHelper.getBookmark(app, 42);
        assertEquals("the good part", read.getText());
        assertEquals(61000, read.getTime());
        assertEquals(1, ProviderHelper.getAllBookmarks(app).size());
        assertTrue(ProviderHelper.deleteBookmark(app, 42, false));
        assertTrue(ProviderHelper.getAllBookmarks(app).isEmpty());
    }

    @Test
    public void providerThroughAContentResolver() {
        // Calls go to the feeds provider through the application's resolver rather than through
        // ProviderHelper.
        ContentResolver resolver = app.getContentResolver();
        ContentValues feed = new ContentValues();
        feed.put("ID", FEED);
        feed.put("NAME", "Test Cast");
        Uri feedUri = resolver.insert(FeedsContract.URI_SUBSCRIPTION_TABLE, feed);
        // The URI returned by insert names one feed, so getType gives the single-item MIME type.
        assertEquals(FeedsContract.Subscriptions.CONTENT_FEED_ITEM, resolver.getType(feedUri));
        Cursor cursor = resolver.query(feedUri, Projections.Feeds.ALL, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Test Cast", cursor.getString(cursor.getColumnIndex("NAME")));
        // NO_OF_EPISODES_TO_KEEP was not put, so the 4 comes from the table's default.
        assertEquals(4, cursor.getInt(cursor.getColumnIndex("NO_OF_EPISODES_TO_KEEP")));
        cursor.close();

        // Tests the round trip: toContentValues writes the row and fromCursor reads the same id
        // back.
        Uri episodeUri = resolver.insert(FeedsContract.URI_EPISODES_TABLE, episode("e1", 1000).toContentValues());
        cursor = resolver.query(episodeUri, Projections.Episodes.ALL, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("e1", Episode.fromCursor(cursor).getId());
        cursor.close();
        // An update through the episode's own URI tells the episodes table's observers.
        int[] changes = {0};
        // notifyForDescendants is true, so a change on an item URI below the table URI also
        // reaches this observer; the count sits in an array because the anonymous class can only
        // capture effectively final locals.
        resolver.registerContentObserver(FeedsContract.URI_EPISODES_TABLE, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        ContentValues listened = new ContentValues();
        listened.put("LISTENED", 1);
        assertEquals(1, resolver.update(episodeUri, listened, null, null));
        // One update gives exactly one notification.
        assertEquals(1, changes[0]);
        try {
            resolver.delete(FeedsContract.URI_EPISODES_TABLE, null, null);
            fail("deleting every episode needs a selection");
        } catch (IllegalArgumentException expected) {
        }
        // With a selection the delete goes through and removes only e1, the one episode of FEED.
        assertEquals(1, resolver.delete(FeedsContract.URI_EPISODES_TABLE, "FEED_ID=?", new String[]{FEED}));
        assertEquals(1, resolver.delete(FeedsContract.URI_SUBSCRIPTION_TABLE, "ID=?", new String[]{FEED}));
        // A null projection asks for all columns; only the row count matters here.
        cursor = resolver.query(FeedsContract.URI_SUBSCRIPTION_TABLE, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    /** An episodes database of version 1, without FILE_PATH and DURATION_MILLIS, is brought up to date. */
    @Test
    public void versionOneEpisodesDatabaseUpgrades() {
        // The database file is created before the provider opens it, so the provider finds an
        // existing schema at version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("episodes.db"), null);
        old.execSQL("CREATE TABLE episodesTable(ID TEXT PRIMARY KEY NOT NULL, FEED_ID TEXT NOT NULL,"
                + " TITLE TEXT DEFAULT 'unknown', DOWNLOAD_URL TEXT NOT NULL, AUTHOR TEXT DEFAULT 'unknown',"
                + " DESCRIPTION TEXT DEFAULT 'unknown', DURATION TEXT DEFAULT 'unknown', CATEGORY INTEGER DEFAULT 0,"
                + " TYPE TEXT, PUBLISH_DATE TEXT, TIME_STAMP INTEGER, IMAGE_URL TEXT, DOWNLOAD_STATUS INTEGER DEFAULT 0,"
                + " NOTIFICATIONS_ENABLED INTEGER DEFAULT 0, DOWNLOAD_PERCENTAGE INTEGER DEFAULT 0,"
                + " DOWNLOADED INTEGER DEFAULT 0, PAUSED_POSITION INTEGER DEFAULT 0, LISTENED INTEGER DEFAULT 0,"
                + " PLAYBACK_SPEED REAL DEFAULT 1, SHOW_NOTES TEXT, DOWNLOADED_DATA TEXT DEFAULT 'unknown')");
        // Only the NOT NULL columns get values; every other column keeps its default or stays
        // null.
        old.execSQL("INSERT INTO episodesTable(ID, FEED_ID, DOWNLOAD_URL) VALUES('old', '" + FEED + "', 'http://127.0.0.1/old.mp3')");
        // Opening a file at version 1 makes the provider's helper run its upgrade steps.
        old.setVersion(1);
        old.close();

        // The FILE_PATH column that the upgrade adds gives the old row the default "-----".
        assertEquals("-----", ProviderHelper.getEpisodeFromProvider(app, "old").getFilePath());
        ProviderHelper.saveEpisodes(app, Arrays.asList(episode("e1", 1000)));
        // The old row's TIME_STAMP was never set, and it sorts after e1.
        assertEquals(Arrays.asList("e1", "old"), ids(ProviderHelper.getAllEpisodes(app, FEED)));
    }

    /**
     * The publish date ends with the id, so the test can tell from getLastUpdate which episode
     * supplied it.
     */
    private static Episode episode(String id, long timeStamp) {
        Episode episode = new Episode();
        episode.setId(id);
        episode.setFeedID(FEED);
        episode.setTitle("Episode " + id);
        episode.setLink("http://127.0.0.1/" + id + ".mp3");
        episode.setPublishDate("Mon, 01 Jan 2024 00:00:" + id);
        episode.setTimeStamp(timeStamp);
        return episode;
    }

    /**
     * Keeps the list order, so the assertions check ordering as well as membership.
     */
    private static List<String> ids(List<Episode> episodes) {
        List<String> ids = new ArrayList<>();
        for (Episode episode : episodes) {
            ids.add(episode.getId());
        }
        return ids;
    }
}
