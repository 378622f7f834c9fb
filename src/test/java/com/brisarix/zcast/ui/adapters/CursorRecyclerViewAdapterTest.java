/*
 * Tests two list adapters under Robolectric. The first is the generic cursor-backed adapter, fed
 * by a real provider query. The second is the play-queue adapter, reordered through the item-touch
 * callback on a measured and laid-out RecyclerView. The first test checks counts, stable ids taken
 * from the _id column, and that changing to a null cursor closes the old one. The second checks
 * that a drag between the first two rows swaps the caller's own episode list.
 */
package com.brisarix.zcast.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.OnStartDragListener;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.SimpleItemTouchHelperCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CursorRecyclerViewAdapterTest {

    /** Rows of subscribedFeedsTable, read through the provider, drive the cursor adapter. */
    @Test
    public void adapterFollowsProviderCursor() {
        Context context = RuntimeEnvironment.getApplication();
        // The two ids are distinct so both inserts add rows; insert returns null on failure, which
        // the assertion catches.
        for (String id : new String[]{"http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml"}) {
            ContentValues values = new ContentValues();
            values.put("ID", id);
            values.put("NAME", "Feed " + id);
            assertNotNull(context.getContentResolver().insert(FeedsContract.URI_SUBSCRIPTION_TABLE, values));
        }
        Cursor cursor = context.getContentResolver().query(FeedsContract.URI_SUBSCRIPTION_TABLE,
                Projections.ALL, null, null, "NAME ASC");
        // Binding and view holders are left empty because only the adapter's cursor bookkeeping is
        // under test.
        CursorRecyclerViewAdapter<RecyclerView.ViewHolder> adapter =
                new CursorRecyclerViewAdapter<RecyclerView.ViewHolder>(context, cursor) {
                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                        };
                    }
                };

        assertEquals(2, adapter.getItemCount());
        assertTrue(adapter.hasStableIds());
        for (int i = 0; i < 2; i++) {
            cursor.moveToPosition(i);
            // Each item id must equal the _id of the cursor row at that position, which is what
            // stable ids depend on.
            assertEquals(cursor.getLong(cursor.getColumnIndex("_id")), adapter.getItemId(i));
        }

        // changeCursor closes the cursor it replaces, so the test's cursor must not be read after
        // this, and the count drops to 0.
        adapter.changeCursor(null);
        assertEquals(0, adapter.getItemCount());
        assertTrue(cursor.isClosed());
    }

    /** Dragging row 0 onto row 1 of a queue that is not playing swaps the adapter's list. */
    @Test
    public void dragThroughCallbackReordersQueue() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before any row is inflated, so the row layouts resolve against the app theme.
        context.setTheme(R.style.AppTheme);
        ProviderHelper.addNewPlaylist(context, "Default", true);
        ProviderHelper.addNewPlaylist(context, "Reorder", false);
        // Id 2 is expected to be the second playlist added, "Reorder", after "Default" takes id 1.
        PlayQueue queue = ProviderHelper.getPlayQueue(2);
        assertNotNull(queue);

        List<Episode> episodes = new ArrayList<>();
        for (String id : new String[]{"first", "second"}) {
            Episode episode = new Episode();
            episode.setId(id);
            episode.setTitle(id);
            episode.setPublishDate("Mon, 01 Jan 2024 10:00:00 +0000");
            episodes.add(episode);
        }
        Episode first = episodes.get(0);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        PlayQueueAdapter adapter = new PlayQueueAdapter(context, queue, episodes, new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            }
        });
        recyclerView.setAdapter(adapter);
        // Measuring and laying out at 480×800 creates view holders for positions 0 and 1; without
        // this, both lookups below would return null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter, false);
        RecyclerView.ViewHolder from = recyclerView.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder to = recyclerView.findViewHolderForAdapterPosition(1);
        // onMove returns true once the adapter has accepted the move from row 0 to row 1.
        assertTrue(callback.onMove(recyclerView, from, to));
        // Ends the drag the way ItemTouchHelper does after a drop.
        callback.clearView(recyclerView, from);

        // The adapter reorders the same list object it was given, so the caller's list shows
        // "first" now at index 1.
        assertSame(first, episodes.get(1));
        assertEquals("second", episodes.get(0).getId());
    }
}
