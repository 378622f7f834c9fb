/*
 * Feeds a two-page ViewPager for the episode currently in the play queue: page 0 shows its artwork
 * loaded by Glide, and page 1 shows its show notes rendered from HTML. The adapter registers
 * itself as the Glide listener. When a bitmap arrives and still belongs to the current queue
 * episode, the AlbumArtLoadListener receives it.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.utilities.Logger;

public class ArtworkPagerAdapter extends PagerAdapter
    implements RequestListener<String, Bitmap> {

  private static final String TAG = ArtworkPagerAdapter.class.getSimpleName();
  private AlbumArtLoadListener mAlbumArtLoadListener;
  /**
   * Refreshed from the play queue on every instantiateItem, and compared with the current episode
   * when a bitmap finishes loading.
   */
  private Episode mEpisode;
  private Context mContext;

  public ArtworkPagerAdapter(Context context) {
    mContext = context;
  }

  public Object instantiateItem(ViewGroup collection, int position) {
    LayoutInflater inflater = LayoutInflater.from(mContext);
    // Position 0 gets the artwork layout; any other position gets the show notes layout.
    View layout = inflater.inflate(position == 0 ? R.layout.artwork : R.layout.show_notes, collection, false);
    mEpisode = PlayQueueManager.getInstance().getCurrent();
    if (mEpisode != null) {
      // The branch follows the inflated root's type: an ImageView root gets the image load and a
      // ScrollView root gets the notes text.
      if (layout instanceof ImageView) {
        ImageView albumArt = (ImageView) layout;
        Glide.with(mContext)
            .load(mEpisode.getImage())
            .asBitmap()
            .placeholder(R.drawable.feed_placeholder)
            .listener(this)
            .into(albumArt);
      } else if (layout instanceof ScrollView) {
        TextView textView = (TextView) layout.findViewById(R.id.show_notes_label);
        // Show notes are preferred, and the description is used when they are null.
        if (mEpisode.getShowNotes() != null) {
          textView.setText(Html.fromHtml(mEpisode.getShowNotes()));
        } else {
          textView.setText(Html.fromHtml(mEpisode.getDescription()));
        }
      }
    }
    Logger.d(TAG, "Added view: " + layout.getClass().getSimpleName());
    collection.addView(layout);
    return layout;
  }

  public void destroyItem(ViewGroup collection, int position, Object view) {
    // The page object is the view itself, so it can be removed directly.
    collection.removeView((View) view);
  }

  public int getCount() {
    // Fixed at two pages, artwork and show notes.
    return 2;
  }

  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view as its key, so an identity comparison matches them.
    return view == object;
  }

  @Override
  public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
    // Returning false lets Glide handle the failure in its usual way.
    return false;
  }

  @Override
  public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                 boolean isFromMemoryCache, boolean isFirstResource) {
    Episode currentEpisode = PlayQueueManager.getInstance().getCurrent();
    //This may not the episode that is currently playing, or it may not be associated with a view
    //just notify listener if this is the correct request
    if (currentEpisode != null
        && currentEpisode.getId().equals(mEpisode.getId())
        && mAlbumArtLoadListener != null) {
      mAlbumArtLoadListener.onAlbumArtLoaded(resource);
    }
    // Returning false lets Glide still set the bitmap into the ImageView; the listener is only
    // told about it as well.
    return false;
  }

  public void setAlbumArtLoadListener(AlbumArtLoadListener albumArtLoadListener) {
    this.mAlbumArtLoadListener = albumArtLoadListener;
  }

  public interface AlbumArtLoadListener {
    void onAlbumArtLoaded(Bitmap resource);
  }
}
