/*
 * Shows cursor rows as an image, a title and a relative timestamp built from the publish date. A
 * tapped row becomes an intent for the episode detail screen, which is handed to the click
 * listener. Binding reads the cursor the base class passes in for each row. Clicks move the shared
 * mCursor to the tapped position themselves before reading ID, TITLE and IMAGE_URL. The adapter
 * starts with a null cursor.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.utilities.DateFormatter;

import java.util.Date;

public class RecentlyUpdatedAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    private static final String TAG = RecentlyUpdatedAdapter.class.getSimpleName();

    private RecyclerClickListener mRecyclerClickListener;

    public RecentlyUpdatedAdapter(Context context, RecyclerClickListener recyclerClickListener) {
        // null is given as the initial cursor, so the row data has to be supplied later through
        // the base class.
        super(context, null);
        mRecyclerClickListener = recyclerClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_list_item, parent, false);
        return new FavoriteHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        FavoriteHolder favoriteHolder = (FavoriteHolder) viewHolder;
        favoriteHolder.bind(cursor);
    }

    private class FavoriteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView recentImage;
        private TextView title;
        private TextView timeStamp;

        public FavoriteHolder(View itemView) {
            super(itemView);

            recentImage = (ImageView) itemView.findViewById(R.id.recent_image);
            title = (TextView) itemView.findViewById(R.id.recent_title);
            timeStamp = (TextView) itemView.findViewById(R.id.recent_date);

            itemView.setOnClickListener(this);
        }

        public void bind(Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
            // The placeholder shows until Glide loads the image.
            Glide.with(mContext)
                    .load(cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL")))
                    .placeholder(R.drawable.feed_placeholder)
                    .into(recentImage);

            title.setText(cursor.getString(cursor.getColumnIndexOrThrow("TITLE")));

            Date result = DateFormatter.format(mContext, cursor.getString(cursor.getColumnIndexOrThrow("PUBLISH_DATE")));

            // When the date cannot be parsed, the timestamp label is cleared.
            if (result != null) {
                timeStamp.setText(DateFormatter.getMessageTimestamp(mContext, result.getTime()));
            } else {
                timeStamp.setText(null);
            }
        }

        @Override
        public void onClick(View v) {
            // Moves the shared cursor to the tapped row. moveToPosition returns false for
            // NO_POSITION (-1) or a position out of range, so such taps are ignored.
            if (mRecyclerClickListener != null && mCursor.moveToPosition(getAdapterPosition())) {
                // getColumnIndex returns -1 for a missing column instead of throwing as bind's
                // lookups do.
                String episodeId = mCursor.getString(mCursor.getColumnIndex("ID"));
                String title = mCursor.getString(mCursor.getColumnIndex("TITLE"));
                String imageUrl = mCursor.getString(mCursor.getColumnIndex("IMAGE_URL"));
                Intent episodeDetail = EpisodeDetailActivity.getStartingIntent(mContext, episodeId, title, imageUrl);
                // The intent is not started here. The listener receives it along with the row's
                // image view.
                mRecyclerClickListener.onItemClicked(getAdapterPosition(), recentImage, episodeDetail);
            }
        }
    }

}
