/*
 * Drives the player panel: it mirrors the state of the current AudioPlayer from PlayQueueManager
 * into labels, a seek bar, a header progress bar and two play/pause drawables, and sends the
 * user's actions back as intents to AudioPlayerService. State enters through updateUI, which runs
 * on resume and whenever MediaStateReceiver gets a local broadcast, and which picks a playing,
 * paused, buffering, ready or reset handler. While playing, a single-thread scheduled executor
 * ticks once a second and posts progressUpdateRunnable to the main-thread Handler. That runnable
 * moves the bars until it sees the player stopped or the user starts dragging. Colors come from
 * the fragment arguments, the theme callbacks and an adaptive color computed from the loaded album
 * art.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.activities.SlidingPanelActivity;
import com.brisarix.zcast.ui.adapters.ArtworkPagerAdapter;
import com.brisarix.zcast.ui.adaptive.AdaptiveBackgroundTask;
import com.brisarix.zcast.ui.dialogs.PlaybackSpeedDialog;
import com.brisarix.zcast.ui.view.custom.AutoColorProgressBar;
import com.brisarix.zcast.ui.view.custom.AutoColorSeekBar;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.CustomFontTextView;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.IntentUtils;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.TimeConverter;
import com.brisarix.zcast.view.PlayPauseDrawable;
import com.brisarix.zcast.view.ViewUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Player UI fragment that also listens to seek bar drags, inner panel slides and artwork loads
 * from the pager adapter. Every view field is filled in initUI, so the state handlers below assume
 * the view already exists.
 */
public class MediaPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        SlidingUpPanelLayout.PanelSlideListener, ArtworkPagerAdapter.AlbumArtLoadListener {

