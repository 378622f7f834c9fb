/*
 * Lists episodes matching the "FILTER_NOT_LISTENED" selection, newest first by TIME_STAMP, using
 * an EpisodeListAdapter fed by a CursorLoader. The loader starts in onActivityCreated, and each
 * result replaces the adapter's cursor and toggles the empty view. The fragment also acts as the
 * adapter's PermissionListener. The adapter asks for a permission through requirePermission, and
 * the system's answer comes back through onRequestPermissionsResult, which reports it to the
 * adapter by request code. Row clicks go to the host activity when it implements
 * RecyclerClickListener.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.Selections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.ui.adapters.EpisodeListAdapter;
import com.brisarix.zcast.ui.interfaces.PermissionListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Helper;

public class NewReleasesFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, PermissionListener {

    /**
     * This id is used on the activity's shared LoaderManager, so it must stay distinct from ids
     * used by other fragments there.
     */
    private static final int NEW_RELEASES_LOADER_ID = 21;
    protected EpisodeListAdapter mAdapter;
    protected RecyclerView mRecycler;
    protected EmptyView mEmptyView;
    private RecyclerClickListener mRecyclerClickListener;

    /**
     * Passes an empty arguments bundle; the fragment reads no arguments.
     */
    public static NewReleasesFragment newInstance() {
        Bundle args = new Bundle();
        NewReleasesFragment fragment = new NewReleasesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.new_releases_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("New Releases");
        setHasOptionsMenu(true);

        // Captured from the host activity here and handed to the adapter in initUI; if the host
        // does not implement the interface, the adapter receives null.
        if (getActivity() instanceof RecyclerClickListener) {
            mRecyclerClickListener = (RecyclerClickListener) getActivity();
        }
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);

        mRecycler = (RecyclerView) view.findViewById(R.id.recycler);

        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The cursor starts as null and is supplied by onLoadFinished. The fragment is passed both
        // as the permission listener and, below, as the queue-addition listener.
        mAdapter = new EpisodeListAdapter(getActivity(), null, this, mRecyclerClickListener);
        // Tells the RecyclerView that the adapter's item ids stay fixed for each row across cursor
        // swaps.
        mAdapter.setHasStableIds(true);
        mAdapter.setFragmentManager(getFragmentManager());
        mAdapter.setQueueAdditionRequestListener(this);

        mRecycler.setAdapter(mAdapter);

        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
        mEmptyView.setTitle("No New Updates");
        mEmptyView.showMessage(false);
        // Hidden until the first load finishes, so the empty message does not show while the query
        // is still running.
        mEmptyView.hide();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getSupportLoaderManager().initLoader(NEW_RELEASES_LOADER_ID, null, this);
    }

    /**
     * Unlike initLoader, this discards any existing loader with this id and runs the query again.
     */
    protected void restartLoader() {
        getActivity().getSupportLoaderManager().restartLoader(NEW_RELEASES_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection and its arguments are both built by Selections from the same filter key,
        // with null as the extra value, so the clause and its arguments stay in step.
        return new CursorLoader(getContext(),
                FeedsContract.URI_EPISODES_TABLE,
                Projections.Episodes.ALL,
                Selections.Episodes.getSelection("FILTER_NOT_LISTENED"),
                Selections.Episodes.getSelectionArgs("FILTER_NOT_LISTENED", null),
                "TIME_STAMP DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Guards against a result arriving after the fragment has left its activity.
        if (getActivity() != null) {
            // Changes notified on the episodes URI make the loader deliver a new cursor, which
            // lands here again.
            cursor.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_EPISODES_TABLE);
            mAdapter.changeCursor(cursor);
            if (mAdapter.getItemCount() > 0) {
                mEmptyView.hide();
            } else {
                mEmptyView.show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void requirePermission(int permissionCode, String permission) {
        // The request is made from the fragment, so the system sends the result to this fragment's
        // onRequestPermissionsResult.
        Helper.requestPermissionFromFragment(this, permission, permissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked. An empty array, as when the request is cancelled,
        // counts as denied. Either way the adapter gets the request code so it can tell which of
        // its actions to resume or drop.
        if((grantResults.length > 0) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mAdapter.onPermissionGranted(requestCode);
        } else {
            mAdapter.onPermissionDenied(requestCode);
        }
    }
}
