/*
 * Lists the play queues stored in the playlists content provider and handles a tap on one
 * according to the mode in the arguments. AsyncPlaylistsLoader, run by the activity's loader
 * manager, reads the queues off the main thread; onLoadFinished builds the adapter on the first
 * result and swaps data into it afterwards. The addition modes append one or several episodes to
 * the tapped queue, through PlayQueueManager when it is the active queue and through
 * ProviderHelper otherwise, then finish the host activity. Selection mode returns the queue to
 * PlayListsActivity; the default mode opens it and reloads the list if it comes back modified.
 */
package com.brisarix.zcast.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.ParcelableId;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.PlayListActivity;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.adapters.PlayListsAdapter;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.dialogs.SwitchQueueDialog;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

public class PlayListsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<PlayQueue>>,
                                                                RecyclerClickListener,
                                                                PlayListsAdapter.QueueSelectionListener {

    private static final String TAG = PlayListsFragment.class.getSimpleName();
    /**
     * Loader id used with the activity's loader manager rather than the fragment's, so it is
     * shared across the whole activity; initLoader and restartLoader both key on it.
     */
    private static final int PLAYLISTS_LOADER_ID = 1001;
    /**
     * Request code matched in onActivityResult to recognise the return from PlayListActivity.
     */
    private static final int REQUEST_VIEW_PLAY_LIST = 4561;

    private static final String KEY_EPISODE = "KEY_EPISODE";
    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_EPISODES = "KEY_EPISODES";

    private RecyclerView mRecyclerView;
    private PlayListsAdapter mPlaylistAdapter;
    protected ContentResolver mContentResolver;
    /**
     * Episode id from the arguments; a non-null value, like a non-zero mode, puts the adapter into
     * selection mode.
     */
    private String mEpisodeId;
    /**
     * Mode from the arguments, 0 when absent; onItemClicked compares it with the PlayListsActivity
     * mode constants, and a value matching none of them opens the tapped queue.
     */
    private int mMode;

    /**
     * Builds a fragment carrying only a mode, for listing or selecting queues without any episode
     * to add.
     */
    public static PlayListsFragment newInstance(int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MODE, mode);

        PlayListsFragment fragment = new PlayListsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment for adding the single episode with this id; onItemClicked reads the id
     * back from the arguments in the single-addition mode.
     */
    public static PlayListsFragment newInstance(String episodeId, int mode) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EPISODE, episodeId);
        bundle.putInt(KEY_MODE, mode);

        PlayListsFragment fragment = new PlayListsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment for adding several episodes, whose ids are read back from the arguments in
     * the multi-addition mode.
     */
    public static PlayListsFragment newInstance(ArrayList<ParcelableId> episodes, int mode) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_EPISODES, episodes);
        bundle.putInt(KEY_MODE, mode);

        PlayListsFragment fragment = new PlayListsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_playlists;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        // Without arguments the episode id stays null and the mode stays 0, which gives the plain
        // listing behaviour.
        if(getArguments() != null) {
            mEpisodeId = getArguments().getString(KEY_EPISODE);
            mMode = getArguments().getInt(KEY_MODE, 0);
        }
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Called with each loader result: the first one creates and attaches the adapter, and later
     * ones swap their data into that same adapter.
     */
    private void setupAdapter(List<PlayQueue> data) {
        if (mPlaylistAdapter == null) {
            mPlaylistAdapter = new PlayListsAdapter(getActivity(), data, this);
            // Stable ids are set before the adapter is attached, because RecyclerView rejects
            // changing this once the adapter has registered observers.
            mPlaylistAdapter.setHasStableIds(true);
            // Selection mode is on when an episode was passed or the mode is not 0; newInstance(0)
            // alone leaves it off.
            mPlaylistAdapter.setInSelectionMode((mEpisodeId != null || mMode != 0));
            mPlaylistAdapter.setRecyclerClickListener(this);
            mRecyclerView.setAdapter(mPlaylistAdapter);
        } else {
            mPlaylistAdapter.swapData(data);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContentResolver = getActivity().getContentResolver();
        loadData();
    }

    /**
     * initLoader reuses an existing loader with this id and redelivers its last result if it has
     * one, so calling this again does not force a new query; the isAdded check keeps it from
     * touching the activity while the fragment is detached.
     */
    public void loadData() {
        if(isAdded()) {
            getActivity().getSupportLoaderManager().initLoader(PLAYLISTS_LOADER_ID, null,
                    this);
        }
    }

    /**
     * restartLoader discards any running or finished load for this id and starts a fresh query,
     * which is needed after a queue was modified or switched.
     */
    public void reloadData() {
        if(isAdded()) {
            getActivity().getSupportLoaderManager().restartLoader(PLAYLISTS_LOADER_ID, null,
                    this);
        }
    }

    @Override
    public Loader<List<PlayQueue>> onCreateLoader(int id, Bundle args) {
        return new AsyncPlaylistsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<PlayQueue>> loader, List<PlayQueue> data) {
        // AsyncPlaylistsLoader always returns a list, empty when no rows exist, so size() is 0
        // rather than failing when there are no playlists.
        Log.d(TAG, "loadFinished, items=" + data.size());
        setupAdapter(data);
    }

    @Override
    public void onLoaderReset(Loader<List<PlayQueue>> loader) {
    }

    /**
     * Only PlayQueue items are handled; mMode picks the branch, and the addition modes also need
     * arguments to read the episodes from.
     */
    @Override
    public void onItemClicked(int position, View view, Object data) {
        if (data instanceof PlayQueue) {
            PlayQueue playQueue = (PlayQueue) data;
            if (mMode == PlayListsActivity.MODE_ADDITION && getArguments() != null) {
                String episodeId = getArguments().getString(KEY_EPISODE);
                // The episode is read from the provider; when it is not found nothing happens and
                // the activity stays open.
                Episode episode = ProviderHelper.getEpisodeFromProvider(getActivity(), episodeId);
                if (episode != null) {
                    PlayQueue activeQueue = PlayQueueManager.getInstance().getPlayQueue();
                    if (activeQueue != null) {
                        // When the tapped queue is the active one the episode goes through
                        // PlayQueueManager so the live queue is updated; either outcome shows a
                        // toast and finishes the activity.
                        if (activeQueue.getId() == playQueue.getId()) {
                            if (PlayQueueManager.getInstance()
                                                .add(getActivity(), episode, false)) {
                                showToast("Episode added to selected queue.");
                                getActivity().finish();
                            } else {
                                showToast(
                                        "Failed to add episode to selected play queue, please try" +
                                        " again.");
                                getActivity().finish();
                            }
                        } else {
                            // The prompt to switch is only offered when the active queue has no
                            // items; an active queue with 4 items gives usePrompt false and a
                            // plain confirmation toast.
                            int items = ProviderHelper.getQueueItemsCount(activeQueue.getId());
                            addToNonActiveQueue(playQueue, episode.getFeedID(), episodeId,
                                    items == 0);
                        }
                    } else {
                        // With no active queue at all, the prompt to switch is always offered
                        // after a successful append.
                        addToNonActiveQueue(playQueue, episode.getFeedID(), episodeId, true);
                    }
                }
            } else if (mMode == PlayListsActivity.MODE_ADDITION_MULTI && getArguments() != null) {
                Logger.d(TAG, "Add multi");
                // A null list leaves the activity open; otherwise it finishes after the loop
                // whether or not any episode was found.
                ArrayList<ParcelableId> episodes = getArguments().getParcelableArrayList(KEY_EPISODES);
                if(episodes != null) {
                    addEpisodesToQueue(episodes, playQueue);
                    getActivity().finish();
                }
            } else if (mMode == PlayListsActivity.MODE_SELECTION) {
                if (getActivity() != null && getActivity() instanceof PlayListsActivity) {
                    PlayListsActivity playListsActivity = (PlayListsActivity) getActivity();
                    // Hands the tapped queue back to the host activity; a host of any other type
                    // gets nothing.
                    playListsActivity.deliverResult(playQueue);
                }
            } else {
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                // Passes the queue's id and title as extras; the result comes back in
                // onActivityResult under REQUEST_VIEW_PLAY_LIST.
                intent.putExtra("PLAY_QUEUE_ID", playQueue.getId());
                intent.putExtra("PLAY_QUEUE_TITLE", playQueue.getTitle());
                startActivityForResult(intent, REQUEST_VIEW_PLAY_LIST);
            }
        }
    }

    /**
     * Applies the single-addition decision to each id in turn, skipping ids with no episode in the
     * provider. The active queue is read once before the loop, so every episode is compared
     * against the same queue.
     */
    private void addEpisodesToQueue(ArrayList<ParcelableId> episodes, PlayQueue playQueue) {
        PlayQueue activeQueue = PlayQueueManager.getInstance().getPlayQueue();
        for (ParcelableId id :
                episodes) {
            Episode episode = ProviderHelper.getEpisodeFromProvider(getActivity(), id.getId());
            if (episode != null) {
                if (activeQueue != null) {
                    if (activeQueue.getId() == playQueue.getId()) {
                        PlayQueueManager.getInstance().add(getActivity(), episode, false);
                    } else {
                        // The active queue's item count is queried again for each episode rather
                        // than once for the whole batch.
                        int items = ProviderHelper.getQueueItemsCount(activeQueue.getId());
                        addToNonActiveQueue(playQueue, episode.getFeedID(), id.getId(),
                                items == 0);
                    }
                } else {
                    addToNonActiveQueue(playQueue, episode.getFeedID(), id.getId(), true);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult=" + data);
        // Only a successful return from PlayListActivity that flags the queue as modified triggers
        // a reload; any other result keeps the current list.
        if (isAdded() && requestCode == REQUEST_VIEW_PLAY_LIST && resultCode ==
                                                                  Activity.RESULT_OK) {
            if (data.getBooleanExtra("KEY_QUEUE_MODIFIED", false)) {
                reloadData();
            }
        }
    }

    /**
     * Appends an episode to a queue that is not the active one by writing through ProviderHelper.
     * When usePrompt is true, a successful append asks whether to make this queue active; every
     * other outcome shows a toast and finishes the activity.
     */
    protected void addToNonActiveQueue(final PlayQueue queue, String feedId, String episodeId,
                                       boolean usePrompt) {
        if (ProviderHelper.appendEpisodeToPlaylist(getActivity(), feedId, episodeId,
                queue.getId())) {
            if (usePrompt) {
                QuestionDialog
                        .newInstance(
                                "Added successfully",
                                "Episode added to "
                                + queue.getTitle()
                                + ".\n\nCurrently active play queue is empty, would you like to " +
                                "switch to this queue instead?"
                        )
                        .setShowNegativeButton(true)
                        .setNegativeButtonText("No")
                        .setPositiveButtonText("Yes")
                        .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                            @Override
                            public void onNegativeButtonClicked(BaseDialogFragment
                                                                        dialogFragment) {
                                dialogFragment.dismiss();
                                getActivity().finish();
                            }

                            @Override
                            public void onPositiveButtonClicked(BaseDialogFragment
                                                                        dialogFragment) {
                                // Progress shows while the switch runs; selectQueue must succeed
                                // before the queue is reloaded with its items and swapped into
                                // PlayQueueManager, and either way the dialog closes and the
                                // activity finishes.
                                dialogFragment.showProgressView();
                                if (ProviderHelper.selectQueue(queue.getId
                                        ())) {
                                    PlayQueue newQueue = ProviderHelper
                                            .getPlayQueueWithItems(queue.getId());
                                    PlayQueueManager.getInstance().swapQueue(newQueue);
                                    showToast("Play queue switched successfully.");
                                    dialogFragment.dismiss();
                                    getActivity().finish();
                                } else {
                                    showToast(
                                            "Failed to switch play" +
                                            " queue, please try again.");
                                    dialogFragment.dismiss();
                                    getActivity().finish();
                                }
                            }
                        })
                        .show(getFragmentManager());
            } else {
                showToast("Episode added to selected queue.");
                getActivity().finish();
            }
        } else {
            showToast("Failed to add episode to selected play queue, please try again.");
            getActivity().finish();
        }
    }

    @Override
    public void onItemLongClicked(int position, Object data) {

    }

    @Override
    public void onQueueSelected(PlayQueue playQueue) {
        SwitchQueueDialog
                .newInstance(playQueue.getId())
                .setPlayQueueSwitchListener(new SwitchQueueDialog.PlayQueueSwitchListener() {
                    @Override
                    public void onPlayQueueSwitch(int queueId) {
                        // The callback can arrive after the fragment has been detached, and
                        // reloading then would reach a missing activity.
                        if (isAdded()) {
                            reloadData();
                        }
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * Static, so the loader holds no implicit reference to the fragment and can outlive it across
     * configuration changes.
     */
    private static class AsyncPlaylistsLoader extends WrappedAsyncTaskLoader<List<PlayQueue>> {

        public AsyncPlaylistsLoader(Context context) {
            super(context);
        }

        @Override
        public List<PlayQueue> loadInBackground() {
            Logger.d(getClass().getSimpleName(),
                    "Thread: " + Thread.currentThread().getName());
            List<PlayQueue> data = new ArrayList<>();
            Cursor cursor = getContext().getContentResolver().query(
                    PlayListsHelper.PLAYLISTS_CONTENT_URI,
                    PlayListsHelper.PROJECTION_ALL, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The observer is registered only when at least one row exists; it goes with the
                // cursor, which is closed once read.
                cursor.registerContentObserver(mContentObserver);
                do {
                    PlayQueue queue = PlayQueue.fromCursor(cursor);
                    // Each queue's item count comes from a separate query, so one load runs one
                    // extra query per playlist.
                    queue.setItemCount(ProviderHelper
                            .getQueueItemsCount(queue.getId()));
                    data.add(queue);
                } while (cursor.moveToNext());
            }
            // The cursor is closed on every path that obtained one, including when it had no rows.
            if (cursor != null) {
                cursor.close();
            }
            return data;
        }
    }
}
