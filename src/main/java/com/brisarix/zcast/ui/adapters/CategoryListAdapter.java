/*
 * Shows a list of iTunes entries in a RecyclerView, one row per entry with its title, summary and
 * a Glide-loaded thumbnail, and opens FeedDetailActivity when a row is tapped. The adapter keeps
 * the list it was given and edits it in place, so updateDataSource changes the caller's own list.
 * Row taps go through ViewHolder.onClick, which cuts a feed id out of the entry's id and passes it
 * as the ITUNES_ID extra.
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
import com.brisarix.zcast.model.ITunesEntry;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;

import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<CategoryListAdapter.ViewHolder> {
    protected FragmentManager mFragmentManager;
    /**
     * The caller's list, not a copy: getItemCount and onBindViewHolder read it, and
     * updateDataSource refills it in place.
     */
    protected List<ITunesEntry> mItems;
    protected Context mContext;

    public CategoryListAdapter(Context context, List<ITunesEntry> items, FragmentManager fragmentManager) {
        mItems = items;
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates whatever getItemLayout returns, so a subclass can change the row layout without
        // touching this method.
        View v = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ITunesEntry item = mItems.get(position);
        holder.title.setText(item.getTitle());
        holder.summary.setText(item.getSummary());
        // The placeholder shows until the image loads, and also when a recycled row has not yet
        // finished loading its new image.
        Glide.with(mContext)
                .load(item.getImgUrl())
                .placeholder(R.drawable.feed_placeholder_small)
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Does nothing when the list is null; otherwise it replaces the list's contents and tells the
     * RecyclerView to rebind every row.
     */
    public void updateDataSource(List<ITunesEntry> list) {
        if (mItems != null) {
            mItems.clear();
            mItems.addAll(list);
            notifyDataSetChanged();
        }
    }

    public int getItemLayout() {
        return R.layout.category_list_item;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public ImageView quickSubscribe;
        public TextView title;
        public TextView summary;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            summary = (TextView) v.findViewById(R.id.summary);
            thumbnail = (ImageView) v.findViewById(R.id.art_thumb);
            quickSubscribe = (ImageView) v.findViewById(R.id.quick_subscribe);
            // Both the whole row and the quick subscribe icon report to the same onClick, which
            // tells them apart by view id.
            v.setOnClickListener(this);
            quickSubscribe.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                // Catching the icon's id here keeps a tap on it out of the default case, so it
                // does not open the detail screen.
                case R.id.quick_subscribe:
                    break;

                default:
                    // For an id ending in "/id42?mt=2", lastIndexOf("/") + 3 skips "/id" and the
                    // substring is "42"; an id with no "?" after its last "/" makes substring
                    // throw.
                    String id = mItems.get(getAdapterPosition()).getId();
                    // The feed id sits between ".../id" and the query string
                    String feedID = id.substring(id.lastIndexOf("/") + 3, id.lastIndexOf("?"));
                    Intent detailActivity = new Intent(mContext, FeedDetailActivity.class);
                    detailActivity.putExtra("ITUNES_ID", feedID);

                    mContext.startActivity(detailActivity);
                    break;
            }
        }
    }
}
