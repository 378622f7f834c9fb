/*
 * Binds each row of a feeds cursor to a card with the feed's name, its new-episode count, its last
 * update date and its artwork, and puts a collapsible options panel under each card.
 * onBindViewHolder reads columns from the cursor it is given and resets each recycled card to the
 * collapsed look. GridHolder handles taps by first moving the shared cursor to its own row, then
 * reading the feed id or XML URL from it. A tap can call the FeedClickListener, start an episode
 * update, unsubscribe, mark all episodes listened, or open the detail screen. The two card colours
 * are read once from ColorCache in the constructor.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;
import com.brisarix.zcast.ui.interfaces.FeedClickListener;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ConnectionUtils;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FeedsCursorAdapter extends CursorRecyclerViewAdapter<FeedsCursorAdapter.GridHolder> {

    private static final String TAG = FeedsCursorAdapter.class.getSimpleName();
    /**
     * Card colour while the options panel is open. It is read from ColorCache only in the
     * constructor, so this adapter keeps the colour it started with.
     */
    private int mActiveBGColor;
    private int mBGColor;
    protected FastOutSlowInInterpolator mInterpolator = new FastOutSlowInInterpolator();
    /**
     * Optional; a tap on the card does nothing when no listener has been set.
     */
    private FeedClickListener mListener;
    protected FragmentManager mFragmentManager;

    public FeedsCursorAdapter(Context context, Cursor c) {
        super(context, c);
        mActiveBGColor = ColorCache.getSecondaryBackgroundColor();
        mBGColor = ColorCache.getMainBackgroundColor();
    }

    /**
     * Layout inflated for every row. It is public and not final, so an override must return a
     * layout that has every id GridHolder looks up in its constructor.
     */
    public int getItemLayout() {
        return R.layout.feed_list_item;
    }

    public void setFeedClickListener(FeedClickListener listener) {
        mListener = listener;
    }

    public void addFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    @Override
    public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
        return new GridHolder(v);
    }

    @Override
    public void onBindViewHolder(final GridHolder gridHolder, Cursor cursor) {

        // Built from the current row; here it is used only for its image URL in loadFeedArt.
        Feed feed = Feed.fromCursor(cursor);

        gridHolder.feedTitle.setText(cursor.getString(cursor.getColumnIndex("NAME")));
        gridHolder.numberOfEpisodes
                .setText(Feed.getNumberOfEpisodesString(mContext,
                        cursor.getInt(cursor.getColumnIndex("NEW_EPISODES"))));

        // Holders are recycled, so a card reused from an expanded row is put back to elevation 2,
        // the normal colour, a 0 degree arrow and a collapsed panel. Without this it would show
        // another row's open state.
        gridHolder.cardView.setCardElevation(2.0F);
        gridHolder.cardView.setCardBackgroundColor(mBGColor);
        gridHolder.downArrow.setRotation(0);
        gridHolder.expandableOptions.collapse();

        String updateTime = cursor.getString(cursor.getColumnIndex("LAST_UPDATE"));

        Logger.d(TAG, "lastUpdate=" + updateTime);

        // A null LAST_UPDATE shows a prompt instead of a date.
        if (updateTime != null) {
            gridHolder.lastUpdate.setText("Latest: " + getFormattedDate(updateTime));
        } else {
            gridHolder.lastUpdate.setText("Tap to update.");
        }

        loadFeedArt(gridHolder, feed);

    }

    /**
     * Parses the stored text with DateFormatter and reformats it in the locale's default date
     * style. If anything throws, the raw stored text is returned unchanged, so a bad value is
     * shown as-is and the bind still completes.
     */
    private String getFormattedDate(String dateText) {
        String dateResult = dateText;
        try {
            DateFormat dateInstance = SimpleDateFormat.getDateInstance();
            dateResult = dateInstance.format(DateFormatter.format(mContext, dateText));
        } catch (Exception dateFormatException) {
            dateFormatException.printStackTrace();
        }
        return dateResult;
    }

    /**
     * Glide shows the small placeholder until the image arrives and center-crops it into the
     * holder's thumbnail. Because the request targets the holder's ImageView, a recycled view is
     * given the new row's image.
     */
    public void loadFeedArt(GridHolder holder, Feed feed) {
        Glide.with(mContext)
                .load(feed.getImageURL())
                .placeholder(R.drawable.feed_placeholder_small)
                .centerCrop()
                .into(holder.feedArt);

    }

    /**
     * Holds the views of one feed card. It is the click listener for the root view, the arrow and
     * the four option buttons, and onClick tells them apart by view id.
     */
    public class GridHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView downArrow;
        public TextView feedTitle;
        public ImageView feedArt;
        public CardView cardView;
        public TextView numberOfEpisodes;
        public TextView lastUpdate;
        public ExpandableLinearLayout expandableOptions;

        public GridHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.feedItemContainer);
            feedTitle = (TextView) itemView.findViewById(R.id.feedTitleLabel);
            lastUpdate = (TextView) itemView.findViewById(R.id.feedLastUpdate);
            feedArt = (ImageView) itemView.findViewById(R.id.feedThumbnail);
            numberOfEpisodes = (TextView) itemView.findViewById(R.id.feedEpisodesLabel);
            downArrow = (ImageView) itemView.findViewById(R.id.down_arrow);
            expandableOptions = (ExpandableLinearLayout) itemView.findViewById(R.id.feed_expandable_options);
            expandableOptions.setInRecyclerView(true);
            expandableOptions.collapse();

            // The root and the buttons all share one listener, so each tap is routed by the view's
            // id in onClick. A view whose id matches no case does nothing.
            itemView.setOnClickListener(this);
            downArrow.setOnClickListener(this);
            itemView.findViewById(R.id.update_button).setOnClickListener(this);
            itemView.findViewById(R.id.unsubscribe_button).setOnClickListener(this);
            itemView.findViewById(R.id.mark_listened_button).setOnClickListener(this);
            itemView.findViewById(R.id.detail_button).setOnClickListener(this);

            cardView.setCardBackgroundColor(mBGColor);
        }

        @Override
        public void onClick(View view) {

            // The cursor is shared by all rows. It must be moved to this holder's row before any
            // column is read, or the action would apply to whichever row was bound last. A row with
            // no position (it is animating out or the list is refreshed) ignores the tap.
            if (!mCursor.moveToPosition(getAdapterPosition())) {
                return;
            }

            switch (view.getId()) {

                case R.id.down_arrow:
                    toggleItemOptions();
                    break;
                case R.id.feedItemContainer:
                    if (mListener != null) {
                        // Read from the ID column of the row the cursor was just moved to.
                        String feedId = mCursor.getString(mCursor.getColumnIndexOrThrow("ID"));
                        mListener.onFeedClicked(feedId, feedArt);
                    }
                    break;
                case R.id.update_button:

                    // Checked before anything is written, so the count is not reset when the
                    // update cannot run.
                    if (ConnectionUtils.isDataConnected(mContext)) {

                        String feedId = mCursor.getString(mCursor.getColumnIndexOrThrow("ID"));

                        // Reloads the full Feed from the provider by id. When none is returned,
                        // nothing is reset and no update starts.
                        Feed feed = ProviderHelper
                                .getFeedFromProvider(mContext,
                                        feedId);

                        if (feed != null) {
                            ContentValues resetCount = new ContentValues();
                            // Writes -1 to the feed's NEW_EPISODES column before the update
                            // starts. The next bind passes that value to
                            // Feed.getNumberOfEpisodesString.
                            resetCount.put("NEW_EPISODES", -1);
                            ProviderHelper.updateFeed(mContext, feedId, resetCount);

                            EpisodeUpdateManager episodeUpdateManager =
                                    new EpisodeUpdateManager(mContext, feed, true);
                            episodeUpdateManager.startUpdate();
                        }

                    } else {
                        Helper.makeShortToast(mContext, "No internet connection, aborting update");
                    }

                    break;
                case R.id.unsubscribe_button:
                    String feedId = mCursor.getString(mCursor.getColumnIndexOrThrow("ID"));
                    // Only changes the provider; unlike the mark-listened case, the panel is left
                    // as it is.
                    ProviderHelper.unSubscribeFeed(mContext, feedId);
                    break;
                case R.id.mark_listened_button:
                    feedId = mCursor.getString(mCursor.getColumnIndexOrThrow("ID"));
                    ProviderHelper.markAllEpisodesListenedOfFeed(mContext, feedId);
                    // The buttons sit in the open panel, so toggling after marking collapses it
                    // and restores the card's normal look.
                    toggleItemOptions();
                    break;
                case R.id.detail_button:
                    // The detail screen is keyed by the feed's XML URL rather than its id, passed
                    // under KEY_FEED_XML_URL.
                    String feedXmlUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("XML_URL"));
                    mContext.startActivity(new Intent(mContext, FeedDetailActivity.class)
                            .putExtra("KEY_FEED_XML_URL", feedXmlUrl));
                default:
                    break;

            }

        }

        /**
         * Toggles the panel. When the panel is collapsed, the arrow turns
         * to 180, elevation goes to 8 and the active colour is applied. When it is expanded, those
         * revert to 0, 2 and the normal colour. The arrow animation takes 350 ms and the panel
         * toggle takes 150 ms.
         */
        private void toggleItemOptions() {

            if (!expandableOptions.isExpanded()) {
                downArrow.animate().rotation(180).setDuration(350).start();
                cardView.setCardElevation(8.0F);
                cardView.setCardBackgroundColor(mActiveBGColor);
            } else {
                downArrow.animate().rotation(0).setDuration(350).start();
                cardView.setCardElevation(2.0F);
                cardView.setCardBackgroundColor(mBGColor);
            }

            // Runs after the styling above, so the isExpanded check reads the state from before
            // this toggle.
            expandableOptions
                    .toggle(150, mInterpolator);

        }
    }

}
