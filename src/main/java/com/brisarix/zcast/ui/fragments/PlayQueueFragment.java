/*
 * Shows the active play queue from PlayQueueManager as a reorderable list under a header with the
 * queue name and episode count. The adapter is built once in initUI from the manager's playlist
 * and queue; later changes redraw it with notifyDataSetChanged rather than handing it new data.
 * Updates arrive through local broadcasts and through PlayQueueManager listener callbacks, both
 * registered in onResume and removed in onPause, so onResume also redraws to catch up on anything
 * missed while paused. A header button opens the list of all queues.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.adapters.PlayQueueAdapter;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.OnStartDragListener;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.SimpleItemTouchHelperCallback;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;

public class PlayQueueFragment extends BaseFragment
    implements OnStartDragListener, PlayQueueManager.PlaylistListener, View.OnClickListener {

  public static final String TAG = PlayQueueFragment.class.getName();

  private PlayQueueAdapter mAdapter;

  private View mHeader;

  private TextView mQueueCountLabel;
  private TextView mQueueNameLabel;

  private EmptyView mEmptyView;

  private MediaStateReceiver mMediaStateReceiver;
  private ItemTouchHelper mItemTouchHelper;
  /**
   * Created in onCreate, which runs on the main thread, so runnables posted to it run there.
   */
  private Handler mHandler;

  protected RecyclerView mPlaylistRecycler;

  public PlayQueueFragment() {
  }

  public static PlayQueueFragment newInstance() {
    return new PlayQueueFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mMediaStateReceiver = new MediaStateReceiver();
    mHandler = new Handler();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The three actions match the cases in MediaStateReceiver, which handles all of them the same
    // way.
    IntentFilter filter = new IntentFilter("UI_UPDATE");
    filter.addAction("RESET_UI");
    filter.addAction("PLAYER_READY");

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        mMediaStateReceiver, filter);
    PlayQueueManager.getInstance().registerListener(PlayQueueFragment.this);

    // The adapter is null only before initUI has run; otherwise this redraws, scrolls to the
    // current item and sets the count label and empty view to match the item count.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
      mPlaylistRecycler.scrollToPosition(PlayQueueManager.getInstance().getCurrentIndex());
      updateQueueCount(mAdapter.getItemCount());
      if (mAdapter.getItemCount() == 0) {
        if(getView() != null) {
          getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
      } else {
        if(getView() != null) {
          getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Writes the count label, so a size of 3 gives "3 Episodes"; the queue name and the adapter's
   * active queue change only when the manager has a queue, otherwise the old name stays.
   */
  private void updateQueueCount(int size) {
    mQueueCountLabel.setText(size + " Episodes");
    PlayQueue queue = PlayQueueManager.getInstance().getPlayQueue();
    if (queue != null) {
      mQueueNameLabel.setText(queue.getTitle());
      mAdapter.setActivePlayQueue(queue);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Mirrors the registration in onResume so neither the manager nor the broadcast manager calls
    // this fragment while it is paused.
    PlayQueueManager.getInstance().unRegisterListener(PlayQueueFragment.this);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
        mMediaStateReceiver);
  }

  @Override
  public int getFragmentLayout() {
    return R.layout.play_queue_fragment;
  }

  @Override
  protected void initUI(View view) {
    super.initUI(view);
    mPlaylistRecycler = (RecyclerView) view.findViewById(R.id.playlistRecycler);
    mPlaylistRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
    mPlaylistRecycler.setHasFixedSize(true);
    mHeader = view.findViewById(R.id.header);
    mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
    mEmptyView.setTitle("No Episodes");
    mEmptyView.showMessage(false);
    mEmptyView.hide();
    // The adapter receives the manager's playlist and queue as they are at this point; the touch
    // helper attached below handles dragging, which the adapter starts through onStartDrag.
    ArrayList<Episode> playlist = PlayQueueManager.getInstance().getPlayList();
    PlayQueue queue = PlayQueueManager.getInstance().getPlayQueue();
    mAdapter = new PlayQueueAdapter(getActivity(), queue, playlist, this);
    mPlaylistRecycler.setAdapter(mAdapter);
    ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter, false);
    mItemTouchHelper = new ItemTouchHelper(callback);
    mItemTouchHelper.attachToRecyclerView(mPlaylistRecycler);
    mQueueCountLabel = (TextView) view.findViewById(R.id.queue_count);
    mQueueNameLabel = (TextView) view.findViewById(R.id.queue_name);
    view.findViewById(R.id.list_queues_button).setOnClickListener(PlayQueueFragment.this);
  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    // Called through OnStartDragListener so the touch helper begins dragging this row.
    mItemTouchHelper.startDrag(viewHolder);
  }

  /**
   * Each of the three registered actions triggers the same redraw and count update; the isAdded
   * check skips the work once the fragment is detached.
   */
  public class MediaStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null) {
        String action = intent.getAction();
        Logger.d(TAG, "action=" + action);
        switch (action) {
          case "RESET_UI":
          case "UI_UPDATE":
          case "PLAYER_READY":
            if (isAdded()) {
              mAdapter.notifyDataSetChanged();
              updateQueueCount(mAdapter.getItemCount());
            }
            break;
        }
      }
    }
  }

  @Override
  public void onCurrentItemChanged(int index, boolean queueModified) {
    // The redraw is posted to the handler so it runs later on the main thread; it is skipped when
    // the fragment is not resumed.
    if (isResumed()) {
      mHandler.post(mTrackChangedUpdated);
    }
  }

  @Override
  public void onPlayQueueModified(boolean modifiedFromStorage, boolean playQueueChanged,
      PlayQueue queue) {
    if (isAdded() && mAdapter != null) {
      mAdapter.setActivePlayQueue(queue);
      ArrayList<Episode> queueData = PlayQueueManager.getInstance().getPlayList();
      // An empty queue shows the empty view; the list and the count label are cleared too.
      if(queueData.size() == 0) {
        mEmptyView.show();
        mAdapter.notifyDataSetChanged();
        updateQueueCount(0);
      } else {
        mEmptyView.hide();
        // A change that came from storage skips the redraw and only updates the count label.
        if(!modifiedFromStorage) {
          mAdapter.notifyDataSetChanged();
        }
        updateQueueCount(mAdapter.getItemCount());
      }
    }
  }

  @Override
  public void onPlayQueueMetaUpdated(PlayQueue queue) {
    if (isAdded()) {
      mQueueNameLabel.setText(queue.getTitle());
    }
  }

  @Override
  public void onItemSwappedBetween(int index, Episode episodeBefore, Episode currentEpisode,
      Episode episodeAfter) {}

  /**
   * Runs after it was posted, so it checks again that the fragment is resumed; an exception from
   * the redraw or scroll is printed rather than thrown.
   */
  private Runnable mTrackChangedUpdated = new Runnable() {
    @Override
    public void run() {
      if (isResumed() && mPlaylistRecycler.getAdapter() != null) {
        try {
          mPlaylistRecycler.getAdapter().notifyDataSetChanged();
          mPlaylistRecycler.scrollToPosition(
              PlayQueueManager.getInstance().getCurrentIndex());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };

  @Override
  public void onClick(View v) {
    // Only the list-queues button has this fragment as its click listener, so any click opens
    // PlayListsActivity, with no extras.
    startActivity(new Intent(getActivity(), PlayListsActivity.class));
  }

  @Override
  protected boolean monitorAdaptiveColor() {
    return true;
  }

  @Override
  protected void adaptiveColorReceived(int color, int contrastColor) {
    updateAdaptiveViews(mHeader, color, contrastColor);
  }
}
