/*
 * Shows the episodes of one feed in a RecyclerView, read from the content provider by a background
 * cursor loader. onCreate loads the feed whose id arrives in the "feedID" argument, and
 * onActivityCreated starts the loader. Each filter change or mark-all from the options menu
 * restarts the loader, so onCreateLoader builds a new AsyncEpisodesLoader from the current
 * mFilter. onLoadFinished passes the cursor to the adapter and then shows the list, an empty view,
 * or a spinner while a network update runs. Permission requests go out through requirePermission,
 * and each result is handed back to the adapter with its request code.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.Selections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.adapters.EpisodeListAdapter;
import com.brisarix.zcast.ui.interfaces.PermissionListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;
import com.wang.avi.AVLoadingIndicatorView;

public class EpisodeListFragment extends BaseFragment implements PermissionListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Used by initLoader, restartLoader and destroyLoader on the activity's loader manager, not
	 * the fragment's own, so the id must not clash with other loaders of the host activity.
	 */
	private static final int EPISODE_LOADER_ID = 70;
	private static final String TAG = EpisodeListFragment.class.getSimpleName();
	private EpisodeListAdapter mAdapter;
	private Context mContext;

	/**
	 * Filter key handed to Selections.Episodes for both the selection and its arguments;
	 * onOptionsItemSelected sets it to "FILTER_ALL", "FILTER_DOWNLOADED" or
	 * "FILTER_NOT_LISTENED_OF_FEED". "FILTER_ALL" also decides in onLoadFinished whether an empty
	 * result starts a fetch.
	 */
	private String mFilter = "FILTER_ALL";

	private Feed mFeed;

	private EmptyView mEmptyView;

	private RecyclerView mRecyclerView;

	protected AVLoadingIndicatorView mLoadingIndicatorView;

	private RecyclerClickListener mRecyclerClickListener;

	public static EpisodeListFragment newInstance(String feedId) {
		final Bundle args = new Bundle();
		args.putString("feedID", feedId);
		final EpisodeListFragment episodeListFragment = new EpisodeListFragment();
		episodeListFragment.setArguments(args);
		return episodeListFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// The feed must exist in the provider, since onCreateLoader, the menu actions and
		// resetNewEpisodesCounter call mFeed.getId() without a null check.
		mFeed = ProviderHelper.getFeedFromProvider(getActivity(), getArguments()
				.getString("feedID"));
		setHasOptionsMenu(true);
		// When the host activity does not implement RecyclerClickListener, the field stays null
		// and null is passed to the adapter.
		if (getActivity() instanceof RecyclerClickListener) {
			mRecyclerClickListener = (RecyclerClickListener) getActivity();
		}
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.episode_list_fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader lives in the activity's loader manager, so it is destroyed here; otherwise it
		// would outlive this fragment.
		getActivity().getSupportLoaderManager().destroyLoader(EPISODE_LOADER_ID);
	}

	/**
	 * Writes 0 into NEW_EPISODES for this feed; any exception is printed and swallowed, which
	 * leaves the counter unchanged.
	 */
	private void resetNewEpisodesCounter() {
		try {
			final ContentValues cv = new ContentValues();
			cv.put("NEW_EPISODES", 0);
			ProviderHelper.updateFeed(getActivity(), mFeed.getId(), cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id and redelivers its last cursor, for
		// example after a configuration change; it only calls onCreateLoader when no such loader
		// exists.
		getActivity().getSupportLoaderManager().initLoader(EPISODE_LOADER_ID, null, this);
	}

	@Override
	protected void initUI(View view) {
		mRecyclerView = (RecyclerView) view.findViewById(R.id.episodeListRecycler);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.loading_av);
		mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
		mEmptyView.setTitle("No Episodes");
		mEmptyView.showButton(false);
		mEmptyView.showMessage(false);
		// The empty view stays hidden until onLoadFinished knows the row count.
		mEmptyView.hide();
		setupAdapter();
	}

	@Override
	protected void applyColorAccent(View view, int colorAccent) {
		super.applyColorAccent(view, colorAccent);
		mLoadingIndicatorView.setIndicatorColor(colorAccent);
	}

	public void setupAdapter() {
		// The adapter starts with a null cursor and gets its data from changeCursor in
		// onLoadFinished; a repeated initUI gives the existing adapter to the new list and refreshes
		// it.
		if (mAdapter == null) {
			mAdapter = new EpisodeListAdapter(mContext, null, this, mRecyclerClickListener);
			mAdapter.setFragmentManager(getFragmentManager());
			mAdapter.setQueueAdditionRequestListener(this);
			mRecyclerView.setAdapter(mAdapter);
		} else {
			mRecyclerView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void requirePermission(int permissionCode, String permission) {
		Helper.requestPermissionFromFragment(this, permission, permissionCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, is treated as a denial.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mAdapter.onPermissionGranted(requestCode);
		} else {
			mAdapter.onPermissionDenied(requestCode);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.episode_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.mark_all:
				// Only a result other than -1 reloads the list.
				if (ProviderHelper.markAllEpisodesListenedOfFeed(getActivity(), mFeed.getId()) != -1) {
					restartLoader();
				}
				break;
			case R.id.filter_all:
				// Picking the filter that is already active does nothing, so no needless requery
				// runs.
				if (!mFilter.equals("FILTER_ALL")) {
					mFilter = "FILTER_ALL";
					restartLoader();
				}
				break;
			case R.id.filter_downloaded:
				if (!mFilter.equals("FILTER_DOWNLOADED")) {
					mFilter = "FILTER_DOWNLOADED";
					restartLoader();
				}
				break;
			case R.id.filter_not_listened:
				if (!mFilter.equals("FILTER_NOT_LISTENED_OF_FEED")) {
					mFilter = "FILTER_NOT_LISTENED_OF_FEED";
					restartLoader();
				}
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	protected void restartLoader() {
		// restartLoader drops the current loader and calls onCreateLoader again, and that is how a
		// new mFilter reaches the query.
		getActivity().getSupportLoaderManager().restartLoader(EPISODE_LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncEpisodesLoader(getActivity(), mFeed.getId(), mFilter);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Logger.d(TAG, "onLoadFinished");
		// Tying the cursor to the episodes table URI means observers registered on it, including
		// the loader's mContentObserver, are told when that table changes.
		data.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_EPISODES_TABLE);
		mAdapter.changeCursor(data);
		// With 0 rows under "FILTER_ALL", the spinner shows and an EpisodeUpdateManager fetch
		// starts for this feed. With 0 rows under "FILTER_DOWNLOADED", only the empty view shows.
		// Any non-empty result hides both.
		if (data.getCount() == 0) {
			// With no filter an empty list means the feed has not been fetched yet
			if (mFilter.equals("FILTER_ALL")) {
				Helper.setViewsVisible(mLoadingIndicatorView);
				new EpisodeUpdateManager(getActivity(), mFeed, false).startUpdate();
			} else {
				mEmptyView.show();
			}
		} else {
			mEmptyView.hide();
			Helper.setViewsGone(mLoadingIndicatorView);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// Clears the adapter's cursor so it stops reading one the loader is releasing.
		mAdapter.changeCursor(null);
	}


	/**
	 * Static, so it holds no implicit reference to the fragment; the feed id and filter are fixed
	 * when it is built.
	 */
	private static class AsyncEpisodesLoader extends WrappedAsyncTaskLoader<Cursor> {

		private String feedId;
		private String filter = "FILTER_ALL";

		public AsyncEpisodesLoader(Context context, String feedId, String filter) {
			super(context);
			this.feedId = feedId;
			this.filter = filter;
		}

		@Override
		public Cursor loadInBackground() {
			Logger.d(getClass().getSimpleName(), "Thread: " + Thread.currentThread().getName());
			// Newest episodes come first (TIME_STAMP DESC); the filter picks the selection, and
			// its arguments are built from the filter together with feedId.
			final Cursor cursor = getContext().getContentResolver().query(
					FeedsContract.URI_EPISODES_TABLE,
					Projections.Episodes.ALL,
					Selections.Episodes.getSelection(filter),
					Selections.Episodes.getSelectionArgs(filter, feedId),
					"TIME_STAMP DESC");
			// ContentResolver.query can return null, so the observer is registered only on a real
			// cursor.
			if (cursor != null)
				cursor.registerContentObserver(mContentObserver);
			return cursor;
		}
	}

}
