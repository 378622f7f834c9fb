/*
 * Shows PlayQueue rows in a RecyclerView, each with a title, an episode count and a check box.
 * Every row holder reads the adapter's shared mIsInSelectionMode while binding: when it is true
 * the subtitle and check box are hidden, otherwise both are shown and the box mirrors the queue's
 * isSelected. Taps and long presses go to the RecyclerClickListener. Checking a box reports that
 * queue to the QueueSelectionListener, and unchecking is undone at once. setInSelectionMode does
 * not rebind anything, so rows take the new mode only when they are next bound, for example after
 * swapData.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

import java.util.List;

public class PlayListsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerClickListener mRecyclerClickListener;

    private List<PlayQueue> mItems;
    private Context mContext;

    /**
     * When true, bind hides both the subtitle and the check box of every row it binds.
     */
    private boolean mIsInSelectionMode;

    /**
     * May be null, in which case checking a box changes only the box itself.
     */
    private QueueSelectionListener mQueueSelectionListener;

    /**
     * Fired only when the user checks a box, never when bind sets the box from the model.
     */
    public interface QueueSelectionListener {
        void onQueueSelected(PlayQueue queue);
    }

    public PlayListsAdapter(Context context, List<PlayQueue> items, QueueSelectionListener queueSelectionListener) {
        mContext = context;
        mItems = items;
        mQueueSelectionListener = queueSelectionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.play_list_item, parent, false);
        return new ItemView(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemView) {
            ItemView itemView = (ItemView) holder;
            itemView.bind(mItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setRecyclerClickListener(RecyclerClickListener recyclerClickListener) {
        mRecyclerClickListener = recyclerClickListener;
    }

    public void setInSelectionMode(boolean inSelectionMode) {
        this.mIsInSelectionMode = inSelectionMode;
    }

    /**
     * Keeps the passed list by reference and rebinds every row, so later changes to that list
     * appear on the next bind.
     */
    public void swapData(List<PlayQueue> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }

    private class ItemView extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {

        private TextView mPlayListTitle;
        private TextView mSubTitleLabel;

        private CheckBox mSelectedIndicator;

        public ItemView(View itemView) {
            super(itemView);

            mPlayListTitle = (TextView) itemView.findViewById(R.id.titleLabel);
            mSubTitleLabel = (TextView) itemView.findViewById(R.id.sub_title_label);
            mSelectedIndicator = (CheckBox) itemView.findViewById(R.id.selected);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mSelectedIndicator.setOnCheckedChangeListener(this);
        }

        public void bind(PlayQueue playQueue) {
            mPlayListTitle.setText(playQueue.getTitle());
            // The count is joined to a fixed suffix, so 3 becomes "3 Episodes".
            mSubTitleLabel.setText(playQueue.getItemCount() + " Episodes");

            if (mIsInSelectionMode) {
                mSubTitleLabel.setVisibility(View.GONE);
            } else {
                mSubTitleLabel.setVisibility(View.VISIBLE);
            }

            if (mIsInSelectionMode) {
                mSelectedIndicator.setVisibility(View.GONE);
            } else {
                mSelectedIndicator.setVisibility(View.VISIBLE);
                mSelectedIndicator.setOnCheckedChangeListener(null);
                if (playQueue.isSelected()) {
                    mSelectedIndicator.setChecked(true);
                } else {
                    mSelectedIndicator.setChecked(false);
                }

                mSelectedIndicator.setOnCheckedChangeListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (mRecyclerClickListener != null) {
                mRecyclerClickListener.onItemClicked(getAdapterPosition(), v, mItems.get(getAdapterPosition()));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mRecyclerClickListener != null) {
                mRecyclerClickListener.onItemLongClicked(getAdapterPosition(), mItems.get(getAdapterPosition()));
            }

            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a change to checked is reported; the else branch puts the box straight back to
            // checked, so a tap cannot clear it, and only bind can show it unchecked.
            if (isChecked) {
                if (mQueueSelectionListener != null) {
                    mQueueSelectionListener.onQueueSelected(mItems.get(getAdapterPosition()));
                }
            } else {
                if (buttonView instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) buttonView;
                    // The listener is detached around the revert so that setChecked(true) does not
                    // re-enter this method and report the queue again.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(true);
                    checkBox.setOnCheckedChangeListener(this);
                }
            }
        }
    }

}
