/*
 * Shows one podcast feed, identified by its XML URL, and lets the user subscribe or unsubscribe,
 * trigger an episode update and change per-feed settings. On every resume, initFetch looks the
 * feed up first in the provider, then in the FeedMgr cache, and starts an RSS fetch only when both
 * miss. The fetch result comes back through onAddedToCache or onCacheTaskFailed while the cache
 * listener is registered between onResume and onPause. The floating button's tag string
 * ("SUBSCRIBED", "TO_SUBSCRIBE" or "FETCH_FAILED") is the shared state: onClick reads it to pick
 * an action, and setupFab reads it to pick the button's look.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.ConnectionUtils;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedDetailFragment extends BaseFragment implements
		View.OnClickListener,
		FeedMgr.RegistrationsListener,
		FeedMgr.FeedsCacheListener {

	protected LinearLayout mDetailHolder;

	protected CardView mBottomBar;

	protected ProgressBar mProgressBar;

	protected ImageView mFeedArt;

	protected FloatingActionButton fab;

	protected TextView mTitle;

	protected TextView mDescription;

	protected TextView mArtist;

	protected TextView mLastUpdate;

	protected TextView mTotalEpisodes;

	protected TextView mCategory;

	protected TextView mHasComments;

	protected Switch mNotificationSwitch;

	protected TextView mNoOfDownloads;

	protected TextView mEpisodesToKeep;

	/**
	 * Set in onCacheTaskFailed and cleared in onAddedToCache; while it is true, setupFab gives the
	 * button the red retry look and the "FETCH_FAILED" tag, whatever tag it had before.
	 */
	protected boolean mFailed = false;
	protected Feed mFeed;
	/**
	 * Feed XML URL from the arguments, used for the provider lookup, the cache lookup, the fetch,
	 * and matching fetch callbacks.
	 */
	protected String mUrl;

	public static FeedDetailFragment newInstance(String feedXmlUrl) {
		final Bundle bundle = new Bundle();
		bundle.putString("KEY_FEED_XML_URL", feedXmlUrl);
		final FeedDetailFragment detailFragment = new
				FeedDetailFragment();
		detailFragment.setArguments(bundle);
		return detailFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getXMLUrl();
	}

	protected String getXMLUrl() {
		return getArguments().getString("KEY_FEED_XML_URL");
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.feed_detail_fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// The views are bound and the listeners attached only when the base class returns a view.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			mDetailHolder = (LinearLayout) view.findViewById(R.id.detailHolder);
			mBottomBar = (CardView) view.findViewById(R.id.bottomBar);
			mProgressBar = (ProgressBar) view.findViewById(R.id.feedDetailProgress);
			mFeedArt = (ImageView) view.findViewById(R.id.feedDetailArt);
			fab = (FloatingActionButton) view.findViewById(R.id.subscribe_fab);
			mTitle = (TextView) view.findViewById(R.id.feedTitleLabel);
			mDescription = (TextView) view.findViewById(R.id.feedInformationDescValue);
			mArtist = (TextView) view.findViewById(R.id.feedInfoArtistNameValue);
			mLastUpdate = (TextView) view.findViewById(R.id.feedInfoReleaseDateValue);
			mTotalEpisodes = (TextView) view.findViewById(R.id.feedInfoTrackCountValue);
			mCategory = (TextView) view.findViewById(R.id.feedInfoGenreValue);
			mHasComments = (TextView) view.findViewById(R.id.feedInfoCommentStatusValue);
			mNotificationSwitch = (Switch) view.findViewById(R.id.enableNotification);
			mNoOfDownloads = (TextView) view.findViewById(R.id.downloadCountValue);
			mEpisodesToKeep = (TextView) view.findViewById(R.id.allowed_num_episode_value);
			view.findViewById(R.id.change_allowed_num_episode).setOnClickListener(this);
			mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// Checked maps to 1 and unchecked to 0 in NOTIFICATIONS_ENABLED. A
					// programmatic setChecked that changes the state also lands here and writes to
					// the provider.
					if (isChecked) {
						enableNotification(1);
					} else {
						enableNotification(0);
					}
				}
			});
			view.findViewById(R.id.updateNow).setOnClickListener(this);
			fab.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected void initFetch() {
		// The provider is queried with the URL string itself; a hit means the feed is stored, so
		// the button starts as "SUBSCRIBED".
		mFeed = ProviderHelper.getFeedFromProvider(getActivity(), mUrl);
		if (mFeed == null) {
			mFeed = FeedMgr.get().getFromCache(mUrl);
			// The tag must be set before updateView runs, because setupFab compares it to pick the
			// button's look.
			fab.setTag("TO_SUBSCRIBE");
		} else {
			fab.setTag("SUBSCRIBED");
		}
		// Only when both the provider and the cache miss: the spinner shows, and the view is
		// filled later by onAddedToCache.
		if (mFeed == null) {
			Helper.setViewsVisible(mProgressBar);
			FeedMgr.get().fetchRSS(getActivity(), mUrl, false);
		}
		if (mFeed != null) {
			updateView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before initFetch so the callback for any fetch it starts reaches this
		// fragment. Results that arrive after onPause unregisters are missed, and the next
		// onResume looks the feed up again.
		FeedMgr.get().registerCacheListener(this);
		initFetch();
	}

	@Override
	public void onPause() {
		super.onPause();
		FeedMgr.get().unregisterCacheListener(this);
	}

	private void setCommentStatus(boolean val) {
		if (val) {
			mHasComments.setText(getString(R.string.comment_status_positive));
			// The notification switch is only shown when comments are enabled.
			Helper.setViewsVisible(mNotificationSwitch);
		} else {
			mHasComments.setText(getString(R.string.no));
			Helper.setViewsGone(mNotificationSwitch);
		}
	}

	private void configFab() {
		// On Lollipop and later, the button animates out, setupFab swaps its look when that
		// animation ends, and then it animates back in; older versions call setupFab directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fab.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_out));
			fab.getAnimation().setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setupFab();
					fab.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fab_in));
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} else {
			setupFab();
		}
	}

	private void setupFab() {
		Helper.enableViews(fab);
		// mFailed is checked before the tag, so a failed fetch overrides the subscription state.
		if (mFailed) {
			fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark)));
			fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_menu_refresh));
			fab.setTag("FETCH_FAILED");
		} else if (fab.getTag().equals("SUBSCRIBED")) {
			fab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fab_in));
			fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), android.R.color.holo_green_dark)));
			fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_remove_white_24dp));
			fab.setTag("SUBSCRIBED");
		} else if (fab.getTag().equals("TO_SUBSCRIBE")) {
			fab.setBackgroundTintList(ColorStateList.valueOf(Helper.getThemeAttribute(getActivity(), R.attr.colorAccent)));
			fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_action_content_add_box));
			fab.setTag("TO_SUBSCRIBE");
		}
	}

	protected void updateView() {
		Helper.setViewsVisible(mDetailHolder);

		Helper.setViewsGone(mProgressBar);
		mTitle.setText(mFeed.getName());
		mDescription.setText(mFeed.getDescription());
		mArtist.setText(mFeed.getAuthors());
		// When the feed has no last update date, the label keeps whatever text it had.
		if (mFeed.getLastUpdateDate(getActivity()) != null) {
			mLastUpdate.setText(DateFormatter.getSimpleDateTime(DateFormatter.format(getContext(),
					mFeed.getLastUpdate())));
		}
		mTotalEpisodes.setText(mFeed.getTracksCountString());
		mEpisodesToKeep.setText(String.valueOf(mFeed.getEpisodesToKeep()));
		List<Episode> downloaded = ProviderHelper.getDownloadedEpisodes(getActivity(), mFeed.getId());
		// For example, 3 downloaded episodes give "3 (" followed by the space FileUtilities
		// reports and ")".
		String size = downloaded.size() + " (" + FileUtilities.getSpaceOccupied(downloaded) + ")";
		mNoOfDownloads.setText(size);
		mCategory.setText(mFeed.getGenre());
		// A second provider lookup, by feed id, decides the subscribed state however mFeed was
		// found. When it misses, the tag is left as the caller set it, and the comment status and
		// bottom bar stay untouched.
		if (ProviderHelper.getFeedFromProvider(getActivity(), mFeed.getId()) != null) {
			fab.setTag("SUBSCRIBED");
			setCommentStatus(mFeed.hasCommentsEnabled());
			// This only ever turns the switch on; when that changes its state, the listener writes
			// 1 to the provider.
			if (mFeed.hasNotificationEnabled())
				mNotificationSwitch.setChecked(true);
			Helper.setViewsVisible(mBottomBar);
		}
		configFab();
		Glide.with(getContext()).load(mFeed.getImageURL()).placeholder(R.drawable.feed_placeholder).centerCrop().into(mFeedArt);
	}

	/**
	 * Turning comments on also forces notifications on, in the model and through the switch
	 * listener; turning them off leaves notifications as they are.
	 */
	private void updateCommentsStatus(boolean status) {
		if (status) {
			mFeed.setNotificationEnabled(true);
			mNotificationSwitch.setChecked(true);
		}
		mFeed.setCommentsEnabled(status);
		setCommentStatus(status);
	}

	/**
	 * The same value goes to every episode row of the feed and to the feed row itself.
	 */
	protected void enableNotification(int value) {
		ContentValues values = new ContentValues();
		values.put("NOTIFICATIONS_ENABLED", value);
		ProviderHelper.updateAllEpisodes(getActivity(), mFeed.getId(), values);
		ContentValues feedValues = new ContentValues();
		feedValues.put("NOTIFICATIONS_ENABLED", value);
		ProviderHelper.updateFeed(getActivity(), mFeed.getId(), feedValues);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.change_allowed_num_episode:
				if (mFeed != null) {
					showEpisodesStorageDialog(getActivity());
				}
				break;
			case R.id.subscribe_fab:
				if (view.getTag().equals("SUBSCRIBED")) {
					// The tag flips and the button restyles only when the provider reports
					// success; on failure the button is left as it was.
					if (mFeed != null && ProviderHelper.unSubscribeFeed(getActivity(), mFeed.getId())) {
						fab.setTag("TO_SUBSCRIBE");
						configFab();
					}
				} else if (view.getTag().equals("TO_SUBSCRIBE")) {
					if (mFeed != null) {
						if (ProviderHelper.subscribeToFeed(getActivity(), mFeed, true)) {
							fab.setTag("SUBSCRIBED");
							configFab();
						} else {
							Helper.makeShortToast(getActivity(), "Failed to Subscribe Podcast, try again please...");
						}
					}
				} else if (view.getTag().equals("FETCH_FAILED")) {
					Helper.setViewsVisible(mProgressBar);
					FeedMgr.get().fetchRSS(getActivity(), mUrl, false);
				}
				break;
			case R.id.updateNow:
				if (ConnectionUtils.isDataConnected(getActivity())) {
					if (mFeed != null) {
						// Only feeds stored in the provider are updated; NEW_EPISODES is set to -1
						// before the update starts for this single feed.
						Feed feed = ProviderHelper.getFeedFromProvider(getActivity(), mFeed.getId());
						if (feed != null) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("NEW_EPISODES", -1);
							ProviderHelper.updateFeed(getActivity(), mFeed.getId(), contentValues);
							final List<Feed> toUpdate = new ArrayList<>();
							toUpdate.add(mFeed);
							new EpisodeUpdateManager(getActivity(), toUpdate, true).startUpdate();
						}
					}
				} else {
					Helper.makeShortToast(getActivity(), "No internet connection, aborting update");
				}
				break;
		}
	}

	@Override
	public void onAddedToCache(Feed feed) {
		boolean sameFeed = false;
		// A cached feed matches either the exact URL or the form HttpUtils.convertToHttps makes of
		// mUrl, so a fetch whose URL was switched to HTTPS still counts.
		if (feed.getUrl().equals(mUrl)) {
			sameFeed = true;
		} else if (HttpUtils.convertToHttps(mUrl).equals(feed.getUrl())) {
			sameFeed = true;
		}

		// isAdded guards against a callback that arrives when the fragment is no longer attached
		// and getActivity would be null.
		if (isAdded() && sameFeed) {
			mFailed = false;
			Helper.setViewsGone(mProgressBar);
			// mFeed is re-read from the cache by feed id rather than taken from the callback
			// argument.
			mFeed = FeedMgr.get().getFromCache(feed.getId());
			fab.setTag("TO_SUBSCRIBE");
			updateView();
		}
	}

	@Override
	public void onCacheTaskFailed(String url, String error) {
		// Unlike onAddedToCache, this only matches the exact mUrl. On a match it shows the error
		// and closes the whole host activity.
		if (isAdded() && url.equals(mUrl)) {
			mFailed = true;
			Helper.setViewsGone(mProgressBar);
			Helper.makeShortToast(getActivity(), "Failed to download detail: " + error);
			getActivity().finish();
		}
	}

	@Override
	public void registrationsTaskSuccess() {
		if (isAdded()) {
		}
	}

	@Override
	public void registrationsTaskFailed() {
		if (isAdded()) {
			mHasComments.setText("Failed to check");
			mHasComments.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
		}
	}

	public void showEpisodesStorageDialog(final Context context) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		// requestFeature has to run before the dialog's content is installed, which is why it
		// comes before setView and show.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final View view = LayoutInflater.from(context).inflate(R.layout.episodes_storage_fragment, null);
		final EditText numberInput = (EditText) view.findViewById(R.id.number_input);
		numberInput.setText(String.valueOf(mFeed.getEpisodesToKeep()));
		final Button ok = (Button) view.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty or non-numeric text throws NumberFormatException, which is caught
					// below; the toast appears only if the exception has a message, and the dialog
					// stays open. For example, "0" asks for a positive number, while "5" is saved
					// and closes the dialog.
					int number = Integer.parseInt(numberInput.getText().toString());
					if (number > 0) {
						final ContentValues contentValues = new ContentValues();
						contentValues.put("NO_OF_EPISODES_TO_KEEP", number);
						// The provider is written first, then the in-memory mFeed and its label
						// are brought in line with it.
						ProviderHelper.updateFeed(getActivity(), mFeed.getId(), contentValues);
						mFeed.setEpisodesToKeep(number);
						mEpisodesToKeep.setText(String.valueOf(mFeed.getEpisodesToKeep()));
						dialog.dismiss();
					} else {
						Helper.makeShortToast(getActivity(), "Enter a positive number please");
					}
				} catch (Exception e) {
					if (e.getMessage() != null)
						Helper.makeShortToast(getActivity(), e.getMessage());
				}
			}
		});
		dialog.setView(view);
		dialog.setCancelable(true);
		dialog.show();
	}
}
