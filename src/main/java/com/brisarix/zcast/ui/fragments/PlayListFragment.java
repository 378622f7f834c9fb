/*
 * Shows the episodes of one play queue, chosen by the id passed to newInstance, and lets the user
 * drag to reorder them. If that queue is the one PlayQueueManager currently holds, its in-memory
 * playlist is used directly. Otherwise AsyncQueueLoader reads the queue with its items from the
 * provider off the main thread, and onLoadFinished builds the adapter. Edits reported by the
 * adapter through onPlayQueueUpdated mark the fragment dirty and restart the loader, which
 * rebuilds the list.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.adapters.PlayQueueAdapter;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.OnStartDragListener;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.SimpleItemTouchHelperCallback;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;

import java.util.List;

public class PlayListFragment extends BaseFragment implements OnStartDragListener,
        LoaderManager.LoaderCallbacks<PlayQueue>, PlayQueueAdapter.PlayQueueEditListener {

    public static final String TAG = PlayListFragment.class.getName();
    /**
     * The same id is used for initLoader and restartLoader, so a restart replaces the loader that
     * was started first.
     */
    protected static final int QUEUE_LOADER_ID = 2001;

    private static final String QUEUE_ID = "QUEUE_ID";

    protected ContentResolver mContentResolver;
    private EmptyView mEmptyView;
    private Handler mHandler;
    private PlayQueueAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    protected RecyclerView mPlaylistRecycler;
    private PlayQueue mPlayQueue;
    /**
     * Set once the shown queue has been edited and never reset here; callers read it through
     * isDirty.
     */
    private boolean mIsDirty;

    /**
     * onActivityCreated and onCreateLoader both read QUEUE_ID from the arguments, so the fragment
     * must be created through this method.
     */
    public static PlayListFragment newInstance( int queueId ) {

        Bundle bundle = new Bundle();
        bundle.putInt(QUEUE_ID, queueId);
        PlayListFragment playListFragment = new PlayListFragment();
        playListFragment.setArguments(bundle);
        return playListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.play_list_fragment;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);

        mPlaylistRecycler = (RecyclerView) view.findViewById(R.id.playlistRecycler);
        mPlaylistRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPlaylistRecycler.setHasFixedSize(true);
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
        mEmptyView.showMessage(false);
        mEmptyView.setTitle("No Episodes");
    }

    /**
     * Each call builds a new adapter and a new ItemTouchHelper. This fragment is passed to the
     * adapter both as the drag starter and as the edit listener, and the empty view follows the
     * item count.
     */
    private void setupAdapter(List<Episode> playList) {
        mAdapter = new PlayQueueAdapter(getActivity(), mPlayQueue, playList, this);
        mAdapter.setPlayQueueEditListener(this);
        mPlaylistRecycler.setAdapter(mAdapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter, false);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mPlaylistRecycler);
        if ( mAdapter.getItemCount() > 0 ) {
            mEmptyView.hide();
        } else {
            mEmptyView.show();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContentResolver = getActivity().getContentResolver();
        int playQueueId = getArguments().getInt(QUEUE_ID);

        PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
        // If no current queue exists, or its id differs, the code falls through to the loader.
        if ( currentQueue != null && currentQueue.getId() == playQueueId) {
            mPlayQueue = currentQueue;
            setupAdapter(PlayQueueManager.getInstance().getPlayList());
        } else {
            // Uses this fragment's own loader manager, so a loader of another queue's fragment
            // is never reused. initLoader reuses an existing loader with this id.
            getLoaderManager().initLoader(QUEUE_LOADER_ID, null, this);
        }
    }

    @Override
    public Loader<PlayQueue> onCreateLoader(int id, Bundle args) {
        int playQueueId = getArguments().getInt(QUEUE_ID);
        return new AsyncQueueLoader(getActivity(), playQueueId);
    }

    @Override
    public void onLoadFinished(Loader<PlayQueue> loader, PlayQueue playQueue) {
        // The isAdded check drops results that arrive after the fragment has left its activity. A
        // queue whose items are null leaves the previous adapter in place.
        if ( isAdded() && playQueue.getItems() != null ) {
            mPlayQueue = playQueue;
            setupAdapter(playQueue.getItems());
        }
    }

    @Override
    public void onLoaderReset(Loader<PlayQueue> loader) {

    }

    @Override
    public void onPlayQueueUpdated(PlayQueue playQueue) {
        // Only edits to the queue shown here trigger a reload, and the reload always reads from
        // the provider, even when the list was first taken from PlayQueueManager.
        if ( isAdded() &&  playQueue != null && mPlayQueue != null && playQueue.getId() == mPlayQueue.getId()  ) {
            mIsDirty = true;
            getLoaderManager().restartLoader(QUEUE_LOADER_ID, null, this);
        }
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    /**
     * Static, so the loader keeps no reference to the fragment; it receives only the context and
     * the queue id.
     */
    private static class AsyncQueueLoader extends WrappedAsyncTaskLoader<PlayQueue> {

        private int mQueueToLoad;

        public AsyncQueueLoader(Context context, int playQueueId) {
            super(context);
            mQueueToLoad = playQueueId;
        }

        @Override
        public PlayQueue loadInBackground() {
            Logger.d(getClass().getSimpleName(), "Thread: " + Thread.currentThread().getName());
            return ProviderHelper.getPlayQueueWithItems(mQueueToLoad);
        }
    }
}
