/*
 * Shows a home screen with a card for the user's favorite feed and a horizontal list of unplayed
 * episodes from the past week. The favorite is read from the provider when the view is built. A
 * ContentObserver on the subscription table, registered in onCreate and removed in onDestroy,
 * reads it again and redraws the card when it appears, changes id or disappears. The episode list
 * comes from a loader that is restarted on every onResume. Its cursor goes to the adapter and
 * decides whether the list or its empty card is shown.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.NewReleasesActivity;
import com.brisarix.zcast.ui.adapters.RecentlyUpdatedAdapter;
import com.brisarix.zcast.ui.interfaces.FeedClickListener;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;

public class HomeFragment extends BaseHomeFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * This id is used with this fragment's own loader manager (see onResume), so the loader ends
     * with the fragment.
     */
    private static final int RECENT_LOADER_ID = 540;
    private ImageView mFavoriteChannelArtView;
    private View mFavContainer;
    private View mEmptyFavContainer;
    private View mEmptyRecentsContainer;
    private RecyclerView mRecyclerView;
    private Feed mFavoriteFeed;
    private RecentlyUpdatedAdapter mAdapter;
    private FavoriteObserver mFavoriteObserver;
    private RecyclerClickListener mRecyclerClickListener;

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {

        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_home;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof RecyclerClickListener) {
            mRecyclerClickListener = (RecyclerClickListener) getActivity();
        }

        // The Handler is created on the thread running onCreate, which is the main thread, so
        // onChange runs there and may touch views directly. Passing true also reports changes
        // under child URIs of the subscription table.
        mFavoriteObserver = new FavoriteObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(FeedsContract.URI_SUBSCRIPTION_TABLE, true, mFavoriteObserver);
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);

        mFavContainer = view.findViewById(R.id.fav_card);
        mEmptyFavContainer = view.findViewById(R.id.empty_fav_card);
        mEmptyRecentsContainer = view.findViewById(R.id.empty_recent_card);
        mFavoriteChannelArtView = (ImageView) view.findViewById(R.id.fav_channel_art);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setHasFixedSize(true);

        mFavContainer.setOnClickListener(this);

        // mRecyclerClickListener was set in onCreate and stays null when the activity does not
        // implement RecyclerClickListener, in which case the adapter receives null.
        mAdapter = new RecentlyUpdatedAdapter(getActivity(), mRecyclerClickListener);
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        // Seeds mFavoriteFeed before the observer has fired, so the card shows the current
        // favorite as soon as the view exists.
        mFavoriteFeed = ProviderHelper.getFavoriteFeedFromProvider(getActivity());
        updateFavoriteFeed();

        view.findViewById(R.id.see_all_button).setOnClickListener(this);
    }

    /**
     * Exactly one of the favorite card and its empty placeholder is visible. A non-null feed also
     * has its image loaded, center-cropped, into the card through Glide.
     */
    private void updateFavoriteFeed() {
        if (mFavoriteFeed == null) {
            mFavContainer.setVisibility(View.GONE);
            mEmptyFavContainer.setVisibility(View.VISIBLE);
        } else {
            mEmptyFavContainer.setVisibility(View.GONE);
            mFavContainer.setVisibility(View.VISIBLE);

            Glide.with(getActivity())
                    .load(mFavoriteFeed.getImageURL())
                    .centerCrop()
                    .into(mFavoriteChannelArtView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader, unlike initLoader, drops any previous load and queries again, so each
        // return to this screen reads fresh episode data.
        getLoaderManager().restartLoader(RECENT_LOADER_ID, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Exceptions here are only printed, so a failed unregister does not abort destruction.
        try {
            getActivity().getContentResolver().unregisterContentObserver(mFavoriteObserver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //====================================================
    //  LoaderManager.LoaderCallbacks
    //====================================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.d(TAG, "onCreateLoader");
        return new AsyncNewEpisodesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d(TAG, "onLoadFinished");
        // Tying the cursor to the episodes URI makes it report changes whenever that table is
        // notified. The observer attached in loadInBackground listens for exactly that.
        cursor.setNotificationUri(getActivity().getContentResolver(), FeedsContract.URI_EPISODES_TABLE);
        mAdapter.changeCursor(cursor);
        // Counts rows after the cursor swap: zero rows hide the list and show the empty-recents
        // card, and any rows do the reverse.
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyRecentsContainer.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyRecentsContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        // The loader's cursor is no longer valid here, so the adapter is given null instead.
        mAdapter.changeCursor(null);
    }

    //====================================================
    //  OnClickListener
    //====================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fav_card:
                // Opens the favorite feed through the activity's FeedClickListener, passing the
                // art view along with the feed id. Nothing happens if the activity does not
                // implement that interface.
                if (mFavContainer != null && getActivity() instanceof FeedClickListener) {
                    FeedClickListener clickListener = (FeedClickListener) getActivity();
                    clickListener.onFeedClicked(mFavoriteFeed.getId(), mFavoriteChannelArtView);
                }
                break;
            case R.id.see_all_button:
                startActivity(new Intent(getActivity(), NewReleasesActivity.class));
                break;
        }
    }

    //========================================
    //  AsyncTaskLoader
    //========================================

    private static class AsyncNewEpisodesLoader extends WrappedAsyncTaskLoader<Cursor> {

        public AsyncNewEpisodesLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Logger.d(getClass().getSimpleName(), "Thread: " + Thread.currentThread().getName());
            // The cutoff is in epoch seconds: the current milliseconds divided by 1000, minus
            // 7*24*60*60 = 604800 seconds. The query keeps only rows whose TIME_STAMP is newer
            // than that and whose LISTENED is '0', newest first.
            long oneWeekOld = (System.currentTimeMillis() / 1000) - (7 * 24 * 60 * 60);
            Cursor cursor = getContext().getContentResolver().query(FeedsContract.URI_EPISODES_TABLE,
                    Projections.Episodes.ALL,
                    "LISTENED='0' AND TIME_STAMP>" + oneWeekOld,
                    null,
                    "TIME_STAMP DESC");
            // query can return null. The inherited mContentObserver is attached only to a real
            // cursor, and it then hears changes to the notification URI set in onLoadFinished.
            if (cursor != null) {
                cursor.registerContentObserver(mContentObserver);
            }
            return cursor;
        }
    }

    //========================================
    //  ContentObserver
    //========================================

    private class FavoriteObserver extends ContentObserver{

        public FavoriteObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, "onChange");
            // Returns early once the fragment is detached, because updateFavoriteFeed needs
            // getActivity and the views.
            if (!isAdded()) {
                return;
            }

            // Compares the newly read favorite with the held one by id. A new favorite where none
            // was held, a different id, or a removal each replace mFavoriteFeed and redraw the
            // card. The same id leaves the card untouched.
            Feed feed = ProviderHelper.getFavoriteFeedFromProvider(CastBack.getInstance());

            //No previous fav present and user adds one
            if (feed != null && mFavoriteFeed == null) {
                mFavoriteFeed = feed;
                updateFavoriteFeed();
            }

            //User changes his favorite
            else if (feed != null && !feed.getId().equals(mFavoriteFeed.getId())) {
                mFavoriteFeed = feed;
                updateFavoriteFeed();
            }

            //User have removed his previous favorite
            else if (feed == null) {
                mFavoriteFeed = null;
                updateFavoriteFeed();
            }
        }
    }
}
