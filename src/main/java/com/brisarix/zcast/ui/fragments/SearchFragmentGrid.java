/*
 * Shows search results in a grid instead of the parent's list by overriding the layout manager and
 * the adapter that SearchFragmentList uses. The layout manager gets the grid card width in pixels,
 * and each item gets a margin decoration.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.adapters.SearchGridAdapter;
import com.brisarix.zcast.ui.adapters.SearchListAdapter;
import com.brisarix.zcast.view.GridAutofitLayoutManager;
import com.brisarix.zcast.view.RecyclerMarginDecoration;

public class SearchFragmentGrid extends SearchFragmentList {

  public SearchFragmentGrid() {
  }

  /**
   * Stores the query in the arguments under "QUERY_KEY".
   */
  public static SearchFragmentGrid newInstance(String query) {
    Bundle bundle = new Bundle();
    bundle.putString("QUERY_KEY", query);

    SearchFragmentGrid fragment = new SearchFragmentGrid();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected void setRecyclerLayout() {
    // getDimension gives pixels as a float, truncated here to an int for the layout manager; the
    // margin uses getDimensionPixelSize, which returns an int directly.
    float itemWidth = getResources().getDimension(R.dimen.grid_card_width);
    mRecyclerView.setLayoutManager(new GridAutofitLayoutManager(mContext, (int) itemWidth));
    mRecyclerView.addItemDecoration(
        new RecyclerMarginDecoration(mContext.getResources().getDimensionPixelSize(R.dimen
            .grid_item_margin)));
  }

  @NonNull
  @Override
  protected SearchListAdapter getSearchAdapter() {
    // Returns a grid adapter over the inherited mFeeds list, typed as SearchListAdapter so the
    // parent can use it unchanged.
    return new SearchGridAdapter(mContext, mFeeds, getFragmentManager());
  }
}