    public static final String TAG = MediaPlayerFragment.class.getSimpleName();
    private static final String KEY_COLOR_ACCENT = "KEY_COLOR_ACCENT";
    /**
     * Tick period in milliseconds; the first tick comes after PROGRESS_UPDATE_INITIAL_INTERVAL,
     * 100 ms after scheduling.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    /**
     * Runs on the main thread because the executor only posts it to mHandler. It does nothing
     * while the user drags, so the thumb is not pulled back under the finger. Positions are
     * divided by 1000 because both bars count seconds (see setSeekTotalDuration): 125400 ms gives
     * progress 125. When the player is no longer playing, the runnable cancels its own schedule.
     */
    private final Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mSeekBarIsDragging) {
                if (mCurrentAudioPlayer != null)
                    if (mCurrentAudioPlayer.isPlaying()) {
                        int currentDuration = mCurrentAudioPlayer.getTrackCurrentTime();
                        mCurrentDurationLabel.setText(TimeConverter.milliSecondsToTimer(currentDuration));
                        mMediaSeekBar.setProgress(currentDuration / 1000);
                        mHeaderProgressBar.setProgress(currentDuration / 1000);
                    } else {
                        stopSeekbarUpdate();
                    }
            }
        }
    };
    /**
     * Feed of the episode on screen; updateNowPlayingInformation queries the provider again only
     * when the episode's feed ID differs from this one.
     */
    private Feed mCurrentChannel;
    private Handler mHandler;
    private RelativeLayout mArtworkContainer;
    private CardView mArtWorkCard;
    private AutoColorProgressBar mHeaderProgressBar;
    private ImageView mHeaderPlayPause;
    private PlayPauseDrawable mHeaderPlayPauseDrawable;
    private TextView mPlayQueueLabel;

    /**
     * The accent color travels in the arguments so it survives recreation; initUI reads it back
     * with getArguments(), so create the fragment through this method.
     */
    public static MediaPlayerFragment newInstance(int colorAccent) {
        Bundle args = new Bundle();
        args.putInt(KEY_COLOR_ACCENT, colorAccent);
        MediaPlayerFragment playerFragment = new MediaPlayerFragment();
        playerFragment.setArguments(args);
        return playerFragment;
    }

    /**
     * Selector, callback and router are built in initCast; the router stays null if that setup
     * throws, and onResume and onPause check for that.
     */
    private MediaRouteSelector mMediaRouteSelector;
    protected MediaRouter.Callback mMediaRouterCallback;
    private MediaRouter mMediaRouter;
    private boolean mAdaptiveBGColor;
    /**
     * Last episode whose labels were written; updateNowPlayingInformation compares against it to
     * skip relabeling and artwork reloads. resetUI nulls it, which forces a full refresh next
     * time.
     */
    private Episode mNowPlaying;
    private AudioPlayer mCurrentAudioPlayer;
    private CustomFontTextView mHeaderTitleLabel;
    private CustomFontTextView mHeaderSubTitleLabel;
    private TextView mSongTitleLabel;
    private TextView mSongArtistLabel;
    private TextView mCurrentDurationLabel;
    private TextView mTotalDurationLabel;
    private AutoColorSeekBar mMediaSeekBar;
    private MediaRouteButton mMediaRouteButton;
    private FloatingActionButton mPlayPauseButton;
    private PlayPauseDrawable mPlayPauseButtonDrawable;
    private ImageView mHeaderArtImage;
    private ViewPagerIndicator mPagerIndicator;
    private ViewPager mArtworkPager;
    private ArtworkPagerAdapter mArtworkPagerAdapter;
    private TextView mDurationCenterLabel;
    private LinearLayout mDurationCenterLabelContainer;
    private ImageView mUpArrow;
    protected ImageView mMoreOptionsButton;
    private FragmentInteractionListener mFragmentInteractionListener;
    private AdaptiveBackgroundTask mAdaptiveBackgroundTask;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * -1 means no color is set, and displayContent then leaves the status bar alone.
     */
    private int mMutedColor;
    private ScheduledExecutorService mExecutorService;
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * Set true in onStartTrackingTouch and cleared in stopSeekbarUpdate (or when a tick fails), so
     * while true the periodic tick leaves the bars untouched.
     */
    private boolean mSeekBarIsDragging;
    private View mPlayPauseContainer;
    private View mQueueContainer;
    /**
     * One shared instance so the UI_UPDATE case can remove a pending copy before posting,
     * collapsing a burst of broadcasts into a single updateUI.
     */
    private Runnable mUpdateUI = new Runnable() {
        @Override
        public void run() {
            updateUI();
        }
    };
    private MediaStateReceiver mMediaStateReceiver;

    @Override
    public int getFragmentLayout() {
        return R.layout.media_player_fragment_new_rev_3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaStateReceiver = new MediaStateReceiver();
        // Created in onCreate on the main thread, so it binds to the main Looper and everything
        // posted to it may touch views.
        mHandler = new Handler();
        mMutedColor = -1;
        // Read once per fragment instance; later calls to updateContentColor and
        // requestAdaptiveBGColor use this cached value.
        mAdaptiveBGColor = AppSetting.adaptiveAccentColor(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume; if the host does not implement the interface, the field keeps
        // its previous value, or stays null, and header taps do nothing.
        if (getActivity() instanceof FragmentInteractionListener) {
            mFragmentInteractionListener = (FragmentInteractionListener) getActivity();
        }
        // The receiver is live only between onResume and onPause, so broadcasts sent while paused
        // are lost; the updateUI call at the end of this method catches up on them.
        IntentFilter intentFilter = new IntentFilter("RESET_UI");
        intentFilter.addAction("UI_UPDATE");
        intentFilter.addAction("PLAYER_READY");
        intentFilter.addAction("PLAYER_STOPPED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMediaStateReceiver, intentFilter);
        PlayQueueManager.getInstance().initServiceConnection(getActivity());
        // Route discovery is requested only while resumed and is removed again in onPause.
        if (mMediaRouter != null)
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        updateUI();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stopping the tick here keeps it from posting to views that are not shown; onResume
        // restarts it through updateUI if the player is still playing.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMediaStateReceiver);
        stopSeekbarUpdate();
        if (mMediaRouter != null) mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tick thread ends with the fragment.
        if (mExecutorService != null) mExecutorService.shutdownNow();
    }

    @Override
    protected void initUI(View rootView) {
        // Looks up and wires every view. Order matters: the drawables must be set before
        // updateContentColor recolors them, and setUpListeners needs the button and the seek bar
        // already found.
        mHeaderPlayPause = (ImageView) rootView.findViewById(R.id.header_play_button);
        mHeaderTitleLabel = (CustomFontTextView) rootView.findViewById(R.id.header_title);
        mHeaderSubTitleLabel = (CustomFontTextView) rootView.findViewById(R.id.header_sub_title);
        mSongTitleLabel = (TextView) rootView.findViewById(R.id.songTitleLabel);
        mSongArtistLabel = (TextView) rootView.findViewById(R.id.albumDetail);
        mCurrentDurationLabel = (TextView) rootView.findViewById(R.id.currentDurationLabel);
        mTotalDurationLabel = (TextView) rootView.findViewById(R.id.totalDurationLabel);
        mMediaSeekBar = (AutoColorSeekBar) rootView.findViewById(R.id.mediaSeekbar);
        mHeaderArtImage = (ImageView) rootView.findViewById(R.id.header_art_view);
        mUpArrow = (ImageView) rootView.findViewById(R.id.up_arrow);
        mPlayQueueLabel = (TextView) rootView.findViewById(R.id.play_queue_label);
        mHeaderProgressBar = (AutoColorProgressBar) rootView.findViewById(R.id.header_progress);
        mPlayPauseContainer = rootView.findViewById(R.id.play_pause_container);
        mArtworkContainer = (RelativeLayout) rootView.findViewById(R.id.artworkContainer);
        mArtWorkCard = (CardView) rootView.findViewById(R.id.artwork_card);
        mPlayPauseButton = (FloatingActionButton) rootView.findViewById(R.id.playPauseButton);
        // onClick chooses between play and pause by this tag alone, so the state handlers swap it
        // together with the drawable; it starts as PLAY so that a tap before any state is known
        // starts playback.
        mPlayPauseButton.setTag("com.brisarix.zcast.PLAY");
        mQueueContainer = rootView.findViewById(R.id.queue_content);
        mPlayPauseButtonDrawable = new PlayPauseDrawable(getActivity());
        mPlayPauseButton.setImageDrawable(mPlayPauseButtonDrawable);
        mHeaderPlayPauseDrawable = new PlayPauseDrawable(getActivity());
        mHeaderPlayPause.setImageDrawable(mHeaderPlayPauseDrawable);
        rootView.findViewById(R.id.down_button).setOnClickListener(this);
        rootView.findViewById(R.id.media_forward_button).setOnClickListener(this);
        rootView.findViewById(R.id.media_rewind_button).setOnClickListener(this);
        rootView.findViewById(R.id.speed_control_button).setOnClickListener(this);
        rootView.findViewById(R.id.add_comment_button).setOnClickListener(this);
        rootView.findViewById(R.id.extra_options_button).setOnClickListener(this);
        rootView.findViewById(R.id.share_button).setOnClickListener(this);
        rootView.findViewById(R.id.info_button).setOnClickListener(this);
        mHeaderPlayPause.setOnClickListener(this);
        // A selected TextView is what lets a marquee-ellipsized label keep scrolling, so long
        // titles and feed names stay readable.
        mSongTitleLabel.setSelected(true);
        mSongArtistLabel.setSelected(true);
        mDurationCenterLabelContainer = (LinearLayout) rootView.findViewById(R.id.center_label_container);
        mDurationCenterLabel = (TextView) rootView.findViewById(R.id.center_label);
        rootView.findViewById(R.id.playerHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragmentInteractionListener != null) {
                    mFragmentInteractionListener.onDragViewClicked();
                }
            }
        });
        mHeaderPlayPause.setTag("com.brisarix.zcast.PLAY");
        mMoreOptionsButton = (ImageView) rootView.findViewById(R.id.extra_options_button);
        mMoreOptionsButton.setOnClickListener(this);
        View subDragView = rootView.findViewById(R.id.sub_drag_view);
        // The sub drag view is handed to the hosting SlidingPanelActivity as its anti-drag view;
        // this is skipped when the layout lacks it or the host is another activity.
        if (subDragView != null) {
            if (getActivity() instanceof SlidingPanelActivity) {
                SlidingPanelActivity slidingPanelActivity = (SlidingPanelActivity) getActivity();
                slidingPanelActivity.setAntiDragView(subDragView);
            }
        }
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        // The inner sliding layout gets its own anti-drag area and reports slides to onPanelSlide,
        // which turns the arrow.
        mSlidingUpPanelLayout.setAntiDragView(rootView.findViewById(R.id.draggable_area));
        mSlidingUpPanelLayout.addPanelSlideListener(this);
        mArtworkPager = (ViewPager) rootView.findViewById(R.id.artworkPager);
        mPagerIndicator = (ViewPagerIndicator) rootView.findViewById(R.id.view_pager_indicator);
        setUpListeners();
        // getInt returns 0 when the key is absent.
        int colorAccent = getArguments().getInt(KEY_COLOR_ACCENT);
        updateContentColor(colorAccent);
        initCast(rootView);
        // Make the artwork card square once its height is known.
        mArtWorkCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs once; the requestLayout below starts another
                // layout pass that would otherwise call it again.
                mArtWorkCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Width is set to the measured height, so a card 320 px tall becomes 320 px wide.
                mArtWorkCard.getLayoutParams().width = (mArtWorkCard.getHeight());
                mArtWorkCard.requestLayout();
            }
        });
    }

    private void initCast(View rootView) {
        // Any exception during Cast setup is caught and printed, which can leave mMediaRouter
        // null; the lifecycle methods check for that. categoryForCast builds the control category
        // from a Cast receiver application ID, so only routes for that receiver match the
        // selector.
        try {
            mMediaRouteButton = (MediaRouteButton) rootView.findViewById(R.id.cast_button);
            CastButtonFactory.setUpMediaRouteButton(CastBack.getInstance(), mMediaRouteButton);
            mMediaRouter = MediaRouter.getInstance(getActivity());
            mMediaRouterCallback = new MediaRouterCallback();
            mMediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(
                            CastMediaControlIntent.categoryForCast("CC1AD845"))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAlbumArtLoaded(Bitmap bitmap) {
        // Each album art load from the pager adapter feeds straight into a new adaptive color
        // request.
        Logger.d(TAG, "onAlbumArtLoaded");
        requestAdaptiveBGColor(bitmap);
    }

    /**
     * Runs only while attached and only if the adaptive setting was on at creation. A running task
     * is cancelled before the new one starts, so only the latest bitmap's task stays live; the
     * task is given this fragment.
     */
    private void requestAdaptiveBGColor(Bitmap bitmap) {
        if (isAdded() && mAdaptiveBGColor) {
            if (mAdaptiveBackgroundTask != null) mAdaptiveBackgroundTask.cancel(true);
            mAdaptiveBackgroundTask = new AdaptiveBackgroundTask(MediaPlayerFragment.this);
            mAdaptiveBackgroundTask.execute(bitmap);
            Logger.d(TAG, "Adaptive color request sent.");
        } else {
            Logger.d(TAG, "mAdaptiveBGColor="
                    + mAdaptiveBGColor + " isAdded=" + isAdded());
        }
    }

    /**
     * Picks the play/pause background. It uses the accent, unless the accent and the secondary
     * background are both dark or both light; then it uses getTextColorForBackground(accent) so
     * the button still stands out. A dark accent on a dark background, for example, switches to
     * that text color. In adaptive mode the button is white with a dark gray icon instead. The
     * seek bar always takes the plain accent.
     */
    public void updateContentColor(int colorAccent) {
        if (isAdded()) {
            int playPauseBG = colorAccent;
            int bgColor = ColorCache.getSecondaryBackgroundColor();
            if (ColorUtils.isDarkColor(bgColor) && ColorUtils.isDarkColor(playPauseBG)) {
                playPauseBG = ColorUtils.getTextColorForBackground(colorAccent);
            } else if (ColorUtils.isLightColor(bgColor) && ColorUtils.isLightColor(playPauseBG)) {
                playPauseBG = ColorUtils.getTextColorForBackground(colorAccent);
            }
            if (mPlayPauseContainer != null) {
                // getCurrent resolves a state-list background to the drawable currently shown, and
                // only that drawable is recolored.
                GradientDrawable playBg = (GradientDrawable)
                        mPlayPauseContainer.getBackground().getCurrent();
                playBg.setColor(playPauseBG);
            }
            if (mAdaptiveBGColor) {
                mPlayPauseButton.setColorFilter(Color.WHITE);
                mPlayPauseButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                mPlayPauseButtonDrawable.setColorFilter(Color.DKGRAY,
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                mPlayPauseButton.setColorFilter(playPauseBG);
                mPlayPauseButton.setBackgroundTintList(ColorStateList.valueOf(playPauseBG));
                mPlayPauseButtonDrawable.setColorFilter(ColorUtils.
                        getTextColorForBackground(playPauseBG), PorterDuff.Mode.SRC_ATOP);
            }
            if (mMediaSeekBar != null) {
                mMediaSeekBar.updateColor(colorAccent);
            }
        }
    }

    @Override
    protected void applyColorAccent(View root, int colorAccent) {
        // Runs the base coloring first, then recolors the controls this class owns.
        super.applyColorAccent(root, colorAccent);
        updateContentColor(colorAccent);
    }

    @Override
    protected void applyBackground(View root, int backgroundColor) {
        super.applyBackground(root, backgroundColor);
        // Either view may be missing from the layout, so each use below is null-checked.
        View rootMini = root.findViewById(R.id.root_mini);
        CardView queueCard = (CardView) root.findViewById(R.id.play_queue_card);
        // For the black theme both views get the black_foreground resource instead of
        // backgroundColor.
        if (AppSetting.getSelectedTheme(getActivity()) == Theme.BLACK) {
            if (rootMini != null) rootMini.setBackgroundResource(R.color.black_foreground);
            if (queueCard != null) queueCard.setBackgroundResource(R.color.black_foreground);
        } else {
            // root_mini takes the background color only in the light theme; for other themes
            // applyForegroundColor colors it instead.
            if (ColorCache.getSelectedTheme() == Theme.LIGHT) {
                if (rootMini != null) rootMini.setBackgroundColor(backgroundColor);
            }
            if (queueCard != null) queueCard.setCardBackgroundColor(backgroundColor);
        }
    }

    @Override
    protected void applyForegroundColor(View rootView, int foregroundColor) {
        // Pairs with applyBackground: outside the light theme root_mini takes the foreground color
        // here.
        super.applyForegroundColor(rootView, foregroundColor);
        View rootMini = rootView.findViewById(R.id.root_mini);
        if (ColorCache.getSelectedTheme() != Theme.LIGHT) {
            if (rootMini != null) rootMini.setBackgroundColor(foregroundColor);
        }
    }

    private void setUpListeners() {
        mPlayPauseButton.setOnClickListener(this);
        mMediaSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Colors the status bar on API 21 and up, and only when mMutedColor holds a color. Exceptions
     * are swallowed, for instance when the fragment has no activity.
     */
    public void displayContent() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mMutedColor != -1) {
                    getActivity().getWindow().setStatusBarColor(mMutedColor);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses one UI state. With a player, it checks playing before paused before buffering, and
     * treats anything else as stopped. Stopped, or no player at all, falls back to the queue's
     * current episode: it shows the ready state if one is selected and resets otherwise. A player
     * being present restores the bottom panel height, and resetUI sets it to 0.
     */
    private void updateUI() {
        mCurrentAudioPlayer = PlayQueueManager.getInstance().getNowPlaying();
        if (mCurrentAudioPlayer != null) {
            try {
                // The cast throws when the host is not a SlidingPanelActivity; the exception is
                // ignored so the state update still runs.
                SlidingPanelActivity activity = (SlidingPanelActivity) getActivity();
                activity.setBottomPanelHeight(ViewUtils.dpToPx(SlidingPanelActivity.BOTTOM_PANEL_HEIGHT));
            } catch (Exception ignored) {

            }
            if (mCurrentAudioPlayer.isPlaying()) {
                Log.d(TAG, "Player is in PLAY state");
                handlePlayingState(mCurrentAudioPlayer);
            } else if (mCurrentAudioPlayer.isPaused()) {
                Log.d(TAG, "Player is in PAUSED state");
                handlePausedState(mCurrentAudioPlayer);
            } else if (mCurrentAudioPlayer.isBuffering()) {
                Log.d(TAG, "Player is in BUFFERING state");
                handleBufferState(mCurrentAudioPlayer);
            } else {
                Log.d(TAG, "updateUI: Player is in Stop state");
                Episode currentEpisode = PlayQueueManager.getInstance().getCurrent();
                if (currentEpisode != null) {
                    Logger.d(TAG, "Found selected episode."
                            + currentEpisode.getTitle());
                    handleReadyState(currentEpisode);
                } else {
                    Logger.d(TAG, "no selected episode found.");
                    resetUI();
                }
            }
        } else {
            Episode current = PlayQueueManager.getInstance().getCurrent();
            if (current != null) {
                Logger.d(TAG, "There is no active media player but we have a selected episode that's not playing.");
                handleReadyState(current);
            } else {
                Log.d(TAG, "updateUI: resetUI");
                resetUI();
            }
        }
    }

    /**
     * Builds a fresh adapter each call, so artwork reloads and onAlbumArtLoaded fires again and
     * triggers a new adaptive color request.
     */
    private void setupArtworkPager() {
        mArtworkPagerAdapter = new ArtworkPagerAdapter(getActivity());
        mArtworkPagerAdapter.setAlbumArtLoadListener(this);
        mArtworkPager.setAdapter(mArtworkPagerAdapter);
        mPagerIndicator.setupWithViewPager(mArtworkPager);
    }

    /**
     * Tags switch to PAUSE so the next tap pauses. Starting the tick here is what moves the bars
     * forward while audio plays.
     */
    protected void handlePlayingState(AudioPlayer player) {
        mPlayPauseButtonDrawable.setPause(true);
        mPlayPauseButton.setTag("com.brisarix.zcast.PAUSE");
        setSeekTotalDuration(player.getTrackCurrentTime(), player.getTrackLength());
        mMediaSeekBar.setEnabled(true);
        updateNowPlayingInformation(player.getCurrentEpisode(), player.getTrackLength(), player.getTrackCurrentTime());
        mHeaderPlayPauseDrawable.setPause(true);
        mHeaderPlayPause.setTag("com.brisarix.zcast.PAUSE");
        scheduleSeekbarUpdate();
    }

    /**
     * Stopping the tick leaves the bars on the paused position; tags switch to PLAY.
     */
    protected void handlePausedState(AudioPlayer player) {
        setSeekTotalDuration(player.getTrackCurrentTime(), player.getTrackLength());
        mPlayPauseButtonDrawable.setPlay(true);
        mPlayPauseButton.setTag("com.brisarix.zcast.PLAY");
        mHeaderPlayPauseDrawable.setPlay(true);
        mHeaderPlayPause.setTag("com.brisarix.zcast.PLAY");
        updateNowPlayingInformation(player.getCurrentEpisode(), player.getTrackLength(), player.getTrackCurrentTime());
        stopSeekbarUpdate();
    }

    /**
     * Shows the pause icon on the main button while buffering and overwrites both subtitles with
     * "Buffering...". The next update for the same episode sees a header subtitle that differs
     * from the feed name and rewrites the labels.
     */
    private void handleBufferState(AudioPlayer currentAudioPlayer) {
        mPlayPauseButtonDrawable.setPause(true);
        mPlayPauseButton.setTag("com.brisarix.zcast.PAUSE");
        updateNowPlayingInformation(currentAudioPlayer.getCurrentEpisode(), currentAudioPlayer.getTrackLength(), currentAudioPlayer.getTrackCurrentTime());
        mHeaderSubTitleLabel.setText("Buffering...");
        mSongArtistLabel.setText("Buffering...");
    }

    /**
     * Used when no player is active: it shows the saved position (getPausedAt) against the episode
     * length and disables the seek bar, because there is no player to seek. A null episode is
     * ignored.
     */
    private void handleReadyState(Episode currentEpisode) {
        if (currentEpisode != null) {
            setSeekTotalDuration(currentEpisode.getPausedAt(), currentEpisode.getTotalDurationMillis());
            mMediaSeekBar.setEnabled(false);
            ViewUtils.setViewsVisible(mTotalDurationLabel, mCurrentDurationLabel);
            mPlayPauseButtonDrawable.setPlay(true);
            mPlayPauseButton.setTag("com.brisarix.zcast.PLAY");
            mHeaderPlayPauseDrawable.setPlay(true);
            mHeaderPlayPause.setTag("com.brisarix.zcast.PLAY");
            updateNowPlayingInformation(currentEpisode, currentEpisode.getTotalDurationMillis(), currentEpisode.getPausedAt());
            try {
                SlidingPanelActivity activity = (SlidingPanelActivity) getActivity();
                activity.setBottomPanelHeight(ViewUtils.dpToPx(SlidingPanelActivity.BOTTOM_PANEL_HEIGHT));
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Time labels are always rewritten. Titles take one of three paths. A full refresh with an
     * artwork load runs when nothing is shown yet (mNowPlaying null or a label empty). A change of
     * episode ID also relabels and reloads artwork. For the same episode, labels are rewritten
     * only when the header subtitle differs from the expected one, with no artwork reload. The
     * subtitle prefers the feed name and falls back to the episode author when no feed is found.
     */
    private void updateNowPlayingInformation(Episode episode, int totalDuration, int currentSeekPosition) {
        // Queries the provider only when the feed changes; a null result keeps the author fallback
        // in use below.
        if (mCurrentChannel == null || !mCurrentChannel.getId().equals(episode.getFeedID())) {
            mCurrentChannel = ProviderHelper.getFeedFromProvider(getActivity(), episode.getFeedID());
        }
        String totalDurationText = TimeConverter.milliSecondsToTimer(totalDuration);
        mTotalDurationLabel.setText(totalDurationText);
        String currentTimeText = TimeConverter.milliSecondsToTimer(currentSeekPosition);
        mCurrentDurationLabel.setText(currentTimeText);
        if (mNowPlaying != null && mSongTitleLabel.getText().length() != 0 && mHeaderTitleLabel.getText().length() != 0) {
            if (!mNowPlaying.getId().equals(episode.getId())) {
                if (!mHeaderTitleLabel.getText().toString().equals(episode.getTitle())) {
                    mHeaderTitleLabel.setText(episode.getTitle());
                }
                mHeaderSubTitleLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
                startGlideLoad(episode);
                if (!mNowPlaying.getTitle().equals(episode.getTitle())) {
                    mSongTitleLabel.setText(episode.getTitle());
                }
                mSongArtistLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
                mNowPlaying = episode;
            } else {
                if (!mHeaderSubTitleLabel.getText().toString().equals(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor())) {
                    if (!mHeaderTitleLabel.getText().toString().equals(episode.getTitle())) {
                        mHeaderTitleLabel.setText(episode.getTitle());
                    }
                    mHeaderSubTitleLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
                    if (!mNowPlaying.getTitle().equals(episode.getTitle())) {
                        mSongTitleLabel.setText(episode.getTitle());
                    }
                    mSongArtistLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
                    mNowPlaying = episode;
                }
            }
        } else {
            mHeaderTitleLabel.setText(episode.getTitle());
            mHeaderSubTitleLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
            startGlideLoad(episode);
            mSongTitleLabel.setText(episode.getTitle());
            mSongArtistLabel.setText(mCurrentChannel != null ? mCurrentChannel.getName() : episode.getAuthor());
            mNowPlaying = episode;
        }
    }

    /**
     * Does nothing unless the fragment is resumed. Otherwise it rebuilds the artwork pager and
     * loads the header image with Glide, showing the small feed placeholder until the image
     * arrives.
     */
    private void startGlideLoad(Episode current) {
        if (isResumed()) {
            String artworkUrl = current.getImage();
            Log.d(TAG, "loading artwork from: " + artworkUrl);
            setupArtworkPager();
            Glide.with(getActivity()).load(current.getImage()).
                    placeholder(R.drawable.feed_placeholder_small).into(mHeaderArtImage);
        }
    }

    /**
     * The bars hold whole seconds, so the current max times 1000 is compared with the length in
     * milliseconds. A 1,800,000 ms episode sets max 1800; a later call with the same length skips
     * the rewrite and leaves progress to the tick. Progress is set only when the max changes.
     */
    private void setSeekTotalDuration(int currentDuration, int totalDuration) {
        if (mMediaSeekBar.getMax() * 1000 != totalDuration) {
            mMediaSeekBar.setMax(totalDuration / 1000);
            mMediaSeekBar.setProgress(currentDuration / 1000);
            mHeaderProgressBar.setMax(totalDuration / 1000);
            mHeaderProgressBar.setProgress(currentDuration / 1000);
        }
    }

    private void resetUI() {
        // Each label is compared with the empty text before setting, so a repeated reset writes
        // nothing.
        String headerTitleText = "";
        String headerSubTitleText = "";
        if (!headerTitleText.equals(mHeaderTitleLabel.getText().toString())) {
            mHeaderTitleLabel.setText(headerTitleText);
            Log.d(TAG, "resetHeader updated total songs heading label");
        }
        if (!headerSubTitleText.equals(mHeaderSubTitleLabel.getText().toString())) {
            mHeaderSubTitleLabel.setText(headerSubTitleText);
            Log.d(TAG, "resetHeader updated total songs count label");
        }
        mMediaSeekBar.setEnabled(false);
        mMediaSeekBar.setProgress(0);
        // Clearing this makes the next updateNowPlayingInformation take its full-refresh path,
        // artwork load included.
        mNowPlaying = null;
        mPlayPauseButtonDrawable.setPlay(true);
        mPlayPauseButton.setTag("com.brisarix.zcast.PLAY");
        mHeaderPlayPauseDrawable.setPlay(true);
        mHeaderPlayPause.setTag("com.brisarix.zcast.PLAY");
        mSongTitleLabel.setText("");
        mSongArtistLabel.setText("");
        resetArtWork();
        stopSeekbarUpdate();
        // A height of 0 hides the bottom panel when nothing is queued; the exception is printed
        // when the host is not a SlidingPanelActivity.
        try {
            ((SlidingPanelActivity) getActivity()).setBottomPanelHeight(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the executor on first use and cancels any existing schedule first, so at most one
     * tick runs. Nothing is scheduled once onDestroy has shut the executor down. The tick thread
     * only posts to mHandler, and if posting throws it cancels itself and clears the drag flag.
     */
    private void scheduleSeekbarUpdate() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mHandler.post(progressUpdateRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mScheduleFuture.cancel(false);
                                mSeekBarIsDragging = false;
                            }
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) lets a tick already running finish. Clearing the drag flag here is how a
     * finished drag ends: onStopTrackingTouch reschedules, and the reschedule calls this method
     * first.
     */
    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            mScheduleFuture.cancel(false);
            mSeekBarIsDragging = false;
        }
    }

    /**
     * Called at the end of resetUI and empty here; it is protected so a subclass can clear artwork
     * there.
     */
    protected void resetArtWork() {
    }

    /**
     * Only user drags are shown. Progress is in seconds, so 95 becomes 95000 ms before formatting,
     * and both the time label and the center overlay get the text.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            String formattedTime = TimeConverter.milliSecondsToTimer((progress * 1000));
            mCurrentDurationLabel.setText(formattedTime);
            mDurationCenterLabel.setText(formattedTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The overlay starts flat and grows to full height and opacity over 200 ms. The drag flag
        // then stops the tick from moving the thumb.
        mDurationCenterLabelContainer.setScaleY(0);
        mDurationCenterLabelContainer.animate().alpha(1).scaleY(1)
                .setDuration(200).start();
        mSeekBarIsDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks in milliseconds (progress times 1000) only when a player exists. Ticking resumes
        // 500 ms later, which also clears the drag flag through stopSeekbarUpdate. The center
        // overlay fades out either way.
        mMediaSeekBar.setProgress(seekBar.getProgress());
        AudioPlayer player = PlayQueueManager.getInstance().getNowPlaying();
        if (player != null) {
            player.seekTo(seekBar.getProgress() * 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleSeekbarUpdate();
                }
            }, 500);
        }
        mDurationCenterLabelContainer.animate().alpha(0).
                setDuration(200).start();
    }

    /**
     * Dispatches on view ID. The play/pause cases act on the view's tag rather than on the player
     * state, so the tag must match what the drawable shows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_button: {
                shareCurrentEpisode();
                break;
            }
            case R.id.down_button: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.mediaPlayPauseButton:
            case R.id.header_play_button:
            case R.id.playPauseButton: {
                if (view.getTag() != null) {
                    String tag = view.getTag().toString();
                    if (tag.equals("com.brisarix.zcast.PLAY")) {
                        startPlayback();
                    } else if (tag.equals("com.brisarix.zcast.PAUSE")) {
                        pausePlayback();
                    }
                }
                break;
            }
            case R.id.speed_control_button: {
                // The speed dialog opens only when speed control is enabled in settings; otherwise
                // a toast asks the user to enable it.
                if (AppSetting.getSpeedControlSetting(getActivity())) {
                    PlaybackSpeedDialog.newInstance(PlaybackSpeedDialog.REQUEST_NOW).show(getFragmentManager(),
                            PlaybackSpeedDialog.class.getSimpleName());
                } else {
                    Helper.makeShortToast(getActivity(), getString(R.string.enable_speed_msg));
                }
                break;
            }
            case R.id.media_rewind_button: {
                // Rewind and forward go through IntentUtils, while play and pause use this class's
                // own sendMediaIntent.
                IntentUtils.sendMediaIntent(getActivity(), "com.brisarix.zcast.REWIND");
                break;
            }
            case R.id.media_forward_button: {
                IntentUtils.sendMediaIntent(getActivity(), "com.brisarix.zcast.FORWARD");
                break;
            }
            case R.id.add_comment_button: {
                AddBookmarkFragment addBookmarkFragment = AddBookmarkFragment.newInstance();
                addBookmarkFragment.show(getFragmentManager(), AddBookmarkFragment.class.getSimpleName());
                break;
            }
            case R.id.info_button: {
                showEpisodeInfo();
                break;
            }
        }
    }

    /**
     * Opens details for the queue's current episode; with no episode nothing happens, and
     * exceptions are only printed.
     */
    private void showEpisodeInfo() {
        try {
            Episode episode = PlayQueueManager.getInstance().getCurrent();
            if (episode != null) {
                Intent episodeDetail = EpisodeDetailActivity.getStartingIntent(getActivity(), episode.getId(),
                        episode.getTitle(), episode.getImage());
                startActivity(episodeDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds plain share text in this order: the title, then "From:" with the feed name if the
     * feed is found, then "Description:" if the episode has one, then always "Download:" with the
     * link. The sections are separated by blank lines and handed to an ACTION_SEND chooser.
     */
    private void shareCurrentEpisode() {
        try {
            Episode episode = PlayQueueManager.getInstance().getCurrent();
            if (episode != null) {
                Feed feed = ProviderHelper.getFeedFromProvider(getActivity(), episode.getFeedID());
                String share = episode.getTitle();
                if (feed != null) {
                    share += "\n\nFrom: " + feed.getName();
                }
                if (episode.getDescription() != null) {
                    share += "\n\nDescription: " + episode.getDescription();
                }
                share += "\n\nDownload: " + episode.getLink();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postNewComment() {
        // Posting requires a logged-in user; otherwise the no-account dialog is shown.
        if (AppSetting.isUserLoggedIn(getActivity())) {
            doPostComment();
        } else {
            showNoAccountDialog(getActivity());
        }
    }

    public void showNoAccountDialog(Context context) {
    }

    private void doPostComment() {
    }

    public void pausePlayback() {
        sendMediaIntent(getActivity(), "com.brisarix.zcast.PAUSE");
    }

    /**
     * Starts AudioPlayerService with the action string; the service, not this fragment, changes
     * playback, and the UI follows through later broadcasts.
     */
    private void sendMediaIntent(Context ctx, String action) {
        ctx.startService(new Intent(ctx, AudioPlayerService.class).setAction(action));
    }

    public void startPlayback() {
        sendMediaIntent(getActivity(), "com.brisarix.zcast.PLAY");
    }

    /**
     * Rotates the arrow in step with the inner panel: an offset of 0 gives 0°, 0.5 gives 90° and 1
     * gives 180°.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (isAdded()) {
            mUpArrow.setRotation(180 * slideOffset);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
    }

    /**
     * Returns true only if it collapsed an expanded inner panel; it returns false in any other
     * panel state or when the fragment is detached.
     */
    public boolean closeSubPanel() {
        boolean collapsed = false;
        if (isAdded() && mSlidingUpPanelLayout != null) {
            if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                collapsed = true;
            }
        }
        return collapsed;
    }

    @Override
    protected boolean monitorAdaptiveColor() {
        return true;
    }

    @Override
    protected void adaptiveColorReceived(int color, int contrastColor) {
        View rootView = getView();
        if (rootView != null) {
            mQueueContainer.setBackgroundColor(
                    ColorUtils.lighten(color, 1.3f)
            );
            applyAdaptiveColor(rootView, color, contrastColor);
            mUpArrow.setColorFilter(contrastColor);
            mPlayQueueLabel.setTextColor(contrastColor);
            if (getActivity() instanceof SlidingPanelActivity) {
                SlidingPanelActivity slidingPanelActivity = (SlidingPanelActivity) getActivity();
                slidingPanelActivity.setSecondaryStatusColor(color);
            }
        }
    }

    /**
     * Acts only while resumed, and posts all work to mHandler so views are changed on the main
     * thread. PLAYER_READY and PLAYER_STOPPED do the same thing: they show the current episode in
     * the ready state and rebuild the artwork pager.
     */
    private class MediaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isResumed() && action != null) {
                switch (action) {
                    case "UI_UPDATE": {
                        Logger.d(TAG, "Received Broadcast to update UI");
                        if (mHandler != null) {
                            // Dropping a pending update before posting means several UI_UPDATE
                            // broadcasts in a row cause one updateUI.
                            mHandler.removeCallbacks(mUpdateUI);
                            mHandler.post(mUpdateUI);
                        }
                        break;
                    }
                    case "RESET_UI": {
                        Logger.d(TAG, "Received Broadcast to reset UI");
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetUI();
                                }
                            });
                        }
                        break;
                    }
                    case "PLAYER_READY": {
                        Logger.d(TAG, "Received PLAYER_READY");
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Episode currentEpisode = PlayQueueManager.getInstance().getCurrent();
                                    // handleReadyState ignores a null episode, so an empty queue
                                    // leaves the views as they were; the pager is still rebuilt.
                                    handleReadyState(currentEpisode);
                                    setupArtworkPager();
                                }
                            });
                        }
                        break;
                    }
                    case "PLAYER_STOPPED": {
                        Logger.d(TAG, "Received PLAYER_STOPPED");
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Episode currentEpisode = PlayQueueManager.getInstance().getCurrent();
                                    handleReadyState(currentEpisode);
                                    setupArtworkPager();
                                }
                            });
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity and picked up in onResume; a tap on the player header calls
     * onDragViewClicked.
     */
    public interface FragmentInteractionListener {
        void onDragViewClicked();

        void onPlayQueueButtonClicked();
    }

    /**
     * Registered with route discovery only between onResume and onPause. Each callback logs the
     * route and defers to the base behavior; route changes also log the connection state.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteAdded - " + route.getName());
            super.onRouteAdded(router, route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteChanged - " + route.getName());
            super.onRouteChanged(router, route);
            Log.d(TAG, "Connection state= " + route.getConnectionState());
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteRemoved - " + route.getName());
            super.onRouteRemoved(router, route);
        }
    }
}
