/*
 * Shows the bookmarks table in a staggered grid, fed by a cursor loader. initUI builds the
 * recycler with an adapter holding no cursor, plus an empty view; once the activity is created the
 * loader queries all bookmark columns newest first. Each finished load swaps the cursor into the
 * adapter and shows or hides the empty view by item count, and a loader reset clears the adapter's
 * cursor.
 */
package com.brisarix.zcast.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.ui.adapters.BookmarksAdapter;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.view.RecyclerMarginDecoration;

public class BookmarksFragment
  extends BaseFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Loader id passed to initLoader; it only needs to be unique within this fragment's loader
   * manager.
   */
  public static final int BOOKMARK_LOADER = 7;
  private EmptyView mEmptyView;
  protected RecyclerView mRecycler;
  
  public static BookmarksFragment newInstance()
  {
    Bundle args = new Bundle();
    BookmarksFragment fragment = new BookmarksFragment();
    fragment.setArguments(args);
    return fragment;
  }
  
  public int getFragmentLayout()
  {
    return R.layout.bookmarks_fragment;
  }
  
  protected void initUI(View view)
  {
    super.initUI(view);
    this.mRecycler = ((RecyclerView)view.findViewById(R.id.recycler));
    this.mRecycler.setHasFixedSize(true);
    // 2 spans, vertical orientation.
    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    this.mRecycler.setLayoutManager(staggeredGridLayoutManager);
    this.mRecycler.addItemDecoration(new RecyclerMarginDecoration(getActivity().getResources().getDimensionPixelSize(R.dimen.bookmark_item_margin)));
    // Starts with no cursor, so the grid stays empty until the first load finishes.
    this.mRecycler.setAdapter(new BookmarksAdapter(getActivity(), null));
    this.mEmptyView = ((EmptyView)view.findViewById(R.id.empty_content_view));
    this.mEmptyView.setImage(R.drawable.ic_bookmark_border_black_48dp);
    // Only the image and the "No Bookmarks" title are shown; message and button stay hidden.
    this.mEmptyView.showMessage(false);
    this.mEmptyView.setTitle("No Bookmarks");
    this.mEmptyView.showButton(false);
  }
  
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The loader lives in this fragment's loader manager and ends with the fragment.
    getLoaderManager().initLoader(BOOKMARK_LOADER, null, this);
  }
  
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Selects every bookmark column with no filter, sorted by _id descending, so ids 5, 9, 2 come
    // back as 9, 5, 2.
    return new CursorLoader(getActivity(), FeedsContract.URI_BOOKMARKS_TABLE, Projections.Bookmarks.ALL, null, null, "_id DESC");
  }
  
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    if (isAdded())
    {
      // Ties the cursor to the bookmarks URI so a change notified there makes the loader reload.
      data.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_BOOKMARKS_TABLE);
      ((BookmarksAdapter)this.mRecycler.getAdapter()).changeCursor(data);
      // Checked after changeCursor so the count reflects the new cursor; zero rows shows the empty
      // view.
      if (this.mRecycler.getAdapter().getItemCount() > 0)
      {
        this.mEmptyView.hide();
        return;
      }
      this.mEmptyView.show();
    }
  }
  
  /**
   * Clears the adapter's cursor when the loader resets its data.
   */
  public void onLoaderReset(Loader<Cursor> loader)
  {
    ((BookmarksAdapter)this.mRecycler.getAdapter()).changeCursor(null);
  }
}
