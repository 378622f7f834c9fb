/*
 * Drives subscribing from Discover, feed detail, the Subscriptions tab and the Home dashboard end
 * to end under Robolectric, with feed bodies on a LocalServer. rss() dates items a given number of
 * days before mNow. subscribed() stores a feed and runs the UpdateService start the app queued,
 * which started() finds by action, then polls until the episodes are stored. The UI helpers open
 * dialogs by fragment tag, tap popup entries by menu id and lay out RecyclerViews so rows exist.
 * home() registers real service binders before HomeActivity is created. tearDown destroys the
 * components, closes the server and destroys the FeedMgr instance.
 */
package com.brisarix.zcast.feeds;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.LocalServer;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.parsing.FeedParser;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.services.DownloadService;
import com.brisarix.zcast.services.UpdateService;
import com.brisarix.zcast.ui.activities.DiscoverActivity;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.activities.EpisodeListActivity;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.NewReleasesActivity;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.fragments.FeedsFragment;
import com.brisarix.zcast.ui.fragments.HomeFragment;
import com.brisarix.zcast.utilities.FeedMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Subscribing by URL, feed detail, the Subscriptions tab and the Home dashboard, with feeds
 * served from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsJobsTest {

    private LocalServer mServer;
    private Application mApp;
    /**
     * Captured once per test instance, so every "days ago" in a test counts from the same moment.
     */
    private final long mNow = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer();
        mApp = RuntimeEnvironment.getApplication();
        AppSetting.setFirstRun(mApp, false);
        AppSetting.setChangeLogDisplayed(mApp, true);
    }

    @After
    public void tearDown() {
        Components.destroyAll();
        mServer.close();
        // Runs after the components using it are destroyed, so its state does not carry into the
        // next test.
        FeedMgr.get().destroy();
    }

    /** RSS with one item published each given number of days ago. */
    private String rss(String title, int... daysAgo) {
        // English and GMT keep day and month names and the offset in standard form whatever the
        // JVM's default locale and zone.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + title + "</title>");
        for (int d : daysAgo) {
            // Item d is titled with the feed title and d, dated d days before mNow, with its
            // enclosure at /d.mp3 on the server. The 86400000L constant makes the product a long:
            // for d = 30 it is 2592000000, which would overflow an int.
            rss.append("<item><title>").append(title).append(" ").append(d).append("</title><pubDate>")
                    .append(rfc822.format(new Date(mNow - d * 86400000L))).append("</pubDate><enclosure url=\"")
                    .append(mServer.url("/" + d + ".mp3")).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The next service start with that action (passing over auto-downloads after updates). */
    private Intent started(String action) {
        Intent intent;
        do {
            // Starts with other actions are consumed and lost; an empty queue returns null and
            // throws a NullPointerException on getAction.
            intent = shadowOf(mApp).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** Runs the feed update the app asked UpdateService for; waits for the feed's episodes. */
    private void runUpdate(String feedUrl, int episodes) {
        // Runs one command; the episode count is polled, since the stored episodes may arrive
        // after startCommand returns.
        Components.create(Robolectric.buildService(UpdateService.class, started(UpdateService.UPDATE_EPISODES_FOR_FEED)))
                .startCommand(0, 1);
        Wait.until(() -> ProviderHelper.getAllEpisodes(mApp, feedUrl).size() == episodes);
    }

    /**
     * Subscribes and runs its first update, expecting one stored episode per daysAgo entry;
     * returns the feed URL.
     */
    private String subscribed(String path, String title, int... daysAgo) throws Exception {
        String url = mServer.put(path, rss(title, daysAgo));
        assertTrue(ProviderHelper.subscribeToFeed(mApp, new FeedParser(4).readFeed(url), true));
        runUpdate(url, daysAgo.length);
        return url;
    }

    private static void idle() {
        // Runs the tasks that clicks posted to the main looper, such as showing a dialog or a new
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog(FragmentActivity activity, String tag) {
        // Idles first so a dialog fragment shown by the last click is attached; an unknown tag
        // ends in a NullPointerException.
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View fragment(FragmentActivity activity, Class<?> type) {
        // The first attached fragment of that type; get() throws if there is none.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().get().getView();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, returning the first match in child order, or null.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of a TextView, or of the first one inside (CustomButton). */
    private static String text(View view) {
        return find(view, TextView.class).getText().toString();
    }

    /** Taps the overflow button, then the popup menu's item. */
    private static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.overflow_button).performClick();
        idle();
        // The popup is the newest view in the activity's window manager, so the menu must be open
        // and idled before this read.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by menu item id rather than by label; every matching entry is clicked, and
            // the position is passed as the id.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // A fixed 1080 by 1920 layout makes the RecyclerView create view holders; without it
        // findViewHolderForAdapterPosition returns null, as it still does for rows beyond that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads each row's title in adapter order, laying the list out for every row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(list, i).findViewById(R.id.feedTitleLabel)));
        }
        return titles;
    }

    /** HomeActivity, given the binders its player panel and downloads page ask for. */
    private HomeActivity home(int page) {
        // Creates each service through Components and registers its onBind(null) result, so the
        // activity's bindService calls for these services connect to it.
        for (Class<?> service : new Class<?>[]{DownloadService.class, AudioPlayerService.class}) {
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, service),
                    new ComponentName(mApp, service),
                    ((Service) Components.create(Robolectric.buildService((Class) service)).get()).onBind(null));
        }
        HomeActivity home = Components.activity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.container)).setCurrentItem(page);
        idle();
        return home;
    }

    private FeedDetailActivity detail(String url) {
        // The feed URL goes in the extra the activity reads as KEY_FEED_XML_URL.
        return Components.activity(FeedDetailActivity.class,
                new Intent(mApp, FeedDetailActivity.class).putExtra("KEY_FEED_XML_URL", url)).setup().get();
    }

    /** J7: Discover -> RSS -> feed detail -> subscribe -> episodes stored, feed on Subscriptions. */
    @Test
    public void subscribeByUrl() {
        String url = mServer.put("/feed.xml", rss("Test Cast", 1, 2));
        DiscoverActivity discover = Components.activity(DiscoverActivity.class).setup().get();
        discover.findViewById(R.id.action_rss).performClick();
        // The RSS input dialog is found by its fragment tag after the action button shows it.
        View view = dialog(discover, "RSSInputDialog");
        EditText input = find(view, EditText.class);
        View content = view.findViewById(R.id.dialog_content);

        // Empty input is refused: the input stays.
        view.findViewById(R.id.positive_button).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // Not a feed: a toast, and the input is back for another try.
        input.setText(mServer.put("/page.html", "<html><body>Hello</body></html>"));
        view.findViewById(R.id.positive_button).performClick();
        assertEquals(View.GONE, content.getVisibility());
        Wait.until(() -> content.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Not an RSS feed"));

        input.setText(url);
        view.findViewById(R.id.positive_button).performClick();
        // Polls until the detail activity has been started, then builds it from that exact intent.
        Wait.until(() -> shadowOf(discover).peekNextStartedActivity() != null);
        FeedDetailActivity detail = Components.activity(FeedDetailActivity.class,
                shadowOf(discover).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Test Cast", text(detail.findViewById(R.id.channel_name)));
        detail.findViewById(R.id.subscribe_button).performClick();
        // Runs the update the subscribe button queued and waits for both episodes.
        runUpdate(url, 2);
        // The first save marks every episode listened.
        assertEquals(0, ProviderHelper.getNewEpisodeCountOfFeed(mApp, url));
        idle();
        assertEquals("UNSUBSCRIBE", text(detail.findViewById(R.id.subscribe_button)));

        // A new HomeActivity on page 1 must list the new subscription.
        RecyclerView feeds = fragment(home(1), FeedsFragment.class).findViewById(R.id.feedsRecycler);
        Wait.until(() -> feeds.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Test Cast"), titles(feeds));
    }

    /** J11: help, queue, episodes to keep, update now and unsubscribe on a subscribed feed. */
    @Test
    public void feedDetail() throws Exception {
        String url = subscribed("/a.xml", "Alpha", 3, 4);
        // Two queues are created; selecting id 2 below is expected to show "Commute".
        ProviderHelper.addNewPlaylist(mApp, "Default", true);
        ProviderHelper.addNewPlaylist(mApp, "Commute", false);
        FeedDetailActivity detail = detail(url);
        idle();
        assertEquals("UNSUBSCRIBE", text(detail.findViewById(R.id.subscribe_button)));

        detail.findViewById(R.id.help_queue).performClick();
        View help = dialog(detail, "QuestionDialog");
        assertEquals("Multiple Queues", text(help.findViewById(R.id.title)));
        help.findViewById(R.id.positive_button).performClick();

        detail.findViewById(R.id.queue_setting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(PlayListsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(FeedDetailActivity.REQUEST_QUEUE_SELECTION, request.requestCode);
        // Delivers the playlist screen's result back to the detail activity, as if queue 2 had
        // been chosen.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlayListsActivity.KEY_SELECTED_QUEUE, 2));
        assertEquals(2, ProviderHelper.getFeedFromProvider(mApp, url).getSelectedPlayQueueId());
        assertEquals("Commute", text(detail.findViewById(R.id.selected_queue_value)));

        detail.findViewById(R.id.change_allowed_num_episode).performClick();
        View keep = dialog(detail, "EpisodesCacheCountDialog");
        ((SeekBar) keep.findViewById(R.id.interval_seek)).setProgress(7);
        keep.findViewById(R.id.positive_button).performClick();
        assertEquals(7, ProviderHelper.getFeedFromProvider(mApp, url).getEpisodesToKeep());
        assertEquals(7, AppSetting.getEpisodeCacheCount(mApp));
        assertEquals("Keep 7 episodes", text(detail.findViewById(R.id.allowed_num_episode_value)));

        // Update now stores the new item, not listened yet.
        mServer.put("/a.xml", rss("Alpha", 1, 3, 4));
        detail.findViewById(R.id.updateNow).performClick();
        // Item 1 is the only unlistened one, and the total becomes 3.
        Wait.until(() -> ProviderHelper.getFeedFromProvider(mApp, url).getNumberOfNewEpisodes() == 1);
        assertEquals(3, ProviderHelper.getAllEpisodes(mApp, url).size());

        // Unsubscribing removes the feed and its episodes, and the button label turns back to
        // SUBSCRIBE.
        detail.findViewById(R.id.subscribe_button).performClick();
        assertNull(ProviderHelper.getFeedFromProvider(mApp, url));
        assertEquals(0, ProviderHelper.getAllEpisodes(mApp, url).size());
        idle();
        assertEquals("SUBSCRIBE", text(detail.findViewById(R.id.subscribe_button)));
    }

    /** Detail of a URL not fetched yet (search, top lists) fetches it; a failed fetch closes it. */
    @Test
    public void feedDetailFetches() {
        FeedDetailActivity detail = detail(mServer.put("/c.xml", rss("Gamma", 1)));
        // Polls because the detail screen fetches the feed in the background before showing the
        // name.
        Wait.until(() -> "Gamma".equals(text(detail.findViewById(R.id.channel_name))));
        assertEquals("SUBSCRIBE", text(detail.findViewById(R.id.subscribe_button)));

        // /gone.xml was never put on the server, so the fetch fails and the activity finishes with
        // a toast.
        FeedDetailActivity missing = detail(mServer.url("/gone.xml"));
        Wait.until(missing::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to download detail"));
    }

    /** J4: each SortDialog choice orders the Subscriptions list by it. */
    @Test
    public void subscriptionsSort() {
        // Each row gives a name, an episode total and an offset added to the time stamp. Most to
        // fewest episodes: Beta 3, Alpha 2, Gamma 1. Latest to oldest update: Alpha +300, Gamma
        // +200, Beta +100.
        String[][] feeds = {{"Alpha", "2", "300"}, {"Beta", "3", "100"}, {"Gamma", "1", "200"}};
        for (String[] f : feeds) {
            ContentValues values = new ContentValues();
            values.put("ID", mServer.url("/" + f[0]));
            values.put("NAME", f[0]);
            values.put("TOTAL_EPISODES", Integer.parseInt(f[1]));
            values.put("TIME_STAMP", 1700000000L + Long.parseLong(f[2]));
            // Inserted straight into the subscription table, so no fetch or update service is
            // involved.
            mApp.getContentResolver().insert(FeedsContract.URI_SUBSCRIPTION_TABLE, values);
        }
        HomeActivity home = home(1);
        RecyclerView list = fragment(home, FeedsFragment.class).findViewById(R.id.feedsRecycler);
        // Spinner order: name A-Z, Z-A, most episodes, fewest, latest update, oldest update.
        String[][] expected = {{"Alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "Alpha"},
                {"Beta", "Alpha", "Gamma"}, {"Gamma", "Alpha", "Beta"},
                {"Alpha", "Gamma", "Beta"}, {"Beta", "Gamma", "Alpha"}};
        // Each pass reopens the sort dialog from the overflow menu, selects one spinner index,
        // confirms and polls until the titles match.
        for (int i = expected.length - 1; i >= 0; i--) {
            menu(home, R.id.sort);
            View dialog = dialog(home, "SortDialog");
            ((Spinner) dialog.findViewById(R.id.sort_spinner)).setSelection(i);
            dialog.findViewById(R.id.positive_button).performClick();
            List<String> want = Arrays.asList(expected[i]);
            Wait.until(() -> titles(list).equals(want));
        }
    }

    /** J4: row actions and the update schedule card. */
    @Test
    public void subscriptionsRowsAndSchedule() throws Exception {
        String alpha = subscribed("/a.xml", "Alpha", 2, 3);
        String beta = subscribed("/b.xml", "Beta", 4);
        HomeActivity home = home(1);
        View tab = fragment(home, FeedsFragment.class);
        RecyclerView list = tab.findViewById(R.id.feedsRecycler);
        Wait.until(() -> list.getAdapter().getItemCount() == 2);

        // Tapping row 0 opens the episode list for alpha; the detail button opens feed detail with
        // the same URL.
        row(list, 0).performClick();
        Intent episodes = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, EpisodeListActivity.class), episodes.getComponent());
        assertEquals(alpha, episodes.getStringExtra("feedID"));
        row(list, 0).findViewById(R.id.detail_button).performClick();
        assertEquals(alpha, shadowOf(home).getNextStartedActivity().getStringExtra("KEY_FEED_XML_URL"));

        mServer.put("/a.xml", rss("Alpha", 1, 2, 3));
        // The row's update button fetches the added item 1, making one new episode.
        row(list, 0).findViewById(R.id.update_button).performClick();
        Wait.until(() -> ProviderHelper.getFeedFromProvider(mApp, alpha).getNumberOfNewEpisodes() == 1);
        // Marking listened clears both the stored new-episode count and the feed's own count.
        row(list, 0).findViewById(R.id.mark_listened_button).performClick();
        assertEquals(0, ProviderHelper.getNewEpisodeCountOfFeed(mApp, alpha));
        assertEquals(0, ProviderHelper.getFeedFromProvider(mApp, alpha).getNumberOfNewEpisodes());

        row(list, 1).findViewById(R.id.unsubscribe_button).performClick();
        assertNull(ProviderHelper.getFeedFromProvider(mApp, beta));
        // Row 1 is beta; the adapter drops it only after the provider change reaches the list, so
        // its count is polled.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);

        // Just updated: with setting 3 (show if an update is overdue) the card stays hidden.
        View card = tab.findViewById(R.id.update_schedule_card);
        assertEquals(View.GONE, card.getVisibility());
        // The menu entry shows the card even though the setting would hide it.
        menu(home, R.id.show_update_status);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Feeds were updated while subscribing, so the last update label has a time rather than
        // "Never".
        assertFalse(text(tab.findViewById(R.id.last_update_label)).contains("Never"));

        long before = AppSetting.getLastUpdateTimeMillis(mApp);
        tab.findViewById(R.id.check_update_button).performClick();
        // The check button queues an UPDATE_EPISODES start; it is run here, then the time and the
        // card are polled.
        Components.create(Robolectric.buildService(UpdateService.class, started("UPDATE_EPISODES"))).startCommand(0, 1);
        Wait.until(() -> AppSetting.getLastUpdateTimeMillis(mApp) > before);
        Wait.until(() -> card.getVisibility() == View.VISIBLE);

        tab.findViewById(R.id.dismiss_button).performClick();
        // "Never again" stores schedule card setting 1 and hides the card.
        dialog(home, "MultipleOptionsDialog").findViewById(R.id.never_again_button).performClick();
        assertEquals(1, AppSetting.getScheduleCardSetting(mApp));
        assertEquals(View.GONE, card.getVisibility());
        menu(home, R.id.show_update_status);
        assertEquals(View.VISIBLE, card.getVisibility());
        tab.findViewById(R.id.dismiss_button).performClick();
        // Cancel hides the card again; the stored setting is not asserted.
        dialog(home, "MultipleOptionsDialog").findViewById(R.id.cancel_button).performClick();
        assertEquals(View.GONE, card.getVisibility());
    }

    /** J3: favourite card, last week's unlistened episodes, see all and mark all listened. */
    @Test
    public void homeDashboard() throws Exception {
        // Items 3 and 9 days old are marked listened on the first save.
        String url = subscribed("/a.xml", "Alpha", 3, 9);
        mServer.put("/a.xml", rss("Alpha", 1, 3, 8, 9));
        // Items 1 and 8 are added and an update for this feed is queued; runUpdate runs that start
        // and waits for all 4.
        mApp.startService(new Intent(mApp, UpdateService.class)
                .setAction(UpdateService.UPDATE_EPISODES_FOR_FEED).putExtra(UpdateService.FEED_ID, url));
        runUpdate(url, 4);

        HomeActivity home = home(0);
        View dash = fragment(home, HomeFragment.class);
        // The empty card shows until a favourite is set, and the idle lets the dashboard show the
        // favourite card.
        assertEquals(View.VISIBLE, dash.findViewById(R.id.empty_fav_card).getVisibility());
        ProviderHelper.setFavoriteFeed(mApp, url);
        idle();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.fav_card).getVisibility());
        dash.findViewById(R.id.fav_card).performClick();
        assertEquals(url, shadowOf(home).getNextStartedActivity().getStringExtra("feedID"));

        // Only the new episode of the last week: the 8-day-old one is left out.
        RecyclerView recent = dash.findViewById(R.id.recycler);
        // Only items 1 and 8 are unlistened, and only item 1 is inside the last week, so one row.
        Wait.until(() -> recent.getAdapter().getItemCount() == 1);
        assertEquals("Alpha 1", text(row(recent, 0).findViewById(R.id.recent_title)));
        row(recent, 0).performClick();
        assertEquals(new ComponentName(mApp, EpisodeDetailActivity.class),
                shadowOf(home).getNextStartedActivity().getComponent());

        dash.findViewById(R.id.see_all_button).performClick();
        Intent seeAll = shadowOf(home).getNextStartedActivity();
        assertEquals(NewReleasesActivity.class.getName(), seeAll.getComponent().getClassName());
        NewReleasesActivity releases = Components.activity(NewReleasesActivity.class, seeAll).setup().get();
        RecyclerView all = releases.findViewById(R.id.recycler);
        // Both unlistened items, 1 and 8, are listed here.
        Wait.until(() -> all.getAdapter().getItemCount() == 2);
        releases.findViewById(R.id.overflow_button).performClick();
        // Confirming the dialog from the overflow button marks every new episode listened,
        // emptying the list.
        dialog(releases, "QuestionDialog").findViewById(R.id.positive_button).performClick();
        assertEquals(0, ProviderHelper.getNewEpisodesCount(mApp));
        Wait.until(() -> all.getAdapter().getItemCount() == 0);
    }
}
