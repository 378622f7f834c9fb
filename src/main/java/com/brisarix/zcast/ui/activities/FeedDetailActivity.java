/*
 * Displays a podcast feed's details and lets the user subscribe or unsubscribe, change the episode
 * storage count and pick a target queue. The feed is found by its XML URL extra. When that extra
 * is absent, ITunesEntryDetailFetcher resolves a URL from the iTunes id, and onLoaded reruns
 * initFetch with it. initFetch looks first for the stored copy in the provider, then the FeedMgr
 * cache, and otherwise starts fetchRSS, whose result returns through onAddedToCache while the
 * activity is registered between onResume and onPause. The subscribe button's tag ("SUBSCRIBED",
 * "TO_SUBSCRIBE", "FETCH_FAILED") holds the state that setupFab renders and onClick acts on.
 */
package com.brisarix.zcast.ui.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.network.EpisodeUpdateManager;
import com.brisarix.zcast.network.ITunesEntryDetailFetcher;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.EpisodesCacheCountDialog;
import com.brisarix.zcast.ui.dialogs.NoTitleDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.view.custom.CustomButton;
import com.brisarix.zcast.utilities.ConnectionUtils;
import com.brisarix.zcast.utilities.DateFormatter;
import com.brisarix.zcast.utilities.FeedMgr;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.HttpUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class FeedDetailActivity extends BaseActivity implements View.OnClickListener,
  FeedMgr.RegistrationsListener,
  FeedMgr.FeedsCacheListener,
  ITunesEntryDetailFetcher.Callback {

  /**
   * Intent extra key for the iTunes id, read only when no XML URL was passed.
   */
  public static final String ITUNES_ID = "ITUNES_ID";
  /**
   * Request code for the queue picker, matched in onActivityResult.
   */
  public static final int REQUEST_QUEUE_SELECTION = 789;

  protected TextView mTitle;
  protected TextView mDescription;
  protected TextView mArtist;
  protected TextView mLastUpdate;
  protected TextView mTotalEpisodes;
  protected TextView mCategory;
  protected TextView mHasComments;
  protected AVLoadingIndicatorView mProgressBar;
  protected CustomButton mSubscribeButton;
  protected TextView mNoOfDownloads;
  protected TextView mEpisodesToKeep;
  protected TextView mSelectedQueue;
  protected RelativeLayout mContent;
  protected LinearLayout mDetailHolder;
  /**
   * Feed XML URL from the intent, or from onLoaded once the iTunes lookup resolves it; null makes
   * initFetch take the lookup path.
   */
  protected String mUrl;
  /**
   * When true, setupFab turns the button into a Retry action.
   */
  protected boolean mFailed = false;
  /**
   * Either the provider copy (subscribed) or the cache copy; null until one is found.
   */
  protected Feed mFeed;
  protected ImageView mFeedArt;

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_feed_detail;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void initUI() {
    super.initUI();
    mUrl = getXMLUrl();
    mDetailHolder = (LinearLayout) findViewById(R.id.detailHolder);
    mContent = (RelativeLayout) findViewById(R.id.feed_content);
    mProgressBar = (AVLoadingIndicatorView) findViewById(R.id.loading_av);
    mSubscribeButton = (CustomButton) findViewById(R.id.subscribe_button);
    mTitle = (TextView) findViewById(R.id.channel_name);
    mDescription = (TextView) findViewById(R.id.feedInformationDescValue);
    mArtist = (TextView) findViewById(R.id.author_name);
    mLastUpdate = (TextView) findViewById(R.id.feedInfoReleaseDateValue);
    mTotalEpisodes = (TextView) findViewById(R.id.feedInfoTrackCountValue);
    mCategory = (TextView) findViewById(R.id.feedInfoGenreValue);
    mHasComments = (TextView) findViewById(R.id.feedInfoCommentStatusValue);
    mNoOfDownloads = (TextView) findViewById(R.id.downloadCountValue);
    mEpisodesToKeep = (TextView) findViewById(R.id.allowed_num_episode_value);
    mSelectedQueue = (TextView) findViewById(R.id.selected_queue_value);
    findViewById(R.id.change_allowed_num_episode).setOnClickListener(this);
    findViewById(R.id.queue_setting).setOnClickListener(this);
    findViewById(R.id.help_queue).setOnClickListener(this);
    findViewById(R.id.help_episode_storage).setOnClickListener(this);
    findViewById(R.id.subscribe_button).setOnClickListener(this);
    mSubscribeButton.setOnClickListener(this);
    mFeedArt = (ImageView) findViewById(R.id.feedDetailArt);
    // Fetching waits for this first layout, so the art view is already square when updateView
    // loads the image into it.
    mFeedArt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed before requestLayout so the extra layout pass does not run initFetch a second
        // time.
        mFeedArt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        mFeedArt.getLayoutParams().height = mFeedArt.getWidth();
        mFeedArt.requestLayout();
        //Only init when size is calculated
        initFetch();
      }
    });
  }

  @Override
  protected void applyColorAccent(int colorAccent) {
    super.applyColorAccent(colorAccent);
    // The progress indicator also follows the accent color.
    mProgressBar.setIndicatorColor(colorAccent);
  }

  protected String getXMLUrl() {
    // A null result here sends initFetch down the iTunes lookup path.
    return getIntent().getStringExtra("KEY_FEED_XML_URL");
  }

  protected void initFetch() {
    if (mUrl != null) {
      // A provider hit means the feed is stored, so the button starts in the subscribed state.
      mFeed = ProviderHelper.getFeedFromProvider(this, mUrl);
      if (mFeed != null) {
        mSubscribeButton.setTag("SUBSCRIBED");
      } else {
        // Not stored: fall back to an in-memory cached copy, which is offered for subscription.
        mFeed = FeedMgr.get().getFromCache(mUrl);
        mSubscribeButton.setTag("TO_SUBSCRIBE");
      }

      // Neither source had the feed: show progress and fetch; onAddedToCache or onCacheTaskFailed
      // handles the result.
      if (mFeed == null) {
        Helper.setViewsVisible(mProgressBar);
        FeedMgr.get().fetchRSS(this, mUrl, false);
      }

      if (mFeed != null) {
        updateView();
      }

    } else {
      Helper.setViewsVisible(mProgressBar);
      // Resolves the XML URL asynchronously; onLoaded stores it and calls initFetch again, while
      // onFailed only shows the error.
      new ITunesEntryDetailFetcher(getIntent().getStringExtra(ITUNES_ID), this).fetch();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with onPause, so the cache callbacks are registered only while the activity is
    // resumed.
    FeedMgr.get().registerCacheListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    FeedMgr.get().unregisterCacheListener(this);
  }

  /**
   * On Lollipop and later the button animates out, gets its new label in setupFab, then animates
   * back in; older versions just relabel.
   */
  private void configFab() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mSubscribeButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_out));
      mSubscribeButton.getAnimation().setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          setupFab();
          mSubscribeButton.startAnimation(AnimationUtils.loadAnimation(FeedDetailActivity.this, R.anim.fab_in));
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

    Helper.enableViews(mSubscribeButton);

    // A failed fetch overrides the subscription state, and the tag lets onClick retry.
    if (mFailed) {
      mSubscribeButton.setText("Retry");
      mSubscribeButton.setTag("FETCH_FAILED");
    } else {
      // Needs a non-null tag; initFetch, onAddedToCache and onClick each set one before configFab
      // is reached.
      if (mSubscribeButton.getTag().equals("SUBSCRIBED")) {
        mSubscribeButton.startAnimation(AnimationUtils.loadAnimation(FeedDetailActivity.this,
          R.anim.fab_in));
        mSubscribeButton.setText("Unsubscribe");
        mSubscribeButton.setTag("SUBSCRIBED");
      } else if (mSubscribeButton.getTag().equals("TO_SUBSCRIBE")) {
        mSubscribeButton.setText("Subscribe");
        mSubscribeButton.setTag("TO_SUBSCRIBE");
      }
    }
  }

  protected void updateView() {
    Helper.setViewsVisible(mDetailHolder);
    Helper.setViewsGone(mProgressBar);
    mContent.setVisibility(View.VISIBLE);
    mTitle.setText(mFeed.getName());
    mDescription.setText(mFeed.getDescription());
    mArtist.setText(mFeed.getAuthors());
    // The last update field is filled only when a date is available; otherwise its previous text
    // stays.
    if (mFeed.getLastUpdateDate(this) != null) {
      mLastUpdate.setText(DateFormatter.getSimpleDateTime(DateFormatter.format(this, mFeed.getLastUpdate())));
    }
    mTotalEpisodes.setText(mFeed.getTracksCountString());
    mEpisodesToKeep.setText(String.valueOf(mFeed.getEpisodesToKeep()));
    if (mFeed.getSelectedPlayQueue() != null) {
      mSelectedQueue.setText(mFeed.getSelectedPlayQueue().getTitle());
    } else {
      // A feed with no chosen queue shows "Default".
      mSelectedQueue.setText("Default");
    }

    List<Episode> downloaded = ProviderHelper.getDownloadedEpisodes(this, mFeed.getId());
    // Count followed by total size in parentheses; three downloaded episodes give "3 (" plus the
    // size text and ")".
    String size = downloaded.size() + " (" + FileUtilities.getSpaceOccupied(downloaded) + ")";
    mNoOfDownloads.setText(size);

    mCategory.setText(mFeed.getGenre());
    // Rechecked against the provider by id, so a cached copy that is already stored still shows as
    // subscribed.
    if (ProviderHelper.getFeedFromProvider(this, mFeed.getId()) != null) {
      mSubscribeButton.setTag("SUBSCRIBED");
    }

    configFab();
    Glide.with(this)
      .load(mFeed.getImageURL())
      .error(R.drawable.feed_placeholder)
      .into(mFeedArt);
  }

  private void updateCommentsStatus(boolean status) {
    // Changes only the in-memory feed; nothing is written to the provider.
    mFeed.setCommentsEnabled(status);
  }

  protected void enableNotification(int value) {
    // The flag is written to every episode of the feed and then to the feed row, each with its own
    // ContentValues.
    ContentValues contentValues = new ContentValues();
    contentValues.put("NOTIFICATIONS_ENABLED", value);
    ProviderHelper.updateAllEpisodes(this, mFeed.getId(), contentValues);
    contentValues = new ContentValues();
    contentValues.put("NOTIFICATIONS_ENABLED", value);
    ProviderHelper.updateFeed(this, mFeed.getId(), contentValues);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.subscribe_button:
        // The tag picks the action: unsubscribe, subscribe, or retry the fetch after a failure.
        if (view.getTag().equals("SUBSCRIBED")) {
          if (mFeed != null) {
            // The button flips only when the provider reports success.
            if (ProviderHelper.unSubscribeFeed(this, mFeed.getId())) {
              mSubscribeButton.setTag("TO_SUBSCRIBE");
              configFab();
            }
          }
        } else if (view.getTag().equals("TO_SUBSCRIBE")) {
          if (mFeed != null) {
            // On failure the tag stays TO_SUBSCRIBE, so the user can tap again.
            boolean subscribed = ProviderHelper.subscribeToFeed(this, mFeed, true);
            if (subscribed) {
              mSubscribeButton.setTag("SUBSCRIBED");
              configFab();
            } else {
              Helper.makeShortToast(this, "Failed to Subscribe Podcast, try again please...");
            }
          }
        } else if (view.getTag().equals("FETCH_FAILED")) {
          Helper.setViewsVisible(mProgressBar);
          // Retry reuses mUrl; the result again comes back through the cache listener.
          FeedMgr.get().fetchRSS(this, mUrl, false);
        }
        break;

      case R.id.change_allowed_num_episode:
        if (mFeed != null) {
          showEpisodesStorageDialog(this);
        }
        break;

      case R.id.help_episode_storage:
        showGuide("Episode Storage", "This setting allows you to configure how many downloaded episodes to keep in storage, default value "
          + "is 4 but you can change that too by going to app setting.");
        break;

      case R.id.queue_setting:
        PlayListsActivity.startForQueueSelection(this, REQUEST_QUEUE_SELECTION);
        break;

      case R.id.help_queue:
        showGuide("Multiple Queues", "By default all new downloaded episodes are automatically added to default "
          + "queue but if you want to add them to a custom queue, this settings allows you to configure"
          + " that for each podcast. \nPlease note that 'Add to Play Queue' has to be turned on in app settings"
          + " for this to work properly.");
        break;

      case R.id.updateNow:
        // An update needs a data connection and runs only for a feed stored in the provider.
        if (ConnectionUtils.isDataConnected(this)) {
          if (mFeed != null) {
            Feed feed = ProviderHelper.getFeedFromProvider(this, mFeed.getId());
            if (feed != null) {
              ContentValues values = new ContentValues();
              // NEW_EPISODES is set to -1 before the update manager starts on a one-element list
              // holding this feed.
              values.put("NEW_EPISODES", -1);
              ProviderHelper.updateFeed(this, mFeed.getId(), values);
              List<Feed> feedList = new ArrayList<>();
              feedList.add(mFeed);
              new EpisodeUpdateManager(this, feedList, true).startUpdate();
            }
          }
        } else {
          Helper.makeShortToast(this, "No internet connection, aborting update");
        }
        break;

      default:
        break;
    }
  }

  protected void showGuide(String title, String message) {
    QuestionDialog.newInstance(title, message)
      .setShowNegativeButton(false)
      .setPositiveButtonText("Okay")
      .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
        @Override
        public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {

        }

        @Override
        public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
          dialogFragment.dismiss();
        }
      }).show(getSupportFragmentManager());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_QUEUE_SELECTION && resultCode == RESULT_OK) {
      // Falls back to the current queue id when the result carries none, so a missing extra means
      // no change.
      int selectedQueueId = data.getIntExtra("", mFeed.getSelectedPlayQueueId());
      if (selectedQueueId != mFeed.getSelectedPlayQueueId()) {
        ContentValues values = new ContentValues();
        values.put("SELECTED_QUEUE", selectedQueueId);
        // The in-memory feed and label change only when the provider updated at least one row and
        // the queue exists.
        if (ProviderHelper.updateFeed(FeedDetailActivity.this, mFeed.getId(), values) > 0) {
          PlayQueue playQueue = ProviderHelper.getPlayQueue(selectedQueueId);
          if (playQueue != null) {
            mFeed.setSelectedPlayQueue(playQueue);
            mFeed.setSelectedPlayQueueId(playQueue.getId());
            if (mFeed.getSelectedPlayQueue() != null) {
              mSelectedQueue.setText(mFeed.getSelectedPlayQueue().getTitle());
            } else {
              mSelectedQueue.setText("Default");
            }
          }
        }
      }
    }
  }

  @Override
  public void onAddedToCache(Feed feed) {
    // Cache callbacks can arrive after the activity is destroyed; they are ignored then.
    if (!isDestroyed()) {
      if (feed != null && mUrl != null) {
        boolean same = false;
        if (feed.getUrl().equals(mUrl)) {
          same = true;
        } else if (HttpUtils.convertToHttps(mUrl).equals(feed.getUrl())) {
          same = true;
        }
        if (same) {
          mFailed = false;
          Helper.setViewsGone(mProgressBar);
          // Reloaded from the cache by id. The tag is reset to TO_SUBSCRIBE, and updateView
          // switches it to SUBSCRIBED if the provider already holds this feed.
          mFeed = FeedMgr.get().getFromCache(feed.getId());
          mSubscribeButton.setTag("TO_SUBSCRIBE");
          updateView();
        }
      }
    }
  }

  @Override
  public void onCacheTaskFailed(String url, String error) {
    // Failures for other URLs are ignored; a matching failure shows a toast and closes the screen.
    if (url.equals(mUrl)) {
      mFailed = true;
      Helper.setViewsGone(mProgressBar);
      Helper.makeShortToast(this, "Failed to download detail: " + error);
      finish();
    }
  }

  @Override public void registrationsTaskSuccess() {}

  @Override public void registrationsTaskFailed() {
    // The comment status turns red when the registration check fails.
    mHasComments.setText("Failed to check");
    mHasComments.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark));
  }

  @Override
  public void onLoaded(String xmlUrl) {
    mUrl = xmlUrl;
    // Reruns with the resolved URL, now taking the provider, cache or fetch path.
    initFetch();
  }

  @Override
  public void onFailed(String error) {
    Helper.makeShortToast(this, "Error: " + error);
  }

  public void showEpisodesStorageDialog(Context context) {
    new EpisodesCacheCountDialog()
      .setDismissListener(new NoTitleDialogFragment.DismissListener() {
        @Override
        public void onDialogDismissed() {
          // After the dialog closes, the label shows the app-wide cache count from AppSetting, not
          // a per-feed value.
          mEpisodesToKeep.setText(String.format(getString(R.string.selected_episode_cache_count),
            AppSetting.getEpisodeCacheCount(context)));
        }
      }).show(getSupportFragmentManager());
  }
}
