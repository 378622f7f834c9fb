/*
 * Shows search results as grid cells. It only changes the inflated layout; binding and tap
 * handling come from SearchListAdapter.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;

import java.util.ArrayList;

/**
 * Search results as grid cells; binding and taps are SearchListAdapter's.
 */
public class SearchGridAdapter extends SearchListAdapter {

    public SearchGridAdapter(Context context, ArrayList<Feed> feeds, FragmentManager fragmentManager) {
        super(context, feeds, fragmentManager);
    }

    @Override
    public SearchListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_grid_item, parent, false);
        return new ViewHolder(v);
    }
}
