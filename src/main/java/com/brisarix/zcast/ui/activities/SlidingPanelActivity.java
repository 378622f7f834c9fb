/*
 * Base for screens whose content sits above a sliding-up media player panel. onCreate records the
 * status-bar colours, registers itself as the panel's slide listener and adds the first fragment:
 * at once, or, when the intent asks for an enter animation and a shared-element transition exists
 * on Lollipop and later, only when that transition ends. Once the first fragment's transition
 * completes, the media player fragment is added. As the panel slides, the status bar switches
 * between the primary and secondary colours and the player header is hidden or shown, with
 * mHeaderFaded keeping that state across slides and recreation.
 */
package com.brisarix.zcast.ui.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Transition;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.fragments.MediaPlayerFragment;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public abstract class SlidingPanelActivity extends BaseDualFragmentActivity implements SlidingUpPanelLayout.PanelSlideListener, MediaPlayerFragment.FragmentInteractionListener {

    public static final int BOTTOM_PANEL_HEIGHT = 56;
    /**
     * Bundle key under which mHeaderFaded is saved in onSaveInstanceState and read back in
     * onPostCreate.
     */
    protected static final String KEY_HEADER_FADED = "KEY_PANEL_STATE";
    protected static final String KEY_HAS_ANIMATION = "KEY_HAS_ANIMATION";
    private static final String TAG = SlidingPanelActivity.class.getSimpleName();

    protected SlidingUpPanelLayout mSlidingUpLayout;
    protected MediaPlayerFragment mMediaPlayerFragment;
    /**
     * True while the player header is hidden because the panel is open; onPanelSlide checks it so
     * the header is toggled once per crossing, not on every slide event.
     */
    protected boolean mHeaderFaded = false;

    /**
     * Status-bar colour used while the panel is pulled up; taken from ColorCache in onCreate and
     * replaceable through setSecondaryStatusColor.
     */
    private int mSecondaryStatusColor;

    /**
     * Status-bar colour used while the panel is down; it is also handed to the media player
     * fragment when that fragment is created.
     */
    private int mPrimaryStatusColor;

    @Override
    protected int getLayoutResId() {
        return R.layout.sliding_up_viewpager_activity;
    }

    @Override
    protected Fragment createFragmentTwo() {
        // Keeps the fragment so colour updates, back presses and slides can reach it; until this
        // runs the field is null, which the null checks elsewhere allow for.
        mMediaPlayerFragment = MediaPlayerFragment.newInstance(mPrimaryStatusColor);
        return mMediaPlayerFragment;
    }

    @Override
    protected Fragment createFragmentOne() {
        return null;
    }

    /**
     * Both loaders return false; this class adds the fragments itself, the first from onCreate and
     * the second from onFirstFragmentTransitionComplete.
     */
    @Override
    protected boolean shouldLoadFirstFragment() {
        return false;
    }

    @Override
    protected boolean shouldLoadSecondFragment() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the colour is already set if createFragmentTwo runs during
        // the base onCreate.
        mPrimaryStatusColor = ColorCache.getStatusBarColor();
        super.onCreate(savedInstanceState);
        mSecondaryStatusColor = ColorCache.getMainBackgroundColor();
        mSlidingUpLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingUpLayout.addPanelSlideListener(this);
        // When true and a shared-element enter transition exists, the first fragment is added only
        // when that transition ends; every other path adds it at once.
        final boolean hasEnterAnimation = getIntent().getBooleanExtra(SlidingPanelActivity.KEY_HAS_ANIMATION, false);
        if (hasEnterAnimation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Transition sharedElementEnterTransition = getWindow().getSharedElementEnterTransition();
                if (sharedElementEnterTransition != null) {
                    Logger.d(TAG, "sharedElementEnterTransition != null");
                    sharedElementEnterTransition.addListener(new Transition.TransitionListener() {
                        @Override
                        public void onTransitionStart(Transition transition) {
                            SlidingPanelActivity.this.onTransitionStarted(transition);
                        }

                        @Override
                        public void onTransitionEnd(Transition transition) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Detaches the listener so a later run of the same transition does
                                // not add the fragment a second time.
                                sharedElementEnterTransition.removeListener(this);
                            }
                            // The transition can end after the activity has been destroyed; the
                            // fragment is then not added.
                            if (!isDestroyed()) {
                                addFirstFragment();
                            }
                        }

                        @Override
                        public void onTransitionCancel(Transition transition) {

                        }

                        @Override
                        public void onTransitionPause(Transition transition) {

                        }

                        @Override
                        public void onTransitionResume(Transition transition) {

                        }
                    });
                } else {
                    // Without a shared-element enter transition there is nothing to wait for.
                    addFirstFragment();
                }
            } else {
                addFirstFragment();
            }
        } else {
            Logger.d(TAG, "No enter animation.");
            addFirstFragment();
        }
    }

    @Override
    protected void onFirstFragmentTransitionComplete() {
        super.onFirstFragmentTransitionComplete();
        // Second step of the load chain: the media player fragment is added only after the first
        // fragment's transition has completed.
        addSecondFragment();
    }

    protected void onTransitionStarted(Transition transition) {

    }

    public SlidingUpPanelLayout getSlidingUpLayout() {
        return mSlidingUpLayout;
    }

    public void setBottomPanelHeight(final int height) {
        mSlidingUpLayout.setPanelHeight(height);
    }

    @Override
    protected void onColorPaletteGenerated(int color) {
        super.onColorPaletteGenerated(color);
        // A palette that arrives before the media player fragment exists is not passed on from
        // here.
        if (mMediaPlayerFragment != null) {
            mMediaPlayerFragment.updateContentColor(color);
        }
    }

    public void setAntiDragView(final View view) {
        if (mSlidingUpLayout != null) {
            mSlidingUpLayout.setAntiDragView(view);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the header was hidden before recreation, hide it again so it matches the expanded
            // panel.
            if (savedInstanceState.getBoolean(KEY_HEADER_FADED)) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.playerHeader);
                if (layout != null) {
                    // Hides the header directly, without the displayContent and
                    // onHidingMainContent calls that onPanelSlide makes when it hides the header.
                    layout.setVisibility(View.GONE);
                    mHeaderFaded = true;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HEADER_FADED, mHeaderFaded);
    }

    @Override
    public void onDragViewClicked() {
        displayPanel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // Home closes this activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in order: first by the player fragment closing an open sub-panel
        // (closeSubPanel returning true ends it here), then by collapsing an expanded panel, and
        // only after that by the default back handling.
        if (mMediaPlayerFragment == null || !mMediaPlayerFragment.closeSubPanel()) {
            if (mSlidingUpLayout != null &&
                    mSlidingUpLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void displayPanel() {
        mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void hidePanel() {
        mSlidingUpLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (mMediaPlayerFragment != null) {
            // The two thresholds leave a gap: an offset between 0.05 and 0.06, for example 0.055,
            // changes nothing, so an offset hovering near one boundary does not flip colours and
            // header back and forth. From 0.06 up the panel counts as open.
            if (slideOffset >= 0.06F) {
                setInvertedStatusBar(ColorUtils.isLightColor(mSecondaryStatusColor));
                setStatusBarColor(mSecondaryStatusColor);
                if (!mHeaderFaded) {
                    LinearLayout header = ((LinearLayout) findViewById(R.id.playerHeader));
                    if (header != null) {
                        // The flag is set even when the header was already gone, so this branch
                        // runs at most once until the panel drops back to 0.05 or below.
                        mHeaderFaded = true;
                        if (header.getVisibility() == View.VISIBLE) {
                            header.setVisibility(View.GONE);
                            mMediaPlayerFragment.displayContent();
                            onHidingMainContent();
                        }
                    }
                }
            } else if (slideOffset <= 0.05F) {
                // At 0.05 and below the panel counts as closed: the primary colour returns and the
                // header is shown again if the open branch had hidden it.
                setInvertedStatusBar(ColorUtils.isLightColor(mPrimaryStatusColor));
                setStatusBarColor(mPrimaryStatusColor);
                if (mHeaderFaded) {
                    LinearLayout header = ((LinearLayout) findViewById(R.id.playerHeader));
                    if (header != null) {
                        mHeaderFaded = false;
                        if (header.getVisibility() == View.GONE) {
                            header.setVisibility(View.VISIBLE);
                            onShowingMainContent();
                        }
                    }
                }
            }
        }
    }

    protected void onHidingMainContent() {

    }

    protected void onShowingMainContent() {

    }

    @Override
    public void onPlayQueueButtonClicked() {

    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

    }

    public void setSecondaryStatusColor(int secondaryStatusColor) {
        mSecondaryStatusColor = secondaryStatusColor;
        // The new colour is applied now only when the panel is fully expanded; otherwise it takes
        // effect at the next slide event at 0.06 or above.
        if (mSlidingUpLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            setInvertedStatusBar(ColorUtils.isLightColor(mSecondaryStatusColor));
            setStatusBarColor(mSecondaryStatusColor);
        }
    }
}
