/*
 * Shows a list of Feed results, each with its name, authors, genre and artwork loaded by Glide. A
 * tapped row opens FeedDetailActivity, passing the feed's URL under "KEY_FEED_XML_URL". mFeeds is
 * public and is the same list the caller passed in, so whoever changes it must also notify the
 * adapter. Each row hides its down arrow.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;

import java.util.ArrayList;

public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.ViewHolder> {

    protected Context mContext;

    /**
     * This is the caller's list object and is read directly by position in binding and in clicks.
     */
    public ArrayList<Feed> mFeeds;

    protected FragmentManager mFragmentManager;

    public SearchListAdapter(Context context, ArrayList<Feed> feeds, FragmentManager fragmentManager) {
        this.mFeeds = feeds;
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    @Override
    public SearchListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchListAdapter.ViewHolder holder, int position) {
        Feed feed = mFeeds.get(position);

        holder.availableFeedTitle.setText(feed.getName());

        // findViewById returns null when the inflated layout has no view with that id, so the
        // author is set only when that view exists.
        if (holder.availableFeedAuthor != null) {
            holder.availableFeedAuthor.setText(feed.getAuthors());
        }

        // The genre is shown in the view with id feedLastUpdate.
        holder.lastUpdate.setText(feed.getGenre());

        // centerCrop fills the thumbnail and trims whatever overflows it.
        Glide.with(mContext)
                .load(feed.getImageURL())
                .placeholder(R.drawable.feed_placeholder)
                .centerCrop()
                .into(holder.availableFeedArt);
    }

    @Override
    public int getItemCount() {
        return mFeeds.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView availableFeedTitle;
        public TextView availableFeedAuthor;
        public ImageView availableFeedArt;
        public TextView lastUpdate;

        public ViewHolder(View v) {
            super(v);
            availableFeedTitle = (TextView) v.findViewById(R.id.feedTitleLabel);
            availableFeedAuthor = (TextView) v.findViewById(R.id.feedEpisodesLabel);
            availableFeedArt = (ImageView) v.findViewById(R.id.feedThumbnail);
            lastUpdate = (TextView) v.findViewById(R.id.feedLastUpdate);
            // Every row hides the down arrow that the feed_list_item layout includes.
            v.findViewById(R.id.down_arrow)
                    .setVisibility(View.GONE);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap while the list is refreshed or the row animates out has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            Intent detailActivity = new Intent(mContext, FeedDetailActivity.class);
            // The feed is looked up by the row's current adapter position, so the URL matches what
            // is shown now, even after earlier inserts or removals.
            detailActivity.putExtra("KEY_FEED_XML_URL", mFeeds.get(getAdapterPosition()).getUrl());
            mContext.startActivity(detailActivity);
        }
    }

}
