/*
 * Shows bookmarks from a cursor as cards, each with the episode title, the position in the
 * episode, the note text and the episode art looked up by episode id. A card's play button reloads
 * the bookmark by the row's item id. It then starts AudioPlayerService to play that episode from
 * the saved time.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.BookmarkLocal;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.Helper;

public class BookmarksAdapter extends CursorRecyclerViewAdapter<BookmarksAdapter.BookmarkHolder> {

    /**
     * Read once when the adapter is created, and used by every card created afterwards.
     */
    private int mBGColor = ColorCache.getSecondaryBackgroundColor();

    public BookmarksAdapter(Context context, Cursor bookmarkCursor) {
        super(context, bookmarkCursor);
    }

    private int getItemLayout() {
        return R.layout.bookmark_item;
    }

    @Override
    public BookmarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new BookmarkHolder(v);
    }

    @Override
    public void onBindViewHolder(BookmarksAdapter.BookmarkHolder holder, Cursor cursor) {
        // Runs one provider query per bind for the episode art. If the episode is not found, no
        // image load is started for that row and it shows the placeholder.
        BookmarkLocal bookmarkLocal = BookmarkLocal.fromCursor(cursor);
        holder.title.setText(bookmarkLocal.getEpisodeTitle());
        // The stored time is formatted as milliseconds into a timer string.
        holder.time.setText(Helper.milliSecondsToTimer(bookmarkLocal.getTime()));
        holder.text.setText(bookmarkLocal.getText());
        Episode episode =
                ProviderHelper.getEpisodeFromProvider(mContext, bookmarkLocal.getEpisodeId());
        if (episode != null) {
            Glide.with(mContext).load(episode.getImage()).centerCrop().placeholder(R.drawable.feed_placeholder_small).into(holder.art);
        } else {
            // Clearing cancels any load still pending on this recycled ImageView, so an earlier
            // row's art cannot replace the placeholder later.
            Glide.clear(holder.art);
            holder.art.setImageResource(R.drawable.feed_placeholder_small);
        }
    }

    public class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView time;
        public TextView text;
        public ImageView art;
        public LinearLayout play;

        public BookmarkHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.bookmark_title);
            time = (TextView) v.findViewById(R.id.bookmark_time);
            text = (TextView) v.findViewById(R.id.bookmark_text);
            art = (ImageView) v.findViewById(R.id.bookmark_art);
            play = (LinearLayout) v.findViewById(R.id.bookmark_button_play);
            play.setOnClickListener(this);
            CardView cardView = (CardView) v.findViewById(R.id.cardView);
            // The background is set once per holder rather than on each bind, since it is the same
            // for every row.
            cardView.setCardBackgroundColor(mBGColor);
        }

        @Override
        public void onClick(View v) {
            // The bookmark is re-read by item id at click time instead of using the values last
            // bound to the card.
            long bookmarkID = BookmarksAdapter.this.getItemId(getAdapterPosition());
            BookmarkLocal bookmarkLocal = ProviderHelper.getBookmark(mContext, bookmarkID);
            if (bookmarkLocal != null) {
                // Only the play button has this listener, so it is the one case handled.
                switch (v.getId()) {
                    case R.id.bookmark_button_play:
                        // The PLAY_AND_SEEK action carries the episode id and the bookmark time as
                        // the initial seek, so playback starts at the bookmark.
                        Intent i = new Intent(mContext, AudioPlayerService.class);
                        i.setAction("com.brisarix.zcast.PLAY_AND_SEEK");
                        i.putExtra("episodeID", bookmarkLocal.getEpisodeId());
                        i.putExtra("KEY_INITIAL_SEEK", bookmarkLocal.getTime());
                        mContext.startService(i);
                        break;
                }
            }
        }
    }
}
