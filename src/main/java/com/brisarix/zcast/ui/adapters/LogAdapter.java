/*
 * Lists log rows from a cursor, each shown as an episode title on a card coloured by the row's
 * isNew value. A tap moves the shared cursor to that row, sends a DOWNLOAD intent with the row's
 * episodeId to the download service, then deletes every log row with that episodeId through the
 * content resolver. Only the title and the card colour are filled in; the other holder views keep
 * whatever the layout gives them.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;

public class LogAdapter extends CursorRecyclerViewAdapter<LogAdapter.ViewHolder> {

    private static final String TAG = LogAdapter.class.getSimpleName();
    private int mUnreadColor;
    private int mReadColor;
    protected FastOutSlowInInterpolator mInterpolator = new FastOutSlowInInterpolator();

    public LogAdapter(Context context, Cursor c) {
        super(context, c);
        mUnreadColor = ColorCache.getSecondaryBackgroundColor();
        mReadColor = ColorCache.getMainBackgroundColor();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.log_list_item,
                        parent,
                        false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // An isNew value of 0 counts as read. Any other value gets the unread colour.
        boolean isRead = cursor.getInt(cursor.getColumnIndex("isNew")) == 0;

        if (isRead) {
            holder.selectedOverlay.setCardBackgroundColor(mReadColor);
        } else {
            holder.selectedOverlay.setCardBackgroundColor(mUnreadColor);
        }

        holder.fileName.setText(cursor.getString(cursor.getColumnIndex("episodeTitle")));

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView episodeArt;
        public TextView fileName;
        public TextView fileStatus;
        public TextView downloadStatus;
        public CardView selectedOverlay;

        public ViewHolder(View item) {
            super(item);
            episodeArt = (ImageView) item.findViewById(R.id.episode_thumb);
            fileName = (TextView) item.findViewById(R.id.episodeTitleLabel);
            fileStatus = (TextView) item.findViewById(R.id.dateLabel);
            downloadStatus = (TextView) item.findViewById(R.id.durationLabel);
            selectedOverlay = (CardView) item.findViewById(R.id.cardView);
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cursor is shared by all rows, so it is moved to this holder's row before
            // episodeId is read.
            mCursor.moveToPosition(getAdapterPosition());

            String id = mCursor.getString(mCursor.getColumnIndex("episodeId"));

            IntentUtils.sendIntentToDownloadService(
                    mContext,
                    "DOWNLOAD",
                    id);

            // Deletes by episodeId rather than by row position, so every log row for the same
            // episode is removed. The count is only logged.
            int deleted = mContext.getContentResolver().delete(FeedsContract.URI_LOG_TABLE, "episodeId=?", new String[]{String.valueOf(id)});

            Logger.d(TAG, "Deleted=" + deleted);
        }
    }
}
