/*
 * Shows one episode's detail page: a square header artwork, the episode title, and a detail
 * fragment built from the episode id. Callers build the start intent with getStartingIntent, and
 * createFragmentOne and initUI read its three extras back. The enter transition is postponed in
 * onCreate and resumes only once the header has been sized after its first layout.
 */
package com.brisarix.zcast.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.fragments.EpisodeDetailFragment;

public class EpisodeDetailActivity extends SlidingPanelActivity
        implements RequestListener<String, Bitmap> {

    public static final String KEY_EPISODE_ID = "KEY_EPISODE_ID";
    public static final String KEY_EPISODE_TITLE = "KEY_EPISODE_TITLE";
    public static final String KEY_EPISODE_IMAGE = "KEY_EPISODE_IMAGE";

    private ImageView mHeaderImage;

    /**
     * Any of the three values may be null: a missing id yields no fragment, a missing artwork URL
     * skips the image load, and a missing title leaves the name view unchanged.
     */
    public static Intent getStartingIntent(Context context, String episodeId, String episodeTitle, String artworkUrl) {
        Intent episodeDetail = new Intent(context, EpisodeDetailActivity.class);
        episodeDetail.putExtra(KEY_EPISODE_ID, episodeId);
        episodeDetail.putExtra(KEY_EPISODE_TITLE, episodeTitle);
        episodeDetail.putExtra(KEY_EPISODE_IMAGE, artworkUrl);
        return episodeDetail;
    }

    @Override
    protected Fragment createFragmentOne() {
        String episodeId = getIntent().getStringExtra(KEY_EPISODE_ID);
        return episodeId != null ? EpisodeDetailFragment.newInstance(episodeId) : null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_episode_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportPostponeEnterTransition();
    }

    @Override
    protected void initUI() {
        super.initUI();

        mHeaderImage = (ImageView) findViewById(R.id.feedDetailArt);
        // The width is known only after layout, so the header is made square in a one-shot global
        // layout callback; for example, a width of 1080 px sets the height to 1080 px.
        mHeaderImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the callback runs once, since the requestLayout below
                        // would otherwise trigger it again.
                        mHeaderImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mHeaderImage.getLayoutParams().height = mHeaderImage.getWidth();

                        mHeaderImage.requestLayout();
                        // The transition resumes once the header has its final size, so the shared
                        // element animates to the square header. The artwork loads afterwards,
                        // with feed_placeholder shown if loading fails.
                        supportStartPostponedEnterTransition();

                        String imageUrl = getIntent().getStringExtra(KEY_EPISODE_IMAGE);
                        if (imageUrl != null) {
                            Glide.with(EpisodeDetailActivity.this).load(imageUrl).asBitmap()
                                    .error(R.drawable.feed_placeholder).into(mHeaderImage);
                        }
                    }
                }
        );

        String title = getIntent().getStringExtra(KEY_EPISODE_TITLE);
        if (title != null) {
            TextView channelName = (TextView) findViewById(R.id.channel_name);
            channelName.setText(title);
        }
    }

    /**
     * Returning false from both callbacks leaves Glide's default handling in place.
     */
    @Override
    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
        return false;
    }
}
