/*
 * Shows the user's subscribed podcast feeds, read from a content provider, with an empty-state
 * view when there are none and a card that reports the last and next update check. onCreate
 * registers a local broadcast receiver for update start, completion and schedule messages, and
 * onDestroy unregisters it; the receiver either hides the card or recomputes it. initUI builds the
 * views and the adapter, and each onResume restarts the loader, whose background query sorts by
 * the stored sort settings. onLoadFinished swaps the cursor into the adapter and toggles the empty
 * view. Menu items and card buttons start an update service, open sort or export screens, or
 * change the card visibility setting held in AppSetting and mirrored in mScheduleCardSetting.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.provider.Projections;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.ui.activities.DiscoverActivity;
import com.brisarix.zcast.ui.activities.OPMLExportActivity;
import com.brisarix.zcast.ui.adapters.FeedsCursorAdapter;
import com.brisarix.zcast.ui.dialogs.MultipleOptionsDialog;
import com.brisarix.zcast.ui.dialogs.NoTitleDialogFragment;
import com.brisarix.zcast.ui.dialogs.SortDialog;
import com.brisarix.zcast.ui.interfaces.FeedClickListener;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.WrappedAsyncTaskLoader;

import java.util.Date;

public class FeedsFragment extends BaseHomeFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = FeedsFragment.class.getSimpleName();

    /**
     * Loader id passed to the activity's LoaderManager by reloadData.
     */
    protected static final int FEED_LOADER_ID = 1;

    protected FeedsCursorAdapter mAdapter;

    protected ContentResolver mContentResolver;

    protected RecyclerView mRecyclerView;

    protected EmptyView mEmptyView;

    private CardView mScheduleCard;

    private TextView mLastUpdateLabel;

    private TextView mNextUpdateLabel;

    /**
     * Cached copy of the stored schedule-card setting. It is read in onCreate, changed by the
     * show-status menu item and after the dismiss dialog closes, and compared against the
     * MultipleOptionsDialog constants.
     */
    private int mScheduleCardSetting;

    /**
     * Lives from onCreate to onDestroy, so it spans the whole fragment instance rather than a
     * single view.
     */
    private UpdateStatusReceiver mUpdateStatusReceiver;

    @Override
    public int getFragmentLayout() {
        return R.layout.feeds_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScheduleCardSetting = AppSetting.getScheduleCardSetting(getActivity());
        mUpdateStatusReceiver = new UpdateStatusReceiver();
        IntentFilter filter = new IntentFilter("UPDATE_STARTED");
        filter.addAction("UPDATE_COMPLETED");
        filter.addAction("UPDATE_SCHEDULE_UPDATED");
        // The filter lists the three action strings that the receiver compares against, so the
        // literals here and in onReceive must match.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateStatusReceiver, filter);
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        initRecycler(view);
        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
        mEmptyView.setImage(R.drawable.ic_subscriptions_white_48dp);
        mEmptyView.setTitle("No Subscriptions");
        mEmptyView.showMessage(false);
        mEmptyView.setButtonText("ADD PODCAST");
        mEmptyView.setButtonClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewButtonClicked(View view) {
                startActivity(new Intent(getActivity(), DiscoverActivity.class));
            }
        });
        mEmptyView.showButton(true);

        mScheduleCard = (CardView) view.findViewById(R.id.update_schedule_card);

        mLastUpdateLabel = (TextView) view.findViewById(R.id.last_update_label);
        mNextUpdateLabel = (TextView) view.findViewById(R.id.next_update_label);

        // Both card buttons are routed to this fragment's onClick, which tells them apart by view
        // id.
        view.findViewById(R.id.check_update_button).setOnClickListener(this);
        view.findViewById(R.id.dismiss_button).setOnClickListener(this);

        // setupAdapter needs mRecyclerView, so initRecycler has to run earlier in this method;
        // without it the adapter is never attached.
        setupAdapter();
    }

    @Override
    protected void applyColorAccent(View view, int colorAccent) {
        super.applyColorAccent(view, colorAccent);
        final ImageView checkUpdateIcon = (ImageView) view.findViewById(R.id.check_update_icon);
        // Each lookup is null-checked, so a view without the update icon or label is simply
        // skipped.
        if (checkUpdateIcon != null) {
            checkUpdateIcon.setColorFilter(colorAccent);
        }
        final TextView textView = (TextView) view.findViewById(R.id.check_update_label);
        if (textView != null) {
            textView.setTextColor(colorAccent);
        }
    }

    protected void initRecycler(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.feedsRecycler);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The card is filled in only after the view exists, because it uses the views found in
        // initUI.
        setupUpdateScheduleView();
    }

    /**
     * Decides the card's visibility from mScheduleCardSetting: HIDE_PERMANENTLY always hides it,
     * and HIDE_UNLESS_FAILED hides it only while the last update is recent. Any other value,
     * including HIDE_TEMPORARILY, shows the card with the last and next check times.
     */
    protected void setupUpdateScheduleView() {

        if (mScheduleCardSetting == MultipleOptionsDialog.HIDE_PERMANENTLY) {
            mScheduleCard.setVisibility(View.GONE);
        } else {

            // Times are in milliseconds, and 0 means no update has been stored yet; formatTime
            // renders that as "Never".
            final long lastUpdateTime = AppSetting.getLastUpdateTimeMillis(getActivity());
            final long timeNow = new Date().getTime();

            // Setting 3 hides the card while the last update is still within the refresh interval
            if (mScheduleCardSetting == MultipleOptionsDialog.HIDE_UNLESS_FAILED) {
                // With an interval of 3,600,000 ms and a last update 1,800,000 ms ago, 1,800,000 <
                // 3,600,000, so the card stays hidden.
                if ((timeNow - lastUpdateTime) < AppSetting.getAutoRefreshInterval(getActivity())) {
                    mScheduleCard.setVisibility(View.GONE);
                    return;
                }
            }

            mScheduleCard.setVisibility(View.VISIBLE);


            mLastUpdateLabel.setText(String.format(
                    getString(R.string.last_update),
                    formatTime(lastUpdateTime)
            ));

            long nextUpdateTime = AppSetting.getNextUpdateTimeMillis(getActivity());

            // A stored value of 0 means no next time was saved, so one is derived. If the last
            // update is within the interval, the next check is last plus interval: last at T,
            // interval 60 min, gives T+60 min. Otherwise the check is overdue, and the next time
            // is now plus the interval.
            if (nextUpdateTime == 0) {
                if ((timeNow - lastUpdateTime) < AppSetting.getAutoRefreshInterval(getActivity())) {
                    nextUpdateTime = lastUpdateTime + AppSetting.getAutoRefreshInterval(getActivity());
                } else {
                    nextUpdateTime = new Date().getTime() + AppSetting.getAutoRefreshInterval(getActivity());
                }
            }

            mNextUpdateLabel.setText(String.format(
                    getString(R.string.next_update_check),
                    formatTime(nextUpdateTime)
            ));
        }
    }

    /**
     * Returns "Never" for 0. Otherwise it returns DateFormatter's timestamp, and if that throws it
     * prints the stack trace and still returns "Never".
     */
    public String formatTime(long milis) {

        String lastUpdated = "Never";

        if (milis != 0) {
            try {
                lastUpdated = DateFormatter.getMessageTimestamp(getActivity(), milis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lastUpdated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Used in onLoadFinished to attach the change-notification URI to each new cursor.
        mContentResolver = getActivity().getContentResolver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume re-runs the query, so a changed sort setting or new
        // subscriptions appear.
        reloadData();
    }

    /**
     * Called after each cursor swap, so the empty view follows the adapter's current item count.
     */
    protected void syncDataSetToView() {

        if (mAdapter.getItemCount() > 0) {
            Helper.setViewsGone(mEmptyView);
        } else {
            Helper.setViewsVisible(mEmptyView);
        }
    }

    /**
     * Creates the adapter once and reuses it, so a recreated view gets the same adapter. The feed
     * click listener is set only when the host activity implements FeedClickListener.
     */
    protected void setupAdapter() {
        if (null != getActivity() && null != mRecyclerView) {
            if (null == mAdapter) {
                Log.d(TAG, "Adapter is null, creating now...");

                mAdapter = getFeedsAdapter();
                // Must be set before the adapter is attached to the RecyclerView, because
                // RecyclerView.Adapter rejects this change once observers are registered.
                mAdapter.setHasStableIds(true);
                if (getActivity() instanceof FeedClickListener) {
                    mAdapter.setFeedClickListener((FeedClickListener) getActivity());
                }

                mAdapter.addFragmentManager(getFragmentManager());

                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRecyclerView.setAdapter(mAdapter);
            }
        } else {
            Log.d(TAG, "Activity is null, returning..");
        }
    }

    @NonNull
    protected FeedsCursorAdapter getFeedsAdapter() {
        // Starts with no cursor; onLoadFinished supplies the real one.
        return new FeedsCursorAdapter(getActivity(), null);
    }

    public void reloadData() {
        // restartLoader drops any earlier load for this id and calls onCreateLoader again, with
        // this fragment receiving the callbacks.
        getActivity().getSupportLoaderManager().restartLoader(FEED_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncFeedsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The loader passes a null cursor through when the query gives none; the list then shows
        // empty.
        if (cursor != null) {
            Log.d(TAG, "Got " + cursor.getCount() + " feeds...");
            // The cursor now watches the subscription table URI, so changes to that table notify
            // it.
            cursor.setNotificationUri(mContentResolver, FeedsContract.URI_SUBSCRIPTION_TABLE);
        }
        mAdapter.changeCursor(cursor);

        syncDataSetToView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Nothing is released here; the adapter keeps whatever cursor it last received.
        Log.d(TAG, "onLoaderReset");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.sort:
                // Reloading after the sort setting changes makes the loader build a new ORDER BY
                // clause.
                SortDialog.newInstance().setSortListener(new SortDialog.SortSettingListener() {
                    @Override
                    public void onSortSettingUpdated() {
                        reloadData();
                    }
                }).show(getFragmentManager());
                break;
            case R.id.opml_export:
                if (isAdded()) {
                    startActivity(new Intent(getActivity(), OPMLExportActivity.class));
                }
                break;

            case R.id.force_update:

                // An update is started only when the list has rows; with none, a toast is shown
                // instead.
                if (mAdapter.getItemCount() > 0) {
                    getActivity().startService(IntentUtils.getUpdateAllIntent(getActivity(), true));
                } else {
                    Helper.makeShortToast(getActivity(), "No Feeds to update...");
                }
                break;
            case R.id.show_update_status:
                // Stores HIDE_TEMPORARILY and redraws the card. setupUpdateScheduleView hides the
                // card only for HIDE_PERMANENTLY or HIDE_UNLESS_FAILED, so this makes the card
                // visible again.
                AppSetting.saveScheduleCardSetting(getActivity(), MultipleOptionsDialog.HIDE_TEMPORARILY);
                mScheduleCardSetting = MultipleOptionsDialog.HIDE_TEMPORARILY;
                setupUpdateScheduleView();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_update_button:
                // Same guard as the force-update menu item: with no feeds, only a toast is shown.
                if (mAdapter.getItemCount() > 0) {
                    getActivity().startService(IntentUtils.getUpdateAllIntent(getActivity(), true));
                } else {
                    Helper.makeShortToast(getActivity(), "No Feeds to update...");
                }
                break;
            case R.id.dismiss_button:
                // When the dialog is dismissed, the setting is re-read from AppSetting rather than
                // taken from the dialog itself.
                MultipleOptionsDialog
                        .newInstance()
                        .setDismissListener(new NoTitleDialogFragment.DismissListener() {
                            @Override
                            public void onDialogDismissed() {
                                // The dialog can close after this fragment is detached, when
                                // getActivity would give no context, so the refresh is skipped
                                // then.
                                if (FeedsFragment.this.isAdded()) {
                                    mScheduleCardSetting = AppSetting.getScheduleCardSetting(getActivity());
                                    // HIDE_TEMPORARILY hides the card only for now.
                                    // setupUpdateScheduleView would show it for this value, so the
                                    // card is hidden directly instead.
                                    if (mScheduleCardSetting == MultipleOptionsDialog.HIDE_TEMPORARILY) {
                                        mScheduleCard.setVisibility(View.GONE);
                                    } else {
                                        setupUpdateScheduleView();
                                    }
                                }
                            }
                        })
                        .show(getFragmentManager(), MultipleOptionsDialog.class.getSimpleName());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateStatusReceiver);
    }

    private class UpdateStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "onReceive: " + intent.toString());
            if (isAdded() && intent.getAction() != null) {
                // A started update hides the card, and a completion or schedule change recomputes
                // the shown times.
                if (intent.getAction().equals("UPDATE_STARTED")) {
                    mScheduleCard.setVisibility(View.GONE);
                } else if (intent.getAction().equals("UPDATE_COMPLETED") ||
                        intent.getAction().equals("UPDATE_SCHEDULE_UPDATED")) {
                    setupUpdateScheduleView();
                }

            }

        }
    }

    /**
     * Static nested loader, so it holds no reference to the fragment. It uses the mContentObserver
     * field inherited from WrappedAsyncTaskLoader.
     */
    private static class AsyncFeedsLoader extends WrappedAsyncTaskLoader<Cursor> {


        public AsyncFeedsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {

            Logger.d(getClass().getSimpleName(), "Thread: " + Thread.currentThread().getName());

            String sortBy = AppSetting.getSortBy(getContext());
            String order = AppSetting.getSortOrder(getContext());

            // LAST_UPDATE sorts by the parsed TIME_STAMP value, and other sort keys are used as
            // given. For example, LAST_UPDATE with DESC gives "DATETIME(TIME_STAMP) DESC".
            if (sortBy.equals("LAST_UPDATE")) {
                sortBy = "DATETIME(TIME_STAMP) " + order;
            } else {
                sortBy = sortBy + " " + order;
            }

            // Null selection and arguments mean every row of the subscription table is returned.
            Cursor cursor = getContext().getContentResolver().query(
                    FeedsContract.URI_SUBSCRIPTION_TABLE,
                    Projections.Feeds.ALL,
                    null,
                    null,
                    sortBy);
            if (cursor != null) {
                // Registering the observer lets the loader react when the underlying data changes.
                cursor.registerContentObserver(mContentObserver);
            }
            return cursor;
        }
    }
}
