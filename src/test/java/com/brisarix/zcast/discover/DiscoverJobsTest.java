/*
 * Drives the discover screens against an iTunes server started locally on port 443 for each test.
 * The paths run from search, the top podcast list and the categories, through a tap on a result,
 * to subscribing on the feed detail screen. Every test follows the same chain: a tap makes one
 * activity record the intent it started, `start` pulls that intent from the shadow and builds the
 * next activity from it, and `Wait.until` holds the test until loaded data reaches the views.
 * `tearDown` destroys the built activities before closing the server, and
 * `serverDownShowsRetryThatLoadsAgain` replaces the server partway through.
 */
package com.brisarix.zcast.discover;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.CategoriesActivity;
import com.brisarix.zcast.ui.activities.CategoryActivity;
import com.brisarix.zcast.ui.activities.DiscoverActivity;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;
import com.brisarix.zcast.ui.activities.FeedsSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import itunes.ITunesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search, top podcasts and categories against the iTunes stand-in, through to subscribing.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

    /**
     * Not final, because `serverDownShowsRetryThatLoadsAgain` closes this server and stores a new
     * one; `tearDown` then closes whichever one is current.
     */
    private ITunesServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ITunesServer.start(443);
        // Marks the discover guide as already shown before any `DiscoverActivity` is built in
        // these tests.
        AppSetting.setDiscoverGuideDisplayed(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        Components.destroyAll();
        if (mServer != null) {
            mServer.close();
        }
    }

    @Test
    public void searchOpenAndSubscribe() {
        DiscoverActivity discover = Components.activity(DiscoverActivity.class).setup().get();
        // The click only records an intent on the shadow; the next line builds the search screen
        // from that recorded intent.
        discover.findViewById(R.id.search_button).performClick();
        FeedsSearchActivity search = start(FeedsSearchActivity.class, discover);
        search("tech", search);
        RecyclerView list = search.findViewById(R.id.searchRecycler);
        // For the term "tech" the server answers with exactly one feed, and the test waits for
        // that row before tapping it.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        FeedDetailActivity detail = start(FeedDetailActivity.class, tap(list, 0, search));
        subscribe(detail, "Tech Talk Tonight", "https://itunes.apple.com/feeds/1000000002.xml");
    }

    @Test
    public void topPodcastOpensByItunesIdAndSubscribes() {
        DiscoverActivity discover = Components.activity(DiscoverActivity.class).setup().get();
        // The top podcasts list reuses the `searchRecycler` id inside the discover pager, so it is
        // looked up after the pager has created it.
        RecyclerView top = visibleRecycler(discover, R.id.searchRecycler);
        Wait.until(() -> top.getAdapter().getItemCount() == 7);
        // Position 5 is the sixth of the seven rows, and the intent it starts carries that
        // podcast's iTunes id rather than a feed URL.
        Intent intent = tap(top, 5, discover);
        assertEquals("1000000006", intent.getStringExtra(FeedDetailActivity.ITUNES_ID));
        subscribe(start(FeedDetailActivity.class, intent), "Ledger Lines",
                "https://itunes.apple.com/feeds/1000000006.xml");
    }

    /** A top podcast id the lookup no longer knows ends in an error message. */
    @Test
    public void unknownItunesIdReportsFailure() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class)
                .putExtra(FeedDetailActivity.ITUNES_ID, "1999999999");
        Components.activity(FeedDetailActivity.class, intent).setup();
        // The detail screen reports the failed lookup only through a toast, so the test polls the
        // latest toast text.
        Wait.until(() -> "Error: No podcast found for id 1999999999".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void categoryListsItsGenre() {
        DiscoverActivity discover = Components.activity(DiscoverActivity.class).setup().get();
        RecyclerView categories = visibleRecycler(discover, R.id.recycler);
        // Row 12 of the categories grid opens `CategoryActivity` for "Technology".
        CategoryActivity category = start(CategoryActivity.class, tap(categories, 12, discover));
        assertEquals("Technology", ((TextView) category.findViewById(R.id.channel_name)).getText().toString());
        RecyclerView list = category.findViewById(R.id.searchRecycler);
        // That genre holds two feeds on the server; the first one is "Circuit Breakers".
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        FeedDetailActivity detail = start(FeedDetailActivity.class, tap(list, 0, category));
        TextView title = detail.findViewById(R.id.channel_name);
        Wait.until(() -> "Circuit Breakers".equals(title.getText().toString()));

        // CategoriesActivity opens a category the same way.
        CategoriesActivity all = Components.activity(CategoriesActivity.class).setup().get();
        // This tap is checked only for its intent: the `Category` extra is a serialized
        // `CategoryItem` whose title must match the grid's row 12.
        Intent next = tap((RecyclerView) all.findViewById(R.id.recycler), 12, all);
        assertEquals("Technology", ((CategoryItem) next.getSerializableExtra("Category")).getTitle());
    }

    @Test
    public void searchRules() {
        FeedsSearchActivity search = Components.activity(FeedsSearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.searchRecycler);
        View empty = search.findViewById(R.id.error_view);
        // The space is sent encoded, so the whole phrase matches.
        search("talk tonight", search);
        Wait.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The view is kept so it can still be clicked after the clear button has emptied the
        // adapter.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The clear button empties the list without a request; a tap on the old row does nothing.
        search.findViewById(R.id.clear_search_query_button).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        row.performClick();
        // Null means the stale row's click listener started nothing.
        assertNull(shadowOf(search).getNextStartedActivity());
        // A term with no matches shows `error_view` with its "No Result found..." text and leaves
        // the list empty.
        search("zzqx", search);
        Wait.until(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("No Result found...", message(empty));
    }

    @Test
    public void serverDownShowsRetryThatLoadsAgain() throws Exception {
        // The server is closed before either screen loads, so the search and the top podcasts list
        // both fail.
        mServer.close();
        FeedsSearchActivity search = Components.activity(FeedsSearchActivity.class).setup().get();
        View searchError = search.findViewById(R.id.error_view);
        search("ledger", search);
        Wait.until(() -> searchError.getVisibility() == View.VISIBLE);
        DiscoverActivity discover = Components.activity(DiscoverActivity.class).setup().get();
        View topError = discover.findViewById(R.id.empty_content_view);
        Wait.until(() -> topError.getVisibility() == View.VISIBLE);

        // A new server on the same port makes the same requests succeed, and each screen's retry
        // button repeats its request.
        mServer = ITunesServer.start(443);
        searchError.findViewById(R.id.retry_button).performClick();
        RecyclerView results = search.findViewById(R.id.searchRecycler);
        Wait.until(() -> results.getAdapter().getItemCount() == 1);
        topError.findViewById(R.id.retry_button).performClick();
        RecyclerView top = discover.findViewById(R.id.searchRecycler);
        Wait.until(() -> top.getAdapter().getItemCount() == 7);
        // After a successful reload the top podcasts error view is hidden again.
        assertEquals(View.GONE, topError.getVisibility());
    }

    private static void search(String term, FeedsSearchActivity search) {
        EditText input = search.findViewById(R.id.input_search_query);
        input.setText(term);
        // `onEditorAction` runs the field's editor action listener as the keyboard's search key
        // would, so the search starts without typing into a real keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String message(View emptyView) {
        return ((TextView) emptyView.findViewById(R.id.error_message)).getText().toString();
    }

    /** The first laid-out recycler with this id inside the discover pager. */
    private static RecyclerView visibleRecycler(DiscoverActivity discover, int id) {
        // A one-slot array lets the lambda store the view it found, because a local variable it
        // captures must be effectively final.
        RecyclerView[] found = new RecyclerView[1];
        Wait.until(() -> (found[0] = discover.findViewById(id)) != null);
        return found[0];
    }

    /** Taps the row at position and returns the activity intent that tap started. */
    private static Intent tap(RecyclerView list, int position, Activity from) {
        // Scrolling first lets the recycler bind a view holder for rows that start off screen,
        // such as position 12.
        list.scrollToPosition(position);
        Wait.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Reads the intent the tapped row started from the shadow of `from`; an assert fails if
        // the tap started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static <T extends Activity> T start(Class<T> type, Activity from) {
        // Uses the activity that `from` most recently started, so a click on `from` must come just
        // before the call.
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails when the recorded intent names a different activity than the type the caller
        // expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Components.activity(type, intent).setup().get();
    }

    private static void subscribe(FeedDetailActivity detail, String name, String feedUrl) {
        TextView title = detail.findViewById(R.id.channel_name);
        // The title appears only after the feed has loaded; clicking subscribe before that point
        // is not what these tests exercise.
        Wait.until(() -> name.equals(title.getText().toString()));
        detail.findViewById(R.id.subscribe_button).performClick();
        // Success is checked in the content provider, under the feed URL, and by the button tag
        // turning to "SUBSCRIBED".
        assertEquals(name, ProviderHelper.getFeedFromProvider(detail, feedUrl).getName());
        assertEquals("SUBSCRIBED", detail.findViewById(R.id.subscribe_button).getTag());
    }
}
