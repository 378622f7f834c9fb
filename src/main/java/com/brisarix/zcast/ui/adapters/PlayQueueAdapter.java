/*
 * Lists the episodes of one PlayQueue and lets the user drag a handle to reorder them, tap a row
 * to play it, or remove an episode from a popup menu. Each action compares the id of mPlayQueue
 * with the queue held by PlayQueueManager. For that active queue the manager makes the change. For
 * any other queue the adapter edits mEpisodes through the manager's internal swap or
 * ProviderHelper. The row whose episode the manager's AudioPlayer is playing gets mSelectedColor
 * and a visible indicator. Moves arrive through onItemMove, and onItemClear runs when a drag ends.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.ItemTouchHelperAdapter;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.ItemTouchHelperViewHolder;
import com.brisarix.zcast.ui.interfaces.item_touch_helper.OnStartDragListener;
import com.brisarix.zcast.ui.view.custom.AutoColorTextView;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Logger;

import java.util.List;

public class PlayQueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    private static final String TAG = PlayQueueAdapter.class.getSimpleName();

    protected Context mContext;
    /**
     * Held by reference. A removal from a non-active queue edits this list in place.
     */
    protected List<Episode> mEpisodes;

    /**
     * Compared by id with the manager's current queue to decide whether the manager or the stored
     * playlist handles a change.
     */
    private PlayQueue mPlayQueue;

    private final OnStartDragListener mDragStartListener;

    private PlayQueueEditListener mPlayQueueEditListener;

    private int mUnSelectedColor;
    private int mSelectedColor;

    public interface PlayQueueEditListener {
        void onPlayQueueUpdated(PlayQueue playQueue);
    }

    public PlayQueueAdapter(Context context, PlayQueue playQueue, List<Episode> episodeList, OnStartDragListener dragListener) {
        mDragStartListener = dragListener;
        mEpisodes = episodeList;
        mContext = context;
        mPlayQueue = playQueue;
        // The main background is the default colour for rows that are not playing, and only BLACK
        // replaces it. If the theme matches none of the four cases, mSelectedColor keeps the int
        // default 0.
        mUnSelectedColor = ColorCache.getMainBackgroundColor();
        // Highlight colour for the playing episode depends on the selected theme
        int selectedTheme = AppSetting.getSelectedTheme(mContext);
        if (selectedTheme == Theme.LIGHT) {
            mSelectedColor = ContextCompat.getColor(mContext, R.color.divider_color);
        } else if (selectedTheme == Theme.DARK) {
            mSelectedColor = ContextCompat.getColor(mContext, R.color.trans_20000000);
        } else if (selectedTheme == Theme.BLACK) {
            mSelectedColor = ColorCache.getMainBackgroundColor();
            // In BLACK the roles swap: the playing row uses the main background and the other rows
            // use black_foreground.
            mUnSelectedColor = ContextCompat.getColor(mContext, R.color.black_foreground);
        } else if (selectedTheme == Theme.CUSTOM) {
            // Darkens the colour loaded at the start of the constructor, so it depends on that
            // assignment coming first.
            mSelectedColor = ColorUtils.darken(mUnSelectedColor);
        }
    }

    public void setActivePlayQueue(PlayQueue activePlayQueue) {
        mPlayQueue = activePlayQueue;
    }

    /**
     * There is a single row layout, so viewType is never used.
     */
    private int getItemLayout() {
        return R.layout.play_queue_item_normal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(getItemLayout(), parent, false);
        return new PlayListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast on the next line holds because onCreateViewHolder only ever creates
        // PlayListViewHolder.
        Episode episode = mEpisodes.get(position);
        ((PlayListViewHolder) holder).bindView(episode);
    }

    @Override
    public int getItemCount() {
        return mEpisodes.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        PlayQueue currentQueue = PlayQueueManager.getInstance().getPlayQueue();
        // If the manager has no queue, or holds a different one, the swap is done on mEpisodes and
        // keyed by this queue's id. Only when the ids match does the manager swap within its own
        // queue.
        if (currentQueue == null || mPlayQueue == null || currentQueue.getId() != mPlayQueue.getId()) {
            PlayQueueManager.getInstance().swapEpisodePositionInternal(mEpisodes, mPlayQueue.getId(), fromPosition, toPosition);
        } else {
            PlayQueueManager.getInstance().swapEpisodePosition(fromPosition, toPosition);
        }
        // The row animates from fromPosition to toPosition only after the data has been swapped,
        // and returning true accepts the move.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Swiping does nothing, so episodes leave the list only through the popup menu.
     */
    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
        //No Implementation
    }

    public class PlayListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
        public TextView duration;
        public AutoColorTextView title;
        public TextView subtitle;
        public TextView durationTotal;
        public ImageView sortHandle;
        public View activeIndicator;
        public TextView releaseDateLabel;

        public PlayListViewHolder(View itemView) {
            super(itemView);

            title = (AutoColorTextView) itemView.findViewById(R.id.episodeTitleLabel);

            subtitle = (TextView) itemView.findViewById(R.id.dateLabel);

            durationTotal = (TextView) itemView.findViewById(R.id.durationLabel);

            sortHandle = (ImageView) itemView.findViewById(R.id.drag_handle);

            activeIndicator = itemView.findViewById(R.id.active_indicator);

            releaseDateLabel = (TextView) itemView.findViewById(R.id.release_date_label);

            itemView.setOnClickListener(this);

            // A touch down on the handle starts the drag at once, with no long press. Down is
            // consumed, and every other action returns false.
            sortHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(PlayListViewHolder.this);
                        return true;
                    }

                    return false;
                }
            });

            // The overflow button shares this holder's onClick, and the switch on the view id
            // tells it apart from a tap on the row.
            itemView.findViewById(R.id.overflow_button).setOnClickListener(this);
        }

        public void bindView(Episode episode) {
            title.setText(episode.getTitle());
            subtitle.setText(episode.getAuthor());
            durationTotal.setText(episode.getDuration());
            releaseDateLabel.setText(episode.getPublishDate());
            // Highlighting is decided when the row binds, by comparing episode ids with equals. A
            // row bound before playback changed keeps its old colour until it is bound again.
            AudioPlayer audioPlayer = PlayQueueManager.getInstance().getNowPlaying();
            if (audioPlayer != null && audioPlayer.getCurrentEpisode() != null) {
                if (audioPlayer.getCurrentEpisode().getId().equals(episode.getId())) {
                    itemView.setBackgroundColor(mSelectedColor);
                    activeIndicator.setVisibility(View.VISIBLE);
                } else {
                    itemView.setBackgroundColor(mUnSelectedColor);
                    activeIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                itemView.setBackgroundColor(mUnSelectedColor);
                activeIndicator.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.overflow_button:
                    // A row with no position (being removed or laid out) opens no menu.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        openPopupMenu(view, getAdapterPosition());
                    }
                    break;
                default:
                    try {
                        int clickedPosition = getAdapterPosition();
                        if (clickedPosition >= 0
                                && clickedPosition < mEpisodes.size()) {
                            // A row of another queue plays in that queue, so it becomes the
                            // active one first.
                            PlayQueue activeQueue = PlayQueueManager.getInstance().getPlayQueue();
                            if (mPlayQueue != null && (activeQueue == null || activeQueue.getId() != mPlayQueue.getId())) {
                                ProviderHelper.selectQueue(mPlayQueue.getId());
                                PlayQueueManager.getInstance().swapQueue(ProviderHelper.getPlayQueueWithItems(mPlayQueue.getId()));
                            }
                            // indexOf returns the first entry equal to the clicked one. If
                            // positions 1 and 4 hold equal episodes, tapping 4 sets the current
                            // entry to 1.
                            PlayQueueManager.getInstance()
                                    .setCurrent(mEpisodes.indexOf(mEpisodes.get(clickedPosition)))
                                    .startPlaying();
                        }
                    } catch (Exception e) {
                        // Any failure while switching queues or starting playback is printed and
                        // swallowed, so the tap has no further effect.
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
            // Runs once when a drag ends rather than on each onItemMove step, and asks the manager
            // to update its current entry and notify.
            PlayQueueManager.getInstance().updateCurrentAndNotify();
        }

        /**
         * position is captured when the menu opens, and that same value is used when an item is
         * chosen.
         */
        private void openPopupMenu(View view, final int position) {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.play_queue_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.remove_queue_item:

                            PlayQueue currentPlayQueue = PlayQueueManager.getInstance().getPlayQueue();
                            // For the active queue the manager removes the episode, and the row is
                            // removed only if the manager reports success.
                            if (currentPlayQueue != null && currentPlayQueue.getId() == mPlayQueue.getId()) {
                                Logger.d(TAG, "Removing from current queue=" + currentPlayQueue.getTitle());
                                if (PlayQueueManager.getInstance().remove(position, true)) {
                                    PlayQueueAdapter.this.notifyItemRemoved(position);
                                    if (mPlayQueueEditListener != null) {
                                        mPlayQueueEditListener.onPlayQueueUpdated(mPlayQueue);
                                    }
                                }
                            } else {

                                // For another queue the stored playlist is changed first. Only on
                                // success is the episode dropped from mEpisodes and its row
                                // removed, which keeps the list in step with storage.
                                Episode episode = mEpisodes.get(position);
                                Logger.d(TAG, "Removing from non active queue=" + mPlayQueue.getTitle());
                                if (ProviderHelper.removeEpisodeFromPlaylist(mContext, episode, mPlayQueue.getId())) {
                                    mEpisodes.remove(position);
                                    PlayQueueAdapter.this.notifyItemRemoved(position);
                                    if (mPlayQueueEditListener != null) {
                                        mPlayQueueEditListener.onPlayQueueUpdated(mPlayQueue);
                                    }
                                }

                            }
                            break;
                    }

                    // Returns false for every item, including a handled removal.
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * The listener is told after each successful removal on either path and receives mPlayQueue.
     */
    public PlayQueueEditListener getPlayQueueEditListener() {
        return mPlayQueueEditListener;
    }

    public void setPlayQueueEditListener(PlayQueueEditListener playQueueEditListener) {
        this.mPlayQueueEditListener = playQueueEditListener;
    }

}
