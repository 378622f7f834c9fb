/*
 * Shows one feed's episode list under a square header of the feed art, with a popup menu for
 * marking the feed as favorite. The feed id comes from the "feedID" intent extra. initUI reads it
 * to load the Feed for the header, and createFragmentOne reads it to build the list fragment. The
 * enter transition is postponed in onCreate and resumed only after the header has been sized, so
 * the shared-element animation targets the header's final bounds. Episode taps from the list
 * arrive through onItemClicked as ready-made Intents. They are launched with a scene transition
 * when the platform and the tapped view allow it.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.fragments.EpisodeListFragment;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;
import com.brisarix.zcast.ui.view.custom.CustomTypefaceSpan;
import com.brisarix.zcast.ui.view.custom.FontCache;

public class EpisodeListActivity extends SlidingPanelActivity implements View.OnClickListener, RecyclerClickListener {

  /**
   * Loaded from the provider in initUI; the header layout listener and the popup menu both read
   * it.
   */
  private Feed mFeed;

  private ImageView        mHeaderImage;
  private EpisodeListFragment mEpisodeListFragment;
  /**
   * Cached favorite feed for the popup; null means it is queried again on the next menu open.
   */
  private Feed             mFavFeed;

  @Override
  protected int getLayoutResId() {
    return R.layout.episode_list_activity_new;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Held until the header layout listener calls supportStartPostponedEnterTransition, so the
    // transition does not run before the header gets its final height.
    supportPostponeEnterTransition();
  }

  @Override
  protected void initUI() {
    super.initUI();
    mHeaderImage = (ImageView) findViewById(R.id.feedDetailArt);
    mHeaderImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed first because the requestLayout below causes another layout pass, which would
        // otherwise run this again.
        mHeaderImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // Makes the header square by copying the measured width into the height.
        mHeaderImage.getLayoutParams().height = mHeaderImage.getWidth();
        mHeaderImage.requestLayout();
        supportStartPostponedEnterTransition();
        // This runs on a layout pass after initUI returns, so mFeed has already been assigned by
        // the provider lookup further down.
        Glide.with(EpisodeListActivity.this)
          .load(mFeed.getImageURL())
          .asBitmap()
          .error(R.drawable.feed_placeholder)
          .into(mHeaderImage);
      }
    });

    mFeed = ProviderHelper.getFeedFromProvider(this, getIntent().getStringExtra("feedID"));

    TextView channelName = (TextView) findViewById(R.id.channel_name);
    TextView authorName = (TextView) findViewById(R.id.author_name);
    channelName.setText(mFeed.getName());
    authorName.setText(mFeed.getAuthors());

    findViewById(R.id.overflow_button).setOnClickListener(this);
  }

  @Override
  protected void onTransitionStarted(Transition transition) {
    super.onTransitionStarted(transition);
  }

  @Override
  protected Fragment createFragmentOne() {
    String feedId = getIntent().getStringExtra("feedID");
    // Without the extra no fragment is built, and the field's current value is returned, which is
    // null on a first call.
    if (feedId != null) {
      mEpisodeListFragment = EpisodeListFragment.newInstance(feedId);
    }
    return mEpisodeListFragment;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.overflow_button:
        openMenu(v);
        break;

      default:
        break;
    }
  }

  /**
   * Builds a fresh popup on each open: styles every item and submenu item with the app font, shows
   * only one of mark/remove favorite, and routes other selections to the list fragment.
   */
  private void openMenu(View view) {

    // Queried lazily and kept until a favorite change clears it.
    if (mFavFeed == null) {
      mFavFeed = ProviderHelper.getFavoriteFeedFromProvider(this);
    }

    PopupMenu popup = new PopupMenu(this, view);
    popup.getMenuInflater().inflate(R.menu.episode_list_menu, popup.getMenu());

    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      applyFontToMenuItem(item);
      if (item.hasSubMenu()) {
        for (int j = 0; j < item.getSubMenu().size(); j++) {
          MenuItem subItem = item.getSubMenu().getItem(j);
          applyFontToMenuItem(subItem);
        }
      }
    }

    Menu menu = popup.getMenu();

    // The current feed counts as favorite only when the ids match; with no favorite stored, remove
    // is hidden and mark is shown.
    if (mFavFeed != null && mFavFeed.getId().equals(mFeed.getId())) {
      menu.findItem(R.id.mark_favorite).setVisible(false);
    } else {
      menu.findItem(R.id.remove_favorite).setVisible(false);
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.mark_favorite) {
          ProviderHelper.setFavoriteFeed(EpisodeListActivity.this, mFeed.getId());
          // Cleared so the next open re-reads the favorite and swaps which item is visible.
          mFavFeed = null;
        } else if (item.getItemId() == R.id.remove_favorite) {
          ProviderHelper.resetFavorite(EpisodeListActivity.this);
          mFavFeed = null;
        } else {
          // Any other item is forwarded to the fragment; with no fragment the click is reported as
          // unhandled by returning false.
          if (mEpisodeListFragment != null) {
            mEpisodeListFragment.onOptionsItemSelected(item);
            return true;
          }
          return false;
        }
        return true;
      }
    });

    popup.show();
  }

  private void applyFontToMenuItem(MenuItem mi) {
    // Skipped when no typeface is cached, leaving the default title.
    if (FontCache.getTypeface() != null) {
      SpannableString newTitle = new SpannableString(mi.getTitle());
      // The span covers the whole title, from 0 to its length.
      newTitle.setSpan(new CustomTypefaceSpan("", FontCache.getTypeface()),
        0,
        newTitle.length(),
        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      mi.setTitle(newTitle);
    }
  }

  @Override
  public void onItemClicked(int position, View view, Object item) {
    // Only Intent payloads start a detail screen; other item types are ignored.
    if (item instanceof Intent) {
      startEpisodeDetailActivity((Intent) item, view);
    }
  }

  @Override
  public void onItemLongClicked(int position, Object item) {

  }

  private void startEpisodeDetailActivity(Intent intent, View view) {
    // Scene transitions need API 21 and a shared-element name on the tapped view; otherwise the
    // activity starts without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getTransitionName() != null) {
      startWithTransition(view, intent);
    } else {
      startActivity(intent);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void startWithTransition(View view, Intent intent) {
    Bundle options = ActivityOptions.makeSceneTransitionAnimation(this,
      view,
      view.getTransitionName()).toBundle();
    // Flag lets the started screen know it was launched with an animation.
    intent.putExtra("KEY_HAS_ANIMATION", true);
    startActivity(intent, options);
  }
}
