/*
 * Runs the app's download service end to end against local HTTP servers. `setUp` points the
 * download directory at a temporary folder, and `serveFeed` and `serveBig` publish an RSS feed and
 * its enclosures. `subscribe` stores the feed through the provider and runs `UpdateService` until
 * it sends its auto-download intent. Screens the tests open send their commands through the shadow
 * application, where `nextCommand` picks them up so the test can pass them by hand to the single
 * `DownloadService` that `service()` builds and binds. Results are read back from the provider,
 * the files on disk, the log table and the notification manager.
 */
package com.brisarix.zcast.downloads;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.LocalServer;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.parsing.FeedParser;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.services.UpdateService;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.activities.EpisodeListActivity;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.NotificationsActivityNew;
import com.brisarix.zcast.ui.fragments.ActiveDownloadFragment;
import com.brisarix.zcast.ui.fragments.AllDownloadFragment;
import com.brisarix.zcast.ui.fragments.DownloadsFragment;
import com.brisarix.zcast.utilities.FileNameGenerator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads of episodes served from a local server: the download service, the Downloads tab and
 * Alerts, with the feed and episodes stored through the app's own subscribe and update.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsJobsTest {

    /**
     * Weekday names for `serveFeed`'s `pubDate`, chosen by `i % 7`: when the item number goes up
     * by one, its day of month goes down by one and the name moves along the array with it, so
     * item 1 gets "Fri" and item 2 "Thu".
     */
    private static final String[] DAYS = {"Sat", "Fri", "Thu", "Wed", "Tue", "Mon", "Sun"};
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();
    /**
     * Serves the feed and the small enclosures; tests set `statuses` on it to make one path fail.
     */
    private LocalServer mServer;
    private Application mApp;
    private byte[] mTone;
    private String mFeedUrl;
    private String mFirstLink;
    private HttpServer mBigServer;
    /**
     * Read on the big server's request threads and written by the test thread, hence volatile; 0
     * means serve normally.
     */
    private volatile int mBigStatus;
    /**
     * When true, the big server ignores any `Range` header and always sends the whole body.
     */
    private volatile boolean mNoRanges;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        mServer = new LocalServer();
        mApp = RuntimeEnvironment.getApplication();
        // The tone is the body of every enclosure that `serveFeed` publishes, and downloaded files
        // are compared with it byte for byte.
        mTone = Files.readAllBytes(Paths.get(getClass().getResource("/tone.mp3").toURI()));
        // Downloads land in the temporary folder, which is where `file(e)` looks for them.
        AppSetting.saveFileDirPath(mApp, mDir.getRoot().getAbsolutePath());
        AppSetting.setDiscoverGuideDisplayed(mApp, true);
        // Granted up front so that storage permission checks against the shadow application pass.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Components.destroyAll();
        mServer.close();
        // Only tests that called `serveBig` have this server.
        if (mBigServer != null) mBigServer.stop(0);
    }

    /** Item 1's enclosure, on a thread per request: a paused download's open response would hold up LocalServer. */
    private void serveBig(byte[] body) throws IOException {
        mBigServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBigServer.setExecutor(Executors.newCachedThreadPool());
        mBigServer.createContext("/", ex -> {
            // A nonzero `mBigStatus` answers with that status and a length of -1, which sends no
            // body; with 500 the download fails.
            if (mBigStatus != 0) {
                ex.sendResponseHeaders(mBigStatus, -1);
                ex.close();
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            // Takes the first digits before the dash as the start offset, so "bytes=1000-" gives
            // 1000; with no header, or with `mNoRanges` set, it starts at 0.
            int from = range == null || mNoRanges ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            // Answers 206 only for a nonzero offset, and the length is what remains: for the 16
            // MiB body resumed at 1000 that is 16777216 - 1000 bytes.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            } catch (IOException paused) {
                ex.close();
            }
        });
        mBigServer.start();
        // Must run before `serveFeed`, which gives item 1 this link whenever `mFirstLink` is set.
        mFirstLink = "http://127.0.0.1:" + mBigServer.getAddress().getPort() + "/big.mp3";
    }

    /** Items 1..n, 1 newest, on fixed dates, titles unique to the test; each enclosure the tone. */
    private void serveFeed(int items) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>");
        for (int i = 1; i <= items; i++) {
            mServer.files.put("/" + i + ".mp3", mTone);
            // Appending the temp folder's name to "Ep i" is what makes titles differ from one test
            // to the next.
            rss.append("<item><title>Ep ").append(i).append(mDir.getRoot().getName()).append("</title><pubDate>").append(DAYS[i % 7]).append(", ")
                    .append(28 - i).append(" Nov 2026 10:00:00 GMT</pubDate><enclosure url=\"")
                    .append(i == 1 && mFirstLink != null ? mFirstLink : mServer.url("/" + i + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        // `refresh` serves the feed again under the same path, so the update finds the same feed
        // URL with more items.
        mFeedUrl = mServer.put("/feed.xml", rss.append("</channel></rss>").toString());
    }

    /** FeedParser, subscribeToFeed and the update it starts; episodes newest first. */
    private List<Episode> subscribe(int items, int keep) throws Exception {
        serveFeed(items);
        // The `keep` number goes to `FeedParser` and becomes the feed's episode limit, which
        // `cleanupKeepsEpisodeCount` relies on. Subscribing records an update service start, and
        // the next line picks it up.
        ProviderHelper.subscribeToFeed(mApp, new FeedParser(keep).readFeed(mFeedUrl), true);
        runUpdate(shadowOf(mApp).getNextStartedService());
        // Items are numbered 1 newest, so `get(0)` is item 1 and `get(n-1)` is item n.
        return ProviderHelper.getAllEpisodes(mApp, mFeedUrl);
    }

    /** Runs an update to its end; returns the auto-download intent it sends last. */
    private Intent runUpdate(Intent update) {
        // Only the start command is run; the update's own work and the intents it sends are
        // awaited below.
        Components.create(Robolectric.buildService(UpdateService.class, update)).startCommand(0, 1);
        Intent[] auto = new Intent[1];
        Wait.until(() -> {
            // Drains every recorded service start and keeps the last auto-download intent. The
            // other intents are dropped here, so a later `nextCommand` does not see them.
            for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
                if (DownloadService.ACTION_DOWNLOAD_NEW_EPISODES.equals(i.getAction())) auto[0] = i;
            }
            return auto[0] != null;
        });
        return auto[0];
    }

    /** A refresh finding the feed grown to `items`: the new episodes are unlistened. */
    private Intent refresh(int items) {
        serveFeed(items);
        // Same feed URL as the subscription, so the update compares the grown feed against the
        // stored episodes.
        return runUpdate(new Intent(mApp, UpdateService.class).setAction(UpdateService.UPDATE_EPISODES_FOR_FEED)
                .putExtra(UpdateService.FEED_ID, mFeedUrl));
    }

    private Intent command(String action, String episodeId) {
        return new Intent(mApp, DownloadService.class).setAction(action).putExtra("episodeID", episodeId);
    }

    /** The next command a screen sent to the download service (binds carry no action). */
    private Intent nextCommand() {
        Intent i;
        // Skips started services that have no action. The screens also bind to the download
        // service, and the home screen starts the player service.
        while ((i = shadowOf(mApp).getNextStartedService()).getAction() == null) {
            // a bind, or the player service the home screen starts
        }
        // Any command that does have an action must target the download service.
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    private DownloadService service() {
        DownloadService service = Components.create(Robolectric.buildService(DownloadService.class)).get();
        // Every screen that binds to `DownloadService` from now on gets this same instance's
        // binder. The UI and the test therefore see one service, and its active download.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, DownloadService.class), service.onBind(null));
        return service;
    }

    private Episode episode(Episode e) {
        return ProviderHelper.getEpisodeFromProvider(mApp, e.getId());
    }

    private File file(Episode e) {
        // The expected path of an episode's download: its link turned into a file name by
        // `FileNameGenerator`, inside the temporary folder.
        return new File(mDir.getRoot(), FileNameGenerator.getFileNameFromLink(e.getLink()));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private int logRows(String where) {
        // A null `where` counts every row; the tests count rows by `status` value.
        try (Cursor c = mApp.getContentResolver().query(FeedsContract.URI_LOG_TABLE, null, where, null, null)) {
            return c.getCount();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        Wait.until(() -> {
            // The recycler is measured and laid out by hand at 1000 by 3000 pixels on each poll,
            // so holders get bound for the requested row without a real screen.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 3000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm(FragmentManager fm) {
        idle();
        ((DialogFragment) fm.findFragmentByTag("QuestionDialog")).getView().findViewById(R.id.negative_button).performClick();
    }

    private DownloadsFragment openDownloads(boolean listFirst) {
        // The setting decides the order of the Downloads tab's inner pages; with true, page 0 is
        // "ALL DOWNLOADS".
        AppSetting.setShowDownloadListFirst(mApp, listFirst);
        HomeActivity home = Components.activity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        return find(home.getSupportFragmentManager(), DownloadsFragment.class);
    }

    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ActionMode actionMode(AllDownloadFragment all) throws Exception {
        // Reads the private field directly; it is null whenever no action mode is open.
        Field f = AllDownloadFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(all);
    }

    /** J18: downloads from the detail screen and, queued behind it, an episode row; their effects. */
    @Test
    public void downloadFromDetailThenQueued() throws Exception {
        // A default playlist exists so that the finished downloads can be checked in queue 1 at
        // the end.
        ProviderHelper.addNewPlaylist(mApp, "Default", true);
        List<Episode> eps = subscribe(2, 4);
        Episode a = eps.get(0), b = eps.get(1);
        EpisodeDetailActivity detail = Components.activity(EpisodeDetailActivity.class,
                EpisodeDetailActivity.getStartingIntent(mApp, a.getId(), a.getTitle(), a.getImage())).setup().get();
        idle();
        detail.findViewById(R.id.listButtonDownload).performClick();
        // Both commands are collected before the service exists and are delivered in order below,
        // so b's command reaches a service that is already busy with a.
        Intent fromDetail = nextCommand();
        EpisodeListActivity episodes = Components.activity(EpisodeListActivity.class,
                new Intent(mApp, EpisodeListActivity.class).putExtra("feedID", mFeedUrl)).setup().get();
        RecyclerView list = (RecyclerView) episodes.findViewById(R.id.episodeListRecycler);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // `down_arrow` opens the row's actions first; without that, `listButtonDownload` would not
        // be the control shown.
        row(list, 1).findViewById(R.id.down_arrow).performClick();
        row(list, 1).findViewById(R.id.listButtonDownload).performClick();
        Intent fromRow = nextCommand();
        DownloadService service = service();
        service.onStartCommand(fromDetail, 0, 1);
        service.onStartCommand(fromRow, 0, 2);
        // Right after delivery b's status is 16, not 3: it waits behind a.
        assertEquals(16, episode(b).getDownloadStatus());
        Wait.until(() -> episode(b).getDownloadStatus() == 3 && service.getActiveDownload() == null);

        assertTrue(episode(a).isDownloaded());
        assertEquals(file(a).getAbsolutePath(), episode(a).getFilePath());
        assertArrayEquals(mTone, Files.readAllBytes(file(a).toPath()));
        // Both completions leave log rows with status 3, and notification 999 sums them up.
        Wait.until(() -> logRows("status=3") == 2 && notification(999) != null
                && "Downloaded 2 new episodes.".equals(shadowOf(notification(999)).getContentText()));
        assertTrue(ProviderHelper.episodeExistsInQueue(a.getId(), 1));
        assertTrue(ProviderHelper.episodeExistsInQueue(b.getId(), 1));
        // Clearing the pending notifications empties the whole log table, not just the rows with
        // status 3.
        service.onStartCommand(command(DownloadService.CLEAR_PENDING_NOTIFICATIONS, null), 0, 3);
        assertEquals(0, logRows(null));
    }

    /** J5 Active, J18 PAUSE: error -> Retry; paused -> Resume (tab, notification); cancel; resume. */
    @Test
    public void activeTabAndPause() throws Exception {
        // 16 MiB filled with `i % 251`; the pattern does not repeat on a 1000-byte step, so bytes
        // written at a wrong resume offset would fail the final array comparison.
        byte[] big = new byte[16 << 20];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
        serveBig(big);
        Episode a = subscribe(1, 4).get(0);
        // The first attempt gets a 500, which turns the tab's button into "Retry" and puts
        // "Failed" in notification 333.
        mBigStatus = 500;
        DownloadService service = service();
        ActiveDownloadFragment tab = find(openDownloads(false).getChildFragmentManager(), ActiveDownloadFragment.class);
        View active = tab.getView();
        idle();
        service.onStartCommand(command("DOWNLOAD", a.getId()), 0, 1);
        Wait.until(() -> "Retry".equals(text(active, R.id.pause_button_title)));
        assertEquals(a.getTitle(), text(active, R.id.active_download_title));
        assertTrue(shadowOf(notification(333)).getBigText().toString().startsWith("Failed"));

        mBigStatus = 0;
        // The "Retry" click sends a new command through the bound service, and the test delivers
        // it; the PAUSE that follows stops the transfer while the 16 MiB body is still streaming.
        active.findViewById(R.id.pause_button).performClick();
        service.onStartCommand(nextCommand(), 0, 2);
        service.onStartCommand(command("PAUSE", null), 0, 3);
        assertEquals(2, episode(a).getDownloadStatus());
        Wait.until(file(a)::exists);
        // Gives the streamed bytes time to reach the file before its length is compared with the
        // full body.
        Thread.sleep(200);
        idle();
        assertTrue(file(a).length() < big.length);
        assertEquals("Resume", text(active, R.id.pause_button_title));
        Notification paused = notification(333);
        assertEquals("Resume", paused.actions[0].title.toString());

        // Closing the card clears the service's active download while the partial file stays on
        // disk.
        active.findViewById(R.id.close_active_download_button).performClick();
        assertNull(service.getActiveDownload());
        assertEquals(View.GONE, active.findViewById(R.id.active_card).getVisibility());
        // Resuming asks only for the bytes after the saved length.
        try (FileOutputStream out = new FileOutputStream(file(a))) {
            out.write(big, 0, 1000);
        }
        // The paused notification's "Resume" action carries a saved intent, and delivering it
        // resumes the download.
        service.onStartCommand(shadowOf(paused.actions[0].actionIntent).getSavedIntent(), 0, 4);
        Wait.until(() -> logRows("status=3") == 1 && service.getActiveDownload() == null);
        assertArrayEquals(big, Files.readAllBytes(file(a).toPath()));

        // The tab's progress thread ends when the screen is destroyed.
        Field ticks = ActiveDownloadFragment.class.getDeclaredField("mExecutorService");
        ticks.setAccessible(true);
        Components.destroyAll();
        assertTrue(((ExecutorService) ticks.get(tab)).awaitTermination(5, TimeUnit.SECONDS));
    }

    /** A failed auto-download leaves the service free and the queue goes on; the chain retries it; its log row turns to 3. */
    @Test
    public void failedDownloadLeavesServiceFree() throws Exception {
        subscribe(1, 4);
        // Path "/2.mp3" belongs to item 2; with the feed grown to three items, `eps.get(1)` is
        // item 2 and `eps.get(2)` is item 3.
        mServer.statuses.put("/2.mp3", 500);
        Intent auto = refresh(3);
        List<Episode> eps = ProviderHelper.getAllEpisodes(mApp, mFeedUrl);
        DownloadService service = service();
        service.onStartCommand(auto, 0, 1);
        // Queued behind the failed episode 2, episode 3 still downloads.
        Wait.until(() -> episode(eps.get(2)).getDownloadStatus() == 3 && service.getActiveDownload() == null);
        // The failed episode ends with status 4 and a log row with status 4, while the service has
        // moved on.
        assertEquals(4, episode(eps.get(1)).getDownloadStatus());
        assertEquals(1, logRows("status=4"));

        mServer.statuses.clear();
        // Asking again for the already downloaded item 3 starts a run that also retries item 2,
        // now that the server answers it; its log row then changes from 4 to 3.
        service.onStartCommand(command("DOWNLOAD", eps.get(2).getId()), 0, 2);
        Wait.until(() -> episode(eps.get(1)).getDownloadStatus() == 3);
        Wait.until(() -> logRows("status=3") == 2 && service.getActiveDownload() == null);
        assertEquals(0, logRows("status=4"));
    }

    /** J18 auto-download after a refresh, Wi-Fi only: mobile data queues, Wi-Fi downloads. */
    @Test
    public void autoDownloadRespectsNetworkType() throws Exception {
        subscribe(1, 4);
        // With Wi-Fi only chosen and the active network set to mobile, the auto-download intent
        // should queue the new episode and leave it undownloaded.
        AppSetting.setNetworkChoice(mApp, AppSetting.Network.WIFI_ONLY);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Intent auto = refresh(2);
        assertEquals(DownloadService.ACTION_DOWNLOAD_NEW_EPISODES, auto.getAction());
        // Index 1 is item 2, the episode that `refresh(2)` added.
        Episode fresh = ProviderHelper.getAllEpisodes(mApp, mFeedUrl).get(1);
        DownloadService service = service();
        service.onStartCommand(auto, 0, 1);
        idle();
        // Status 16 and no file on disk: the episode is queued, not fetched.
        assertEquals(16, episode(fresh).getDownloadStatus());
        assertFalse(file(fresh).exists());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The same intent delivered again once the network reports Wi-Fi now downloads it.
        service.onStartCommand(auto, 0, 2);
        Wait.until(() -> logRows("status=3") == 1 && service.getActiveDownload() == null);
        assertEquals(3, episode(fresh).getDownloadStatus());
    }

    /** With 2 episodes to keep, a third download first deletes the oldest file. */
    @Test
    public void cleanupKeepsEpisodeCount() throws Exception {
        // Keep is 2, so a third finished download must push the oldest one out.
        List<Episode> eps = subscribe(3, 2);
        DownloadService service = service();
        // Downloads oldest first (item 3, then 2, then 1), so when item 1 finishes, item 3's file
        // is the one removed.
        for (int i = 2; i >= 0; i--) {
            Episode e = eps.get(i);
            service.onStartCommand(command("DOWNLOAD", e.getId()), 0, i);
            Wait.until(() -> episode(e).getDownloadStatus() == 3 && service.getActiveDownload() == null);
        }
        assertEquals(2, ProviderHelper.getTotalNumberOfDownloads(mApp, mFeedUrl));
        // Removal resets the status to 0 as well as deleting the file.
        assertEquals(0, episode(eps.get(2)).getDownloadStatus());
        assertFalse(file(eps.get(2)).exists());
        assertTrue(file(eps.get(0)).exists());
    }

    /** Resuming from a server that ignores ranges writes the whole body from the file's start. */
    @Test
    public void resumeFromServerWithoutRanges() throws Exception {
        serveBig(mTone);
        // The server then answers with 200 and the full body even when a `Range` is sent.
        mNoRanges = true;
        Episode a = subscribe(1, 4).get(0);
        // The 1000-byte partial file makes the service resume. Since the body comes back from byte
        // 0, the file matches the tone only if the service writes from the file's start rather
        // than appending.
        try (FileOutputStream out = new FileOutputStream(file(a))) {
            out.write(mTone, 0, 1000);
        }
        DownloadService service = service();
        service.onStartCommand(command("DOWNLOAD", a.getId()), 0, 1);
        Wait.until(() -> episode(a).getDownloadStatus() == 3 && service.getActiveDownload() == null);
        assertArrayEquals(mTone, Files.readAllBytes(file(a).toPath()));
    }

    /** J5 All, list first: resume, detail, delete file, action mode; a tab change ends the mode. */
    @Test
    public void allDownloadsTab() throws Exception {
        // With the default queue always used, "add to queue" from the action mode goes to queue 1
        // without asking.
        AppSetting.saveQueueChoice(mApp, AppSetting.QueueChoice.ALWAYS_USE_DEFAULT);
        List<Episode> eps = subscribe(2, 4);
        Episode a = eps.get(0), b = eps.get(1);
        DownloadService service = service();
        service.onStartCommand(command("DOWNLOAD", a.getId()), 0, 1);
        Wait.until(() -> episode(a).getDownloadStatus() == 3 && service.getActiveDownload() == null);
        // b was never started, so this PAUSE only marks it. The service's foreground state is
        // entered and left within this one command.
        service.onStartCommand(command("PAUSE", b.getId()), 0, 2);
        // With no download running, the pause leaves the foreground it entered.
        assertTrue(shadowOf(service).isForegroundStopped());

        DownloadsFragment tab = openDownloads(true);
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
        assertEquals("ALL DOWNLOADS", pager.getAdapter().getPageTitle(0));
        AllDownloadFragment all = find(tab.getChildFragmentManager(), AllDownloadFragment.class);
        RecyclerView list = (RecyclerView) all.getView().findViewById(R.id.downloadsRecycler);
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        // Row 1 is the paused b, whose resume button sends a command carrying b's id; row 0 is the
        // finished a, whose resume button is hidden.
        row(list, 1).findViewById(R.id.resume_button).performClick();
        assertEquals(b.getId(), nextCommand().getStringExtra("episodeID"));
        row(list, 1).performClick();
        Intent detail = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(b.getId(), detail.getStringExtra(EpisodeDetailActivity.KEY_EPISODE_ID));

        assertEquals(View.GONE, row(list, 0).findViewById(R.id.resume_button).getVisibility());
        row(list, 0).findViewById(R.id.completeFileDeleteButton).performClick();
        // After confirmation a's file is gone, its status is 0 and the list shrinks to b alone.
        confirm(all.getFragmentManager());
        assertFalse(file(a).exists());
        assertEquals(0, episode(a).getDownloadStatus());
        assertFalse(episode(a).isDownloaded());
        Wait.until(() -> list.getAdapter().getItemCount() == 1);

        row(list, 0).performLongClick();
        ActionMode mode = actionMode(all);
        mode.getMenu().performIdentifierAction(R.id.menu_item_select_all, 0);
        // Select all with one row left titles the mode "1"; adding to queue then ends the mode.
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_item_add_to_queue, 0);
        assertTrue(ProviderHelper.episodeExistsInQueue(b.getId(), 1));
        assertNull(actionMode(all));
        row(list, 0).performLongClick();
        // Changing the inner page ends an open action mode, so the field is null again.
        pager.setCurrentItem(1);
        idle();
        assertNull(actionMode(all));
        pager.setCurrentItem(0);
        row(list, 0).performLongClick();
        // Deleting through the action mode also asks for confirmation, and afterwards b's status
        // is 0.
        actionMode(all).getMenu().performIdentifierAction(R.id.menu_item_delete_download, 0);
        confirm(all.getFragmentManager());
        assertEquals(0, episode(b).getDownloadStatus());
    }

    /** J6: a failed auto-download is listed in Alerts; a tap retries it and clears the row. */
    @Test
    public void alertsRetryFailedAutoDownload() throws Exception {
        subscribe(1, 4);
        mServer.statuses.put("/2.mp3", 500);
        Intent auto = refresh(2);
        Episode fresh = ProviderHelper.getAllEpisodes(mApp, mFeedUrl).get(1);
        DownloadService service = service();
        service.onStartCommand(auto, 0, 1);
        // The failed auto-download of item 2 leaves one log row with status 4, which Alerts lists.
        Wait.until(() -> logRows("status=4") == 1);

        HomeActivity home = Components.activity(HomeActivity.class).setup().get();
        // The badge on the home screen opens `NotificationsActivityNew`, which the test then
        // builds from the recorded intent.
        home.findViewById(R.id.notification_badge).performClick();
        Intent alerts = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationsActivityNew.class.getName(), alerts.getComponent().getClassName());
        NotificationsActivityNew screen = Components.activity(NotificationsActivityNew.class, alerts).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(fresh.getTitle(), text(row(list, 0), R.id.episodeTitleLabel));

        mServer.statuses.clear();
        row(list, 0).performClick();
        // The row's tap removes the failed log row at once and sends a download command, which the
        // test delivers to the service.
        assertEquals(0, logRows("status=4"));
        service.onStartCommand(nextCommand(), 0, 2);
        Wait.until(() -> logRows("status=3") == 1 && service.getActiveDownload() == null);
        assertEquals(3, episode(fresh).getDownloadStatus());
    }
}
