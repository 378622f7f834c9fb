/*
 * Exercises the play-queue screens end to end under Robolectric: each test builds activities and
 * the player service through Components, taps real views and then checks the outcome in three
 * places, namely ProviderHelper storage, the in-memory PlayQueueManager and the intents the
 * shadows recorded. setUp always creates the default queue first, so it gets id 1, and later
 * queues are numbered from 2. Rows are reached through list, which waits for the expected row
 * count, and row, which forces a layout so the holders exist. Work posted to the main looper or
 * the service threads runs only when idle or settle drains it, so the helpers call these before
 * reading results.
 */
package com.brisarix.zcast.queues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.BookmarkLocal;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.ParcelableId;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.BookmarksActivity;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;
import com.brisarix.zcast.ui.activities.MediaPlayerActivity;
import com.brisarix.zcast.ui.activities.NewReleasesActivity;
import com.brisarix.zcast.ui.activities.PlayListActivity;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.ItemTouchHelperAdapter;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.SimpleItemTouchHelperCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueuesJobsTest {

    /**
     * Fresh Robolectric application for each test, used for content-provider inserts, settings and
     * building explicit intents.
     */
    private CastBack app;

    @After
    public void tearDown() {
        Components.destroyAll();
    }

    @Before
    public void setUp() throws Exception {
        app = (CastBack) RuntimeEnvironment.getApplication();
        Singletons.reset();
        // Created before any other queue, so it gets id 1. The tests treat queue 1 as the one that
        // cannot be deleted and the one feeds and the player fall back to.
        ProviderHelper.addNewPlaylist(app, "Default Play Queue", true);
        // Points the manager at queue 1 with its stored items, so the active queue id is 1 until a
        // test switches it.
        PlayQueueManager.getInstance().swapQueue(ProviderHelper.getPlayQueueWithItems(1));
    }

    /** J25: create a queue (an empty name is refused), then make it the active one. */
    @Test
    public void createAndSwitchQueue() {
        PlayListsActivity activity = start(PlayListsActivity.class, null);
        activity.findViewById(R.id.create_new_play_queue_button).performClick();
        DialogFragment dialog = dialog(activity, "NewPlayQueueInputDialog");
        // Confirming while the name field is still empty must not add a queue, so the count stays
        // at the single default queue.
        click(dialog, R.id.positive_button);
        assertEquals(1, ProviderHelper.getQueuesCount());
        find(dialog.getView(), EditText.class).setText("Commute");
        click(dialog, R.id.positive_button);
        // The new queue is the second one stored, so it is looked up as id 2.
        assertEquals("Commute", ProviderHelper.getPlayQueue(2).getTitle());

        // Row 1 of the two-row list is Commute. Its selected control should make it the active
        // queue; the test waits on the manager's queue id instead of asserting at once.
        row(list(activity, R.id.recycler, 2), 1).findViewById(R.id.selected).performClick();
        Wait.until(() -> PlayQueueManager.getInstance().getPlayQueue().getId() == 2);
        assertTrue(ProviderHelper.getPlayQueue(2).isSelected());
    }

    /** J25: open a queue; rename, reorder, remove, play from it, delete it; queue 1 can't be. */
    @Test
    public void openQueueEditPlayAndDelete() throws Exception {
        // The service is started up front because later in this test a row is tapped to play from
        // the queue.
        startService();
        ProviderHelper.addNewPlaylist(app, "Walk", false);
        // Appends a, b and c in that order, so queue 2 starts as a,b,c.
        for (String id : new String[]{"a", "b", "c"}) {
            ProviderHelper.appendEpisodeToPlaylist(app, "f", episode(id).getId(), 2);
        }
        // Feed f chooses queue 2, so deleting that queue must later move the feed back to queue 1.
        feed("f", 2);
        // An episode whose feed gave no date shows it as unknown.
        ContentValues noDate = new ContentValues();
        noDate.put("PUBLISH_DATE", Episode.VALUE_UNKNOWN);
        ProviderHelper.updateEpisode("c", noDate);
        PlayListsActivity lists = start(PlayListsActivity.class, null);
        // Row 1 is the Walk queue. Tapping it only records a start intent, so the test launches
        // PlayListActivity with that intent itself.
        row(list(lists, R.id.recycler, 2), 1).performClick();
        PlayListActivity activity = start(PlayListActivity.class, shadowOf(lists).getNextStartedActivity());
        RecyclerView list = list(activity, R.id.playlistRecycler, 3);
        // Row 2 is episode c, whose publish date was set to the unknown value above.
        assertEquals(Episode.VALUE_UNKNOWN, ((TextView) row(list, 2).findViewById(R.id.release_date_label)).getText().toString());

        activity.findViewById(R.id.overflow_edit).performClick();
        DialogFragment rename = dialog(activity, "EditPlayQueueInputDialog");
        find(rename.getView(), EditText.class).setText("Evening walk");
        click(rename, R.id.positive_button);
        assertEquals("Evening walk", ProviderHelper.getPlayQueue(2).getTitle());

        // Moving row 0 onto row 1 turns a,b,c into b,a,c. The stored order is polled through
        // ids(2) because the move is saved after the call returns.
        drag(list, 0, 1);
        Wait.until(() -> ids(2).equals("b,a,c"));
        // Row 2 is now c. The first popup item removes it: storage shows b,a at once, while the
        // adapter count is waited on.
        row(list, 2).findViewById(R.id.overflow_button).performClick();
        clickPopupItem(0);
        assertEquals("b,a", ids(2));
        Wait.until(() -> list.getAdapter().getItemCount() == 2);

        // Playing a row of this queue makes it the active queue and plays that episode.
        row(list, 1).performClick();
        idle();
        assertEquals(2, PlayQueueManager.getInstance().getPlayQueue().getId());
        // After the removal, row 1 is a, so the manager's current episode must be a.
        assertEquals("a", PlayQueueManager.getInstance().getCurrent().getId());

        activity.findViewById(R.id.overflow_delete).performClick();
        // In this QuestionDialog the negative button goes on with the deletion. The asserts that
        // follow show that the queue and its items are gone, feed f falls back to queue 1 and the
        // player does too.
        click(dialog(activity, "QuestionDialog"), R.id.negative_button);
        assertNull(ProviderHelper.getPlayQueue(2));
        assertEquals(0, ProviderHelper.getQueueItemsCount(2));
        assertEquals(1, ProviderHelper.getFeedFromProvider(app, "f").getSelectedPlayQueueId());
        assertEquals(1, PlayQueueManager.getInstance().getPlayQueue().getId());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(PlayListActivity.KEY_QUEUE_MODIFIED, false));

        Intent first = new Intent(app, PlayListActivity.class).putExtra(PlayListActivity.PLAY_QUEUE_ID, 1);
        // Queue 1 opened directly hides its action icons, so it offers no rename or delete.
        assertEquals(View.GONE, start(PlayListActivity.class, first).findViewById(R.id.action_icons).getVisibility());
    }

    /** J25: add to queue from New releases: ask, remembered default, remembered list; several. */
    @Test
    public void addToQueueRouting() {
        ProviderHelper.addNewPlaylist(app, "Later", false);
        for (String id : new String[]{"x", "y", "z"}) {
            // TIME_STAMP is 1000 minus the first character, so x, y and z get 880, 879 and 878.
            // The rows asserted below are therefore x, y, z in that order, and row 2 is z.
            episode(id);
        }
        NewReleasesActivity releases = start(NewReleasesActivity.class, null);
        RecyclerView list = list(releases, R.id.recycler, 3);
        row(list, 0).findViewById(R.id.listButtonAddPlaylist).performClick();
        DialogFragment choice = dialog(releases, "QueueChoiceDialog");
        // Ticking remember before option one stores ALWAYS_USE_DEFAULT; option one also adds x to
        // the default queue.
        click(choice, R.id.remember_box);
        click(choice, R.id.option_one);
        assertEquals(AppSetting.QueueChoice.ALWAYS_USE_DEFAULT, AppSetting.getQueueChoice(app));
        // With the default remembered, y is added with no dialog, so both memory and storage hold
        // two items.
        row(list, 1).findViewById(R.id.listButtonAddPlaylist).performClick();
        idle();
        assertEquals(2, PlayQueueManager.getInstance().getQueueSize());
        assertEquals(2, ProviderHelper.getQueueItemsCount(1));

        // ALWAYS_SHOW_SELECTION routes the addition through PlayListsActivity. Tapping row 1,
        // Later, puts z in queue 2 and finishes the picker.
        AppSetting.saveQueueChoice(app, AppSetting.QueueChoice.ALWAYS_SHOW_SELECTION);
        row(list, 2).findViewById(R.id.listButtonAddPlaylist).performClick();
        PlayListsActivity lists = start(PlayListsActivity.class, shadowOf(releases).getNextStartedActivity());
        row(list(lists, R.id.recycler, 2), 1).performClick();
        assertTrue(ProviderHelper.episodeExistsInQueue("z", 2));
        assertTrue(lists.isFinishing());

        // Several episodes passed in MODE_ADDITION_MULTI are added in one tap: row 0, the default
        // queue, goes from two items to four.
        ArrayList<ParcelableId> several = new ArrayList<>();
        several.add(new ParcelableId(episode("p").getId()));
        several.add(new ParcelableId(episode("q").getId()));
        Intent multi = new Intent(app, PlayListsActivity.class)
                .putParcelableArrayListExtra(PlayListsActivity.KEY_EPISODES, several)
                .putExtra(PlayListsActivity.KEY_MODE, PlayListsActivity.MODE_ADDITION_MULTI);
        row(list(start(PlayListsActivity.class, multi), R.id.recycler, 2), 0).performClick();
        assertEquals(4, PlayQueueManager.getInstance().getQueueSize());
        assertEquals(4, ProviderHelper.getQueueItemsCount(1));
    }

    /** J25: a feed's queue is picked on PlayListsActivity started for a result. */
    @Test
    public void pickQueueForFeed() {
        ProviderHelper.addNewPlaylist(app, "News", false);
        // The feed starts on queue 1, so a stored 2 afterwards can only come from the pick.
        feed("http://127.0.0.1/feed.xml", 1);
        FeedDetailActivity detail = start(FeedDetailActivity.class, new Intent(app, FeedDetailActivity.class)
                .putExtra("KEY_FEED_XML_URL", "http://127.0.0.1/feed.xml"));
        detail.findViewById(R.id.queue_setting).performClick();
        // The feed screen starts the picker for a result. Robolectric records the start instead of
        // running it, so the test launches the picker and then hands its result back with
        // receiveResult.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        PlayListsActivity lists = start(PlayListsActivity.class, pick);
        // Row 1 is News, id 2. Once the result arrives, the feed must store queue 2 and the label
        // must show that queue's title.
        row(list(lists, R.id.recycler, 2), 1).performClick();
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(lists).getResultIntent());
        assertEquals(2, ProviderHelper.getFeedFromProvider(app, "http://127.0.0.1/feed.xml").getSelectedPlayQueueId());
        assertEquals("News", ((TextView) detail.findViewById(R.id.selected_queue_value)).getText().toString());
    }

    /**
     * J24: the player's queue: drag (the order is saved per queue and comes back after a restart,
     * whatever other queues hold the same episodes), tap to play, remove, open the queues.
     */
    @Test
    public void playerQueue() throws Exception {
        ProviderHelper.addNewPlaylist(app, "Other", false);
        Episode a = episode("a"), b = episode("b"), c = episode("c");
        // b is also put in queue 2, so the order saved for queue 1 can be seen to leave queue 2
        // alone.
        ProviderHelper.addEpisodeToPlaylist(app, b, 2, 5);
        for (Episode e : new Episode[]{a, b, c}) {
            ProviderHelper.appendEpisodeToPlaylist(app, "f", e.getId(), 1);
        }
        // Reloaded after the appends, so the manager holds queue 1 as a,b,c.
        PlayQueueManager.getInstance().swapQueue(ProviderHelper.getPlayQueueWithItems(1));
        ServiceController<AudioPlayerService> service = startService();
        ActivityController<MediaPlayerActivity> first = Components.activity(MediaPlayerActivity.class).setup();
        drag(list(first.get(), R.id.playlistRecycler, 3), 0, 1);
        Wait.until(() -> ids(1).equals("b,a,c"));
        // Queue 2 still holds only b after the drag in queue 1.
        assertEquals("b", ids(2));
        // Screen and service are torn down and singletons reset, much like a restart, so the order
        // below must come from storage.
        first.pause().stop().destroy();
        Components.destroy(service);

        Singletons.reset();
        PlayQueueManager.getInstance().swapQueue(ProviderHelper.getPlayQueueWithItems(1));
        assertEquals("b", PlayQueueManager.getInstance().getPlayList().get(0).getId());
        startService();
        ActivityController<MediaPlayerActivity> second = Components.activity(MediaPlayerActivity.class).setup();
        RecyclerView queue = list(second.get(), R.id.playlistRecycler, 3);
        // Row 2 of b,a,c is c, so tapping it makes c current.
        row(queue, 2).performClick();
        assertEquals("c", PlayQueueManager.getInstance().getCurrent().getId());
        // Row 0 is b. Removing it leaves a,c in both memory and storage.
        row(queue, 0).findViewById(R.id.overflow_button).performClick();
        clickPopupItem(0);
        assertEquals(2, PlayQueueManager.getInstance().getQueueSize());
        assertEquals("a,c", ids(1));
        second.get().findViewById(R.id.list_queues_button).performClick();
        assertEquals(PlayListsActivity.class.getName(),
                shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
        second.pause().stop().destroy();
    }

    /** J26: bookmark from the player with a note, list it, play from it (PLAY_AND_SEEK). */
    @Test
    public void bookmarks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Episode a = episode("a");
        // Registers a 600000 ms track with no preparation delay for episode a's link, so
        // Robolectric's MediaPlayer can load it and the seeks to 20000 and 50000 fall inside it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(a.getLink())),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class);
        // A bindService to AudioPlayerService then gets the binder of this same controller's
        // service, so the screens talk to the service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        Singletons.reset();
        settle(Components.create(service).get());
        // With nothing playing, SAVE reports the failure and stores nothing.
        MediaPlayerActivity silent = Components.activity(MediaPlayerActivity.class).setup().get();
        silent.findViewById(R.id.add_comment_button).performClick();
        click(dialog(silent, "AddBookmarkFragment"), R.id.positive_button);
        assertEquals("Failed to save bookmark", ShadowToast.getTextOfLatestToast());
        assertTrue(ProviderHelper.getAllBookmarks(app).isEmpty());
        // From here on, playback is driven by hand. Each round drains the service loopers and
        // feeds every startService intent Robolectric recorded to the controller, because recorded
        // intents are never delivered on their own. This goes on until a player exists and plays.
        PlayQueueManager.getInstance().add(app, a, true);
        Wait.until(() -> {
            settle(service.get());
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(sent).startCommand(0, 0);
            }
            return service.get().getCurrentPlayer() != null && service.get().getCurrentPlayer().isPlaying();
        });
        AudioPlayer player = service.get().getCurrentPlayer();
        // Seeking to 20000 and pausing fixes the position that the bookmark must store.
        player.seekTo(20000);
        player.pausePlayback();

        ActivityController<MediaPlayerActivity> screen = Components.activity(MediaPlayerActivity.class).setup();
        screen.get().findViewById(R.id.add_comment_button).performClick();
        DialogFragment add = dialog(screen.get(), "AddBookmarkFragment");
        ((EditText) add.getView().findViewById(R.id.bookmarkMsgInput)).setText("Great quote");
        click(add, R.id.positive_button);
        // Index 0 is the only bookmark, since the earlier failed save stored nothing.
        BookmarkLocal saved = ProviderHelper.getAllBookmarks(app).get(0);
        assertEquals("a", saved.getEpisodeId());
        assertEquals(20000, saved.getTime());
        assertEquals("Great quote", saved.getText());
        screen.pause().stop().destroy();

        // Moving to 50000 first shows that playing the bookmark seeks back, instead of keeping the
        // current position.
        player.seekTo(50000);
        View row = row(list(start(BookmarksActivity.class, null), R.id.recycler, 1), 0);
        assertEquals("Great quote", ((TextView) row.findViewById(R.id.bookmark_text)).getText().toString());
        row.findViewById(R.id.bookmark_button_play).performClick();
        // The play button only records a service intent. The test checks its action, episode and
        // 20000 ms offset, then delivers it itself.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayerService.PLAY_AND_SEEK, play.getAction());
        assertEquals("a", play.getStringExtra("episodeID"));
        assertEquals(20000, play.getIntExtra("KEY_INITIAL_SEEK", 0));
        service.withIntent(play).startCommand(0, 0);
        settle(service.get());
        assertTrue(player.isPlaying());
        // A 1000 ms tolerance covers playback running on after the seek.
        assertEquals(20000, player.getTrackCurrentTime(), 1000);
    }

    /** Lets the service's playback and queue threads and the main looper finish their work. */
    private static void settle(AudioPlayerService service) {
        // Three rounds so that work one looper posts to another while idling, such as a queue
        // result posted back to the playback thread, also gets run.
        for (int i = 0; i < 3; i++) {
            shadowOf(service.getPlaybackHandler().getLooper()).idle();
            shadowOf(service.getQueueCacheHandler().getLooper()).idle();
            idle();
        }
    }


    private ServiceController<AudioPlayerService> startService() {
        // Returns the controller so callers can destroy the service or hand it intents later.
        ServiceController<AudioPlayerService> service = Components.create(Robolectric.buildService(AudioPlayerService.class));
        settle(service.get());
        return service;
    }

    private Episode episode(String id) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("FEED_ID", "f");
        values.put("TITLE", "Episode " + id);
        values.put("DOWNLOAD_URL", "http://127.0.0.1/" + id + ".mp3");
        values.put("TYPE", "audio/mpeg");
        values.put("PUBLISH_DATE", "Mon, 01 Jan 2024 10:00:00 +0000");
        // Derived from the first character: a gives 903, b 902 and c 901, so ids later in the
        // alphabet get smaller stamps.
        values.put("TIME_STAMP", 1000 - id.charAt(0));
        app.getContentResolver().insert(FeedsContract.URI_EPISODES_TABLE, values);
        return ProviderHelper.getEpisodeFromProvider(app, id);
    }

    private void feed(String id, int queue) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("NAME", "Feed");
        // The subscription row links the feed to a queue id, which FeedDetailActivity shows and
        // queue deletion resets.
        values.put("SELECTED_QUEUE", queue);
        app.getContentResolver().insert(FeedsContract.URI_SUBSCRIPTION_TABLE, values);
    }

    /** Episode ids of a queue in stored play order. */
    private static String ids(int queue) {
        StringBuilder ids = new StringBuilder();
        for (Episode e : ProviderHelper.getPlayQueueWithItems(queue).getItems()) {
            // Commas go only between ids, e.g. "b,a,c". An empty queue gives "", which none of the
            // waits here expect.
            ids.append(ids.length() > 0 ? "," : "").append(e.getId());
        }
        return ids.toString();
    }

    private static void drag(RecyclerView list, int from, int to) {
        // Calls onMove directly on a new callback around the list's own adapter, skipping touch
        // events, so the adapter's move and save logic runs as in a real drag.
        new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) list.getAdapter(), false)
                .onMove(list, holder(list, from), holder(list, to));
    }

    /** Taps an item of the popup menu last shown (the newest window's list). */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(int position) throws Exception {
        // Idling first lets the popup window be added; idling again afterwards runs whatever the
        // item click posts.
        idle();
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Reads the private list of root views from WindowManagerGlobal through reflection. The
        // last entry is the newest window, which is the popup; the first ListView inside it holds
        // the menu items.
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        ListView menu = find(roots.get(roots.size() - 1), ListView.class);
        menu.performItemClick(null, position, 0);
        idle();
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        idle();
        // A fixed 1000 by 3000 pixel layout makes the RecyclerView create and bind holders. A
        // position outside that area has no holder, and then row fails with a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static View row(RecyclerView list, int position) {
        return holder(list, position).itemView;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent means a plain explicit intent for the activity class.
        return Components.activity(type, intent != null ? intent : new Intent(app, type)).setup().get();
    }

    /** The list once it shows the given number of rows. */
    private static RecyclerView list(Activity activity, int id, int rows) {
        RecyclerView list = activity.findViewById(id);
        // Also waits for the adapter itself, which may be set after setup returns. A count that
        // never reaches rows keeps the test here.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling first runs pending fragment transactions, so a dialog just shown can be found by
        // its tag. The tag doubles as the failure message.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order, returning the view itself when it matches and null
        // when nothing in the tree does.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
