/*
 * Drives the episode screens, the update service, the auto-refresh receiver and OPML import and
 * export end to end under Robolectric, with feed bodies served from a LocalServer. Each test
 * builds RSS text with rss(), puts it on the server, subscribes through ProviderHelper and then
 * runs the UpdateService start that the app queued, which nextUpdateServiceIntent picks out of the
 * shadow application's started-service queue. Progress is observed through local broadcasts
 * collected by listen(). The UI is driven by clicking views and by tapping entries in popups and
 * dialogs, located with find and tapListEntry. setUp must run before any helper, because the
 * helpers share mApp and mServer; tearDown destroys everything Components created before the
 * server closes.
 */
package com.brisarix.zcast.episodes;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.LocalServer;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.parsing.FeedParser;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.receivers.CastBackUpdateReceiver;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.services.UpdateService;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.activities.EpisodeListActivity;
import com.brisarix.zcast.ui.activities.InitActivity;
import com.brisarix.zcast.ui.activities.OPMLExportActivity;
import com.brisarix.zcast.ui.activities.OPMLImportActivity;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.IntentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Episode list and detail, refresh, the auto-refresh alarm and OPML import/export, against feeds
 * served from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesJobsTest {

    /**
     * The Robolectric application; its shadow records the services, activities and popup windows
     * the app starts, and tests read those queues in order.
     */
    private Application mApp;
    /**
     * Holds feed bodies by path; put returns the URL that the app then fetches, and statuses can
     * force an HTTP status for a path.
     */
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = new LocalServer();
        // Granted up front, so code that checks these permissions proceeds during subscribe,
        // import and export.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // As on a device, the public folders (Podcasts) lie under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        // Components are destroyed before the server closes, so no activity or service created in
        // a test outlives it.
        Components.destroyAll();
        mServer.close();
    }

    /**
     * Builds an RSS 2.0 feed titled name with one item per number. Item i gets the title "name i",
     * show notes "notes i", a pubDate whose day is 0 followed by i, and an enclosure URL ending in
     * name, i and ".mp3". For example, rss("Listy", 3) yields "Listy 3" with notes "notes 3", day
     * 03 and enclosure Listy3.mp3. A higher number means a later date, which is why "Listy 5" is
     * row 0 in the list test. The day stays two digits only for i from 1 to 9.
     */
    private static String rss(String name, int... items) {
        StringBuilder b = new StringBuilder("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/"
                + "modules/content/\"><channel><title>" + name + "</title>");
        for (int i : items) {
            // The first two placeholders take name and i in order; %2$d and %1$s reuse them later
            // in the notes, the date and the enclosure.
            b.append(String.format("<item><title>%s %d</title><content:encoded><![CDATA[<p>notes %2$d</p>]]>"
                    + "</content:encoded><pubDate>Mon, 0%2$d Jun 2020 10:00:00 GMT</pubDate>"
                    + "<enclosure url=\"http://127.0.0.1/%1$s%2$d.mp3\" type=\"audio/mpeg\"/></item>", name, i));
        }
        return b.append("</channel></rss>").toString();
    }

    /** Subscribes as the app does: parsed feed, ProviderHelper, then the service it starts. */
    private void subscribe(String url, int episodes) throws Exception {
        // subscribeToFeed must report success; the app then queues an UpdateService start, which
        // this helper runs itself.
        assertTrue(ProviderHelper.subscribeToFeed(mApp, new FeedParser(5).readFeed(url), true));
        // Registered before the service runs, so an UPDATE_COMPLETED sent while startCommand is
        // still running is not missed.
        List<String> done = listen(UpdateService.UPDATE_COMPLETED);
        startUpdateService(nextUpdateServiceIntent());
        // Exactly one completion is awaited. For example, subscribe(url, 2) on rss("Listy", 1, 2)
        // then expects 2 stored episodes.
        Wait.until(() -> done.size() == 1);
        assertEquals(episodes, ProviderHelper.getEpisodeCountOfFeed(mApp, url));
    }

    /** The next service intent the app sent to UpdateService (others, e.g. downloads, skipped). */
    private Intent nextUpdateServiceIntent() {
        // Pops started services in order until one targets UpdateService; the intents passed over
        // are consumed and lost. An empty queue returns null and ends the loop with a
        // NullPointerException rather than an assertion.
        Intent intent;
        do {
            intent = shadowOf(mApp).getNextStartedService();
        } while (!UpdateService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private UpdateService startUpdateService(Intent intent) {
        // Builds the service with the intent, registers it with Components for teardown and runs
        // onStartCommand with flags 0 and startId 1. The service is returned so callers can
        // inspect its foreground state or send it further commands, as the OPML retry does with
        // startId 2.
        return Components.create(Robolectric.buildService(UpdateService.class, intent)).startCommand(0, 1).get();
    }

    private Episode episode(String url, String title) {
        // Queries the provider on every call, so callers call it again after each action to assert
        // on the stored state; it returns the first episode with that title, or null.
        for (Episode e : ProviderHelper.getAllEpisodes(mApp, url)) {
            if (e.getTitle().equals(title)) {
                return e;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search: the view itself when it matches, otherwise the first match among the
        // children in order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        T found = null;
        // The loop stops at the first non-null result, and it never runs for a view that is not a
        // ViewGroup.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    /** Taps the entry with this text in a list (popup menu or file chooser). */
    private static void tapListEntry(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Popup menus hold MenuItems and are matched by title; file chooser entries are
            // matched by String.valueOf of the adapter item.
            String label = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : String.valueOf(item);
            if (label.equals(text)) {
                // Clicks with a null view and the adapter's own item id; only the first entry with
                // that label is clicked.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Runs the work the click posted, such as opening a submenu or listing a folder,
                // before the caller's next step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private void popupTap(String text) {
        // Always the most recent popup, so after "Filter" opens its submenu, the next tap lands in
        // that submenu.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        tapListEntry(find(popup.getContentView(), ListView.class), text);
    }

    private static int rows(FragmentActivity activity) {
        // Counts adapter items, not laid-out rows, so it reflects the loaded data even before
        // layout.
        return ((RecyclerView) activity.findViewById(R.id.episodeListRecycler)).getAdapter().getItemCount();
    }

    @Test
    public void episodeListFiltersFavouriteRowActionsAndDetail() throws Exception {
        String url = mServer.put("/list.xml", rss("Listy", 1, 2));
        subscribe(url, 2);
        // The server gains three items; the feed is refreshed as a feed row's "update" does.
        mServer.put("/list.xml", rss("Listy", 1, 2, 3, 4, 5));
        // Runs the manager directly instead of through UpdateService, so no service start needs to
        // be run; the test just polls until the stored count reaches 5.
        new EpisodeUpdateManager(mApp, ProviderHelper.getFeedFromProvider(mApp, url), false).startUpdate();
        Wait.until(() -> ProviderHelper.getEpisodeCountOfFeed(mApp, url) == 5);

        EpisodeListActivity activity = Components.activity(EpisodeListActivity.class,
                new Intent(mApp, EpisodeListActivity.class).putExtra("feedID", url)).setup().get();
        // The list loads asynchronously, so the row count is polled.
        Wait.until(() -> rows(activity) == 5);
        View overflow = activity.findViewById(R.id.overflow_button);
        // The first save marks items 1 and 2 listened, leaving 3, 4 and 5 unlistened, so "Not
        // Listened" shows 3 rows. Nothing is downloaded, so "Downloaded" shows 0. "All" comes last
        // to restore the 5 rows that the row positions below rely on.
        String[][] filters = {{"Not Listened", "3"}, {"Downloaded", "0"}, {"All", "5"}};
        for (String[] filter : filters) {
            // Each pass reopens the overflow menu, since the previous pick closed it, then picks
            // "Filter" and the choice inside it.
            overflow.performClick();
            popupTap("Filter");
            popupTap(filter[0]);
            Wait.until(() -> rows(activity) == Integer.parseInt(filter[1]));
        }
        overflow.performClick();
        popupTap("Mark As Favorite");
        // Marking the feed sets it as the provider's favourite feed; removing it leaves no
        // favourite at all.
        assertEquals(url, ProviderHelper.getFavoriteFeedFromProvider(mApp).getId());
        overflow.performClick();
        popupTap("Remove From Favorite");
        assertNull(ProviderHelper.getFavoriteFeedFromProvider(mApp));

        // Row actions on the newest episode.
        RecyclerView list = activity.findViewById(R.id.episodeListRecycler);
        // Row 0 holds the newest item, "Listy 5", because it has the latest pubDate.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Listy 5", ((TextView) row.findViewById(R.id.episodeTitleLabel)).getText().toString());
        row.findViewById(R.id.down_arrow).performClick();
        row.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the episode title, a blank line, then "From: " and the feed
        // name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listy 5\n\nFrom: Listy"));
        // The queue choice must be saved before the add tap; the assertion then expects the
        // episode in queue 1.
        AppSetting.saveQueueChoice(mApp, AppSetting.QueueChoice.ALWAYS_USE_DEFAULT);
        row.findViewById(R.id.listButtonAddPlaylist).performClick();
        assertTrue(ProviderHelper.episodeExistsInQueue(episode(url, "Listy 5").getId(), 1));
        row.findViewById(R.id.mark_listened_button).performClick();
        assertTrue(episode(url, "Listy 5").isListened());
        // Three unlistened episodes minus "Listy 5" leaves 2.
        assertEquals(2, ProviderHelper.getNewEpisodeCountOfFeed(mApp, url));

        // Tap a row -> detail with its show notes and the same mark-listened action.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        EpisodeDetailActivity detailActivity = Components.activity(EpisodeDetailActivity.class, detail)
                .setup().get();
        assertEquals("Listy 4", ((TextView) detailActivity.findViewById(R.id.channel_name)).getText().toString());
        // The notes come from the CDATA paragraph "<p>notes 4</p>", so the text is trimmed before
        // comparing.
        assertEquals("notes 4", ((TextView) detailActivity.findViewById(R.id.show_notes_view)).getText()
                .toString().trim());
        detailActivity.findViewById(R.id.mark_listened_button).performClick();
        assertEquals("Listened", ((TextView) detailActivity.findViewById(R.id.mark_listened_label)).getText()
                .toString());
        // Marking "Listy 4" in the detail screen takes the count from 2 to 1, the same effect as
        // the row action.
        assertEquals(1, ProviderHelper.getNewEpisodeCountOfFeed(mApp, url));

        // The overflow button still belongs to the list activity; "Mark All Listened" takes the
        // remaining count to 0.
        overflow.performClick();
        popupTap("Mark All Listened");
        assertEquals(0, ProviderHelper.getNewEpisodeCountOfFeed(mApp, url));
    }

    @Test
    public void emptyEpisodeListFetchesTheFeed() throws Exception {
        // Subscribed while another update ran, so UpdateService dropped its own episode fetch.
        String url = mServer.put("/late.xml", rss("Late", 1, 2));
        // Only the subscription is stored; the queued UpdateService start is never run, so the
        // list must fetch both items itself.
        assertTrue(ProviderHelper.subscribeToFeed(mApp, new FeedParser(5).readFeed(url), true));
        EpisodeListActivity activity = Components.activity(EpisodeListActivity.class,
                new Intent(mApp, EpisodeListActivity.class).putExtra("feedID", url)).setup().get();
        Wait.until(() -> rows(activity) == 2);
    }

    /** An item without a pubDate is listed; a second quick tap on its download is ignored. */
    @Test
    public void undatedEpisodeListedAndDoubleTapIgnored() throws Exception {
        // No pubDate and no content:encoded, so the date label must fall back to
        // Episode.VALUE_UNKNOWN.
        String url = mServer.put("/undated.xml", "<rss version=\"2.0\"><channel><title>Undated</title><item>"
                + "<title>No date</title><enclosure url=\"http://127.0.0.1/u.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>");
        subscribe(url, 1);
        EpisodeListActivity activity = Components.activity(EpisodeListActivity.class,
                new Intent(mApp, EpisodeListActivity.class).putExtra("feedID", url)).setup().get();
        Wait.until(() -> rows(activity) == 1);
        View row = ((RecyclerView) activity.findViewById(R.id.episodeListRecycler)).findViewHolderForAdapterPosition(0)
                .itemView;
        assertEquals(Episode.VALUE_UNKNOWN, ((TextView) row.findViewById(R.id.dateLabel)).getText().toString());

        // Drops the starts queued while subscribing, so the next started service can only come
        // from the taps below.
        shadowOf(mApp).clearStartedServices();
        row.findViewById(R.id.down_arrow).performClick();
        row.findViewById(R.id.listButtonDownload).performClick();
        row.findViewById(R.id.listButtonDownload).performClick();
        // Two taps yield exactly one DOWNLOAD start, and the queue is then empty.
        assertEquals("DOWNLOAD", shadowOf(mApp).getNextStartedService().getAction());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void refreshAllAddsNewItemWithNotificationAndTime() throws Exception {
        String url = mServer.put("/r.xml", rss("Refreshed", 1));
        subscribe(url, 1);
        // A second feed is subscribed; it is made to fail below.
        subscribe(mServer.put("/broken.xml", rss("Broken", 1)), 1);
        mServer.put("/r.xml", rss("Refreshed", 1, 2));
        // Registered after both subscribes, so seen counts only the refreshes run below.
        List<String> seen = listen(UpdateService.UPDATE_COMPLETED);

        // One feed fails: the other's new item still arrives, the last update time stays.
        long stamp = AppSetting.getLastUpdateTimeMillis(mApp);
        // Makes the server answer 500 for the second feed's path during the first refresh.
        mServer.statuses.put("/broken.xml", 500);
        startUpdateService(IntentUtils.getUpdateAllIntent(mApp, true));
        Wait.until(() -> seen.size() == 1);
        assertEquals(2, ProviderHelper.getEpisodeCountOfFeed(mApp, url));
        // The new item 2 is unlistened, while item 1 was marked listened on the first save, so one
        // is new.
        assertEquals(1, ProviderHelper.getNewEpisodeCountOfFeed(mApp, url));
        // With one feed failing, the stored last update time stays at its earlier value.
        assertEquals(stamp, AppSetting.getLastUpdateTimeMillis(mApp));
        // The completion summary is read from notification id 998.
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(998);
        assertEquals("Update Complete", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 New Episode", n.extras.getString(Notification.EXTRA_TEXT));

        mServer.statuses.remove("/broken.xml");
        // Clears earlier starts so that, once the second refresh finishes, the next started
        // service is the one it triggered.
        shadowOf(mApp).clearStartedServices();
        startUpdateService(IntentUtils.getUpdateAllIntent(mApp, true));
        Wait.until(() -> seen.size() == 2);
        // With every feed succeeding, the last update time moves past the stamp.
        assertTrue(AppSetting.getLastUpdateTimeMillis(mApp) > stamp);
        // Auto-download (on by default) follows the update.
        assertEquals(DownloadService.ACTION_DOWNLOAD_NEW_EPISODES, shadowOf(mApp).getNextStartedService().getAction());
    }

    @Test
    public void refreshWithNothingSubscribedKeepsOrderAndAutoRefreshOff() {
        // The user turned auto refresh off; a manual refresh must not arm the alarm again.
        AppSetting.setAutoRefreshSetting(mApp, false);
        // Cancels any alarm already armed, so the empty-alarm assertion below depends only on the
        // manual refresh.
        sendToReceiver(CastBackUpdateReceiver.ACTION_CANCEL_ALARM);
        List<String> seen = listen(UpdateService.UPDATE_STARTED, UpdateService.UPDATE_COMPLETED);
        startUpdateService(IntentUtils.getUpdateAllIntent(mApp, false));
        Wait.until(() -> seen.size() == 2);
        // The full list proves that STARTED came before COMPLETED and that each was sent exactly
        // once.
        assertEquals(Arrays.asList(UpdateService.UPDATE_STARTED, UpdateService.UPDATE_COMPLETED), seen);
        // alarms() idles first, so any alarm the refresh would set is already scheduled when the
        // list is read.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private List<String> listen(String... actions) {
        // Records the action of each matching local broadcast, in arrival order. The receiver is
        // never unregistered, so the list grows for the rest of the test and callers wait on its
        // size.
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    private ShadowAlarmManager alarms() {
        // Runs the receiver work that sendBroadcast posted to the main looper before the alarm
        // manager's shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private void sendToReceiver(String action) {
        // An explicit intent, so it reaches only CastBackUpdateReceiver, with the action choosing
        // set, update or cancel.
        mApp.sendBroadcast(new Intent(mApp, CastBackUpdateReceiver.class).setAction(action));
    }

    @Test
    public void autoRefreshAlarmIsSetReplacedAndCancelled() throws Exception {
        // 3600000 ms is one hour; it must be saved before the set broadcast reads it.
        AppSetting.setAutoRefreshInterval(mApp, 3600000L);
        long before = System.currentTimeMillis();
        sendToReceiver(CastBackUpdateReceiver.ACTION_SET_ALARM);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(3600000L, set.get(0).getIntervalMs());
        // The alarm's PendingIntent wraps an intent for the same component as the update-all
        // intent.
        assertEquals(IntentUtils.getUpdateAllIntent(mApp, true).getComponent(),
                shadowOf(set.get(0).operation).getSavedIntent().getComponent());
        // before is taken ahead of the broadcast, so the next update time must be at least one
        // interval after it.
        assertTrue(AppSetting.getNextUpdateTimeMillis(mApp) >= before + 3600000L);
        // The alarm fires with nothing subscribed: the foreground service it starts enters the
        // foreground before the finished update leaves it, and no notification stays.
        set.get(0).operation.send();
        UpdateService service = startUpdateService(nextUpdateServiceIntent());
        int id = shadowOf(service).getLastForegroundNotificationId();
        // A non-zero id proves the service entered the foreground; isForegroundStopped proves it
        // also left it.
        assertTrue(id != 0 && shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id));

        AppSetting.setAutoRefreshInterval(mApp, 7200000L);
        // The interval becomes 7200000 ms (two hours). Exactly one alarm afterwards shows the
        // update replaced the old alarm instead of adding a second.
        sendToReceiver(CastBackUpdateReceiver.ACTION_UPDATE_ALARM);
        set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(7200000L, set.get(0).getIntervalMs());

        sendToReceiver(CastBackUpdateReceiver.ACTION_CANCEL_ALARM);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Cancelling also clears the saved alarm-set flag, not just the scheduled alarm.
        assertFalse(AppSetting.isUpdateAlarmSet(mApp));

        // After a reboot the alarm comes back only while auto refresh is on.
        for (boolean on : new boolean[]{false, true}) {
            AppSetting.setAutoRefreshSetting(mApp, on);
            // Limited to the app's package, so only its own boot receivers get the implicit
            // broadcast.
            mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
            assertEquals(on ? 1 : 0, alarms().getScheduledAlarms().size());
        }
    }

    private static String opml(String... outlines) throws Exception {
        // Writes backup/subs.opml under the external storage root and returns just the file name,
        // which the chooser taps. mkdirs must create the folder, so this can be called only once
        // per test.
        File dir = new File(Environment.getExternalStorageDirectory(), "backup");
        assertTrue(dir.mkdirs());
        File file = new File(dir, "subs.opml");
        try (FileWriter w = new FileWriter(file)) {
            w.write("<?xml version=\"1.0\"?><opml version=\"2.0\"><head/><body>" + String.join("", outlines)
                    + "</body></opml>");
        }
        return file.getName();
    }

    /** Opens the file chooser, goes into the folder, picks the file. */
    private static void chooseFile(View button, String name) {
        button.performClick();
        // The same ListView is reused for both taps: after "backup" is tapped and the looper
        // idled, it lists the folder's contents.
        ListView files = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        tapListEntry(files, "backup");
        tapListEntry(files, name);
    }

    @Test
    public void opmlImportSubscribesAndRetriesFailedItem() throws Exception {
        String good = mServer.put("/good.xml", rss("Good", 1));
        // The second outline points at /late.xml, which is not on the server yet, so fetching it
        // fails.
        String name = opml("<outline text=\"Good\" xmlUrl=\"" + good + "\"/>",
                "<outline text=\"Late\" xmlUrl=\"" + mServer.url("/late.xml") + "\"/>");
        OPMLImportActivity activity = Components.activity(OPMLImportActivity.class).setup().get();
        // In this activity the retry button opens the file chooser.
        chooseFile(activity.findViewById(R.id.retry_button), name);
        // One row per outline: 2.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.opmlRecycler)).getAdapter().getItemCount());
        activity.findViewById(R.id.selectAllButton).performClick();
        activity.findViewById(R.id.importOpmlButton).performClick();

        // Runs the import start that the import button queued.
        UpdateService service = startUpdateService(nextUpdateServiceIntent());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 999 tracks the import; polling covers both its arrival and its text
        // reaching one success and one failure.
        Wait.until(() -> shadowOf(nm).getNotification(999) != null && "Imported: 1 Failed: 1".equals(
                shadowOf(nm).getNotification(999).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(1, ProviderHelper.getAllFeeds(mApp).size());
        assertEquals(good, ProviderHelper.getAllFeeds(mApp).get(0).getUrl());

        // The late feed comes online; the notification's Retry action imports it.
        mServer.put("/late.xml", rss("Late", 1));
        // The notification's first action carries the retry intent; its saved intent is checked,
        // then replayed by hand.
        Intent retry = shadowOf(shadowOf(nm).getNotification(999).actions[0].actionIntent).getSavedIntent();
        assertEquals(UpdateService.ACTION_RETRY_OPML_IMPORT, retry.getAction());
        // Sent to the same service instance with startId 2, the way a second start reaches a
        // running service.
        service.onStartCommand(retry, 0, 2);
        Wait.until(() -> "Imported 1 feeds successfully".equals(
                shadowOf(nm).getNotification(999).extras.getString(Notification.EXTRA_TEXT)));
        // Both feeds are now stored.
        assertEquals(2, ProviderHelper.getAllFeeds(mApp).size());
    }

    @Test
    public void opmlSelectionSkipsSubscribedAndUrlLessOutlines() throws Exception {
        String known = mServer.put("/known.xml", rss("Known", 1));
        // Subscribed with false; the feed must be skipped later as already subscribed.
        assertTrue(ProviderHelper.subscribeToFeed(mApp, new FeedParser(5).readFeed(known), false));
        // Consumes the UpdateService start this subscribe queued, so the last line of the test
        // finds the import's start.
        nextUpdateServiceIntent();
        String name = opml("<outline text=\"Known\" xmlUrl=\"" + known + "\"/>",
                "<outline text=\"Folder\"><outline xmlUrl=\"http://127.0.0.1/bare.xml\"/></outline>");
        // The intro page reads the same file the same way and hands it to the same import.
        InitActivity intro = Components.activity(InitActivity.class).setup().get();
        // The intro reaches its OPML page after three page switches; idling lets that page build
        // its views.
        for (int i = 0; i < 3; i++) {
            intro.switchToNextPage();
        }
        shadowOf(Looper.getMainLooper()).idle();
        chooseFile(intro.findViewById(R.id.select_file_button), name);
        // Both outlines are listed here, the subscribed one included; skipping happens only at
        // import.
        assertEquals(2, ((RecyclerView) intro.findViewById(R.id.opmlRecycler)).getAdapter().getItemCount());

        OPMLImportActivity activity = Components.activity(OPMLImportActivity.class).setup().get();
        chooseFile(activity.findViewById(R.id.retry_button), name);
        activity.findViewById(R.id.importOpmlButton).performClick();
        // Importing with nothing selected only shows a toast.
        assertEquals("No Feed Selected", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.selectAllButton).performClick();
        activity.findViewById(R.id.importOpmlButton).performClick();
        // After select all, FeedMgr holds one item: the subscribed feed is dropped, and the nested
        // outline takes its URL as title because it has no text.
        List<OPMLItem> sent = FeedMgr.get().getOPMLList();
        assertEquals(1, sent.size());
        assertEquals("http://127.0.0.1/bare.xml", sent.get(0).getTitle());
        assertEquals("ACTION_IMPORT_OPML", nextUpdateServiceIntent().getAction());
    }

    @Test
    public void opmlExportWritesFileAndOffersEmail() throws Exception {
        // The feed has no description: the outline takes its title as text.
        String url = mServer.put("/x.xml", rss("Exported", 1));
        assertTrue(ProviderHelper.subscribeToFeed(mApp, new FeedParser(5).readFeed(url), false));
        // Registers an email-typed send target, so the export finds something to offer.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Send";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("vnd.android.cursor.dir/email"), info);

        OPMLExportActivity activity = Components.activity(OPMLExportActivity.class).setup().get();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.opmlRecycler)).getAdapter().getItemCount());
        activity.findViewById(R.id.selectAllButton).performClick();
        // The export screen reuses the import button id for its action.
        activity.findViewById(R.id.importOpmlButton).performClick();
        // Lets the confirmation dialog attach, so the loop below finds the QuestionDialog and its
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuestionDialog) {
                f.getView().findViewById(R.id.positive_button).performClick();
            }
        }

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, whose stream extra is a content URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served under the app package name followed by ".provider".
        assertEquals(mApp.getPackageName() + ".provider", uri.getAuthority());
        // The \A delimiter makes next() return the whole stream at once.
        String text = new Scanner(mApp.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next();
        // xmlUrl must be the subscribed URL.
        assertTrue(text.contains("title=\"Exported\" text=\"Exported\" xmlUrl=\"" + url + "\""));
    }
}
