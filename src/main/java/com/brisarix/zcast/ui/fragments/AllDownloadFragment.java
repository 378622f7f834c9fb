/*
 * Lists episodes whose download status matches one of four selection values, loading them off the
 * main thread with a cursor loader and swapping each new cursor into the adapter. A long press
 * starts a contextual action mode; while it is open, taps toggle selection, and the action bar
 * offers delete, select all and add to queue. Delete asks for confirmation and then sets each
 * selected episode's download status to stopped through the provider helper. The loader is created
 * in onActivityCreated, restarted on resume when the application singleton flags downloads as
 * stale, and destroyed with the fragment. Storage permission requests from the adapter go through
 * this fragment, and a grant is passed back to the adapter.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.Selections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.adapters.AllDownloadAdapter;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.interfaces.PermissionListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Constants;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;

import java.util.List;

public class AllDownloadFragment extends BaseFragment implements PermissionListener, LoaderManager.LoaderCallbacks<Cursor>, RecyclerClickListener {

    private static final String TAG = AllDownloadFragment.class.getSimpleName();

    /**
     * The loader is registered with the activity's loader manager, so this id must not clash with
     * loaders of other fragments in the same activity.
     */
    private static final int DOWNLOADS_LOADER_ID = 2;

    private EmptyView mEmptyView;
    private AllDownloadAdapter mAdapter;
    /**
     * Null whenever no contextual mode is open; click handling uses this to choose between
     * toggling selection and forwarding the click.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private ViewGroup mRootView;

    protected RecyclerView mRecyclerView;
    protected Handler mHandler;

    @Override
    public int getFragmentLayout() {
        return R.layout.all_downloads_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);

        mRootView = (ViewGroup) view.findViewById(R.id.content);
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);

        // The layout may lack the empty view, so it is set up only when found.
        if (null != mEmptyView) {
            mEmptyView.showButton(false);
            mEmptyView.showMessage(false);
            mEmptyView.setTitle("No Downloads");
            mEmptyView.setImage(R.drawable.ic_arrow_downward_black_48dp);
        }

        initRecycler(view);
    }

    private void initRecycler(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.downloadsRecycler);
        // The recycler's own size does not depend on how many rows the adapter holds.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "onViewCreated");
        setupAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the restart, so each flag raised causes one reload.
        if (CastBack.getInstance().downloadsNeedRefresh()) {
            CastBack.getInstance().setDownloadsNeedRefresh(false);
            getActivity().getSupportLoaderManager().restartLoader(DOWNLOADS_LOADER_ID, null, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under this id, for example after a
        // configuration change, and calls onCreateLoader only when none exists.
        getActivity().getSupportLoaderManager().initLoader(DOWNLOADS_LOADER_ID, null, this);
    }

    protected void setupAdapter() {
        // The adapter starts with no cursor; rows appear once onLoadFinished supplies one.
        mAdapter = new AllDownloadAdapter(getActivity(), null, getFragmentManager(), this);
        mAdapter.setPermissionListener(this);
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader lives in the activity's manager, not the fragment's, so it must be destroyed
        // here or it would keep running after the fragment is gone.
        getActivity().getSupportLoaderManager().destroyLoader(DOWNLOADS_LOADER_ID);
    }

    @Override
    public void requirePermission(int permissionCode, String permission) {
        Helper.requestPermissionFromFragment(this, permission, permissionCode);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncDownloadsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "Got " + cursor.getCount() + " download items");
        // Skips the swap if the fragment is detached or the adapter is not yet created.
        if (getActivity() != null && mAdapter != null) {
            // With the notification URI set, changes to the episodes table notify observers
            // registered on this cursor, including the loader's.
            cursor.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_EPISODES_TABLE);
            mAdapter.changeCursor(cursor);
            setupEmptyView();
        }
    }

    protected void setupEmptyView() {
        // Reads the count after changeCursor, so it reflects the rows just loaded.
        if (mRecyclerView.getAdapter().getItemCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (null != mAdapter) {
            // Drops the adapter's reference to the old cursor when the loader resets it.
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public void onItemClicked(int position, View view, Object item) {
        Log.d(TAG, "onItemClicked");
        // Outside selection mode the click goes to the host activity if it implements the
        // listener; otherwise it is ignored.
        if (actionMode != null) {
            toggleSelection(((Episode) item), position);
        } else if (getActivity() instanceof RecyclerClickListener) {
            RecyclerClickListener parentListener = ((RecyclerClickListener) getActivity());
            parentListener.onItemClicked(position, view, item);
        }
    }

    @Override
    public void onItemLongClicked(int position, Object item) {
        if (actionMode == null) {
            // Only the first long press starts the mode; later long presses just toggle selection.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }

        toggleSelection(((Episode) item), position);
    }

    private void toggleSelection(Episode episode, int position) {
        mAdapter.toggleSelection(position, episode);
        invalidateActionMode();
    }

    /**
     * Deselecting the last item closes the mode: for example, one item selected and tapped again
     * gives a count of 0, and finish triggers onDestroyActionMode, which clears actionMode.
     */
    private void invalidateActionMode() {
        int count = mAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
            mAdapter.setMultiSelectMode(false);
        } else {
            // The title shows the number selected, so three selected items read "3".
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.all_download_list_item_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Unknown item ids return false so the click can be handled elsewhere.
            boolean handled = true;

            switch (item.getItemId()) {
                case R.id.menu_item_delete_download:
                    // The mode is passed along so it stays open if the user cancels and closes
                    // only after removal.
                    showConfirmationDialog("Are you sure you want to remove selected items from download list?", mode);
                    break;
                case R.id.menu_item_select_all:
                    mAdapter.selectAll();
                    invalidateActionMode();
                    break;
                case R.id.menu_item_add_to_queue:
                    List<Episode> selectedDownloads = mAdapter.getSelectedDownloads();
                    if (selectedDownloads != null && selectedDownloads.size() > 0) {
                        addEpisodesToQueue(selectedDownloads);
                    }
                    // The mode closes whether or not anything was selected to queue.
                    mode.finish();
                    break;
                default:
                    handled = false;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every way the mode ends, including the back button and each finish call
            // above, so selection state is always reset here.
            mAdapter.clearSelection();
            mAdapter.setMultiSelectMode(false);
            actionMode = null;
        }
    }

    private void showConfirmationDialog(String msg, final ActionMode mode) {
        QuestionDialog.newInstance("Confirm Action", msg)
                .setShowNegativeButton(true)
                .setNegativeButtonText("Remove")
                .setPositiveButtonText("Cancel")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                        // The toast reports the combined result of all updates for the current
                        // selection.
                        if (resetEpisodesDownloadStatus(mAdapter.getSelectedDownloads())) {
                            Helper.makeShortToast(getActivity(), "Removed selected items from download list");
                        } else {
                            Helper.makeShortToast(getActivity(), "Failed to remove items from download list");
                        }
                        mode.finish();
                        mAdapter.setMultiSelectMode(false);
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }
                })
                .show(getFragmentManager());
    }

    private boolean resetEpisodesDownloadStatus(List<Episode> selectedDownloads) {
        // An exception from any update ends the loop and returns false; episodes updated before it
        // keep their new status.
        boolean success = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("DOWNLOAD_STATUS", Download.STOPPED);
            for (Episode episode : selectedDownloads) {
                ProviderHelper.updateEpisode(episode.getId(), contentValues);
            }
            success = true;
        } catch (Exception e) {

        }
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the storage request code is forwarded to the adapter. Other codes are ignored.
            case Constants.REQ_CODE_STORAGE:
                // An interrupted request can deliver an empty result array, and only the first
                // entry is checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mAdapter.onPermissionGranted(requestCode);
                }
                break;
        }
    }

    public void showEpisodeDetail(Episode episode) {
        // The detail screen gets the episode's id, title and image.
        Intent episodeDetail = EpisodeDetailActivity.getStartingIntent(getActivity(), episode.getId(),
                episode.getTitle(), episode.getImage());
        startActivity(episodeDetail);
    }

    /**
     * A static nested class holds no implicit reference to the fragment, so a background load
     * cannot keep a destroyed fragment alive.
     */
    private static class AsyncDownloadsLoader
            extends WrappedAsyncTaskLoader<Cursor> {

        public AsyncDownloadsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Logger.d(getClass().getSimpleName(), "Thread: " + Thread.currentThread().getName());
            // The four placeholders in the selection must line up with four values returned by
            // allButActive; the query runs on the loader's background thread.
            Cursor cursor = getContext().getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                    Projections.Episodes.ALL,
                    "DOWNLOAD_STATUS=? OR DOWNLOAD_STATUS=? OR DOWNLOAD_STATUS=? OR DOWNLOAD_STATUS=?",
                    Selections.Episodes.allButActive(),
                    null);

            if (cursor != null) {
                // Registers the observer from the base loader class so that changes signalled on
                // this cursor reach the loader.
                cursor.registerContentObserver(mContentObserver);
            }

            return cursor;
        }
    }

    /**
     * Lets other code close the contextual mode; does nothing when none is open.
     */
    public void disableActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
