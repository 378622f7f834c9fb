/*
 * Shows log table rows in a list, with a friendly empty view when there are none. A CursorLoader
 * queries the log table with a fixed selection, and each result is swapped into a LogAdapter that
 * starts with no cursor. The loader is started in onActivityCreated, after initUI has built the
 * adapter and the empty view. Each finished load also decides whether the empty view is shown.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.ui.adapters.LogAdapter;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Logger;

public class LogFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = LogFragment.class.getSimpleName();
    /**
     * The loader is registered on the activity's LoaderManager, not the fragment's own, so this id
     * must not clash with loaders from other fragments in the same activity.
     */
    public static final int ALERTS_LOADER = 10;
    private RecyclerView mRecyclerView;
    private EmptyView mEmptyView;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_notifications;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        Context context = view.getContext();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter starts with a null cursor and stays empty until onLoadFinished swaps a real
        // cursor in.
        mRecyclerView.setAdapter(new LogAdapter(getActivity(), null));
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
        mEmptyView.setTitle("Everything looks good here.");
        mEmptyView.setImage(R.drawable.ic_happy);
        mEmptyView.showButton(false);
        mEmptyView.showMessage(false);
    }

    @Override
    protected void applyBackground(View view, int backgroundColor) {
        super.applyBackground(view, backgroundColor);
        mRecyclerView.setBackgroundColor(backgroundColor);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If a loader with this id already exists on the activity, initLoader reuses it and
        // delivers its last result again rather than querying anew.
        getActivity().getSupportLoaderManager().initLoader(ALERTS_LOADER, null ,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is a fixed literal with no arguments, and the null sort order leaves row
        // order to the provider.
        return new CursorLoader(getActivity(), FeedsContract.URI_LOG_TABLE, Projections.ALL,
                "isNew='1' AND status='4'", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Logger.d(TAG, "onLoadfinished");
        // Results can arrive after the fragment is detached, when getActivity would be null; those
        // results are ignored.
        if (isAdded()) {
            // Registers the cursor for change notifications on the log table URI, so a change
            // there makes the loader deliver a fresh cursor.
            data.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_LOG_TABLE);
            ((LogAdapter) mRecyclerView.getAdapter()).changeCursor(data);
             // The count is read after the swap, so it reflects the new cursor.
             if(mRecyclerView.getAdapter().getItemCount() > 0){
                 mEmptyView.hide();
             }else {
                 mEmptyView.show();
             }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((LogAdapter) mRecyclerView.getAdapter()).changeCursor(null);
    }
}
