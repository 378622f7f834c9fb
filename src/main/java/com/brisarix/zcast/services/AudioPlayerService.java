/*
 * Runs episode audio playback as an Android service that holds one AudioPlayer at a time: a Cast
 * player, a native player for downloaded files when speed control is on, or CompatAudioPlayer.
 * Start intents become messages on the PlaybackHandler thread. Play-queue changes arrive through
 * the PlayQueueManager listener, and Cast session changes arrive through
 * SessionManagerListenerImpl. Player callbacks fan out to the notification, media session, widget,
 * local broadcasts and QueueCacheHandler persistence. acquireResources and releaseResources
 * bracket active playback with the media session, audio focus, call-state listener and headset
 * receivers, and switchPlaybackMode moves the current episode and position between players.
 */
package com.brisarix.zcast.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.cast.CastPlayer;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.notifications.AbsNotification;
import com.brisarix.zcast.notifications.CastBackMediaNotification;
import com.brisarix.zcast.notifications.MediaNotificationDefault;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.CompatAudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.playback.PlaybackHandler;
import com.brisarix.zcast.playback.QueueCacheHandler;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.receivers.AudioServiceCommandReceiver;
import com.brisarix.zcast.receivers.MediaButtonReceiver;
import com.brisarix.zcast.ui.widget.WidgetUtil;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.Logger;
import com.brisarix.zcast.utilities.NativeAudioPlayer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is its own listener for audio focus, player events, queue events and notification
 * publishing, so every callback below reads and replaces the same mAudioPlayer field.
 */
public class AudioPlayerService extends Service implements AudioManager
        .OnAudioFocusChangeListener,
        AudioPlayer.AudioPlayerListener,
        PlayQueueManager.PlaylistListener,
        AbsNotification.NotificationListener {

    public static final String TAG = AudioPlayerService.class.getSimpleName();

    //Actions
    public static final String SEEK_FORWARD = "com.brisarix.zcast.FORWARD";
    public static final String SEEK_BACKWARD = "com.brisarix.zcast.REWIND";
    public static final String NEXT = "com.brisarix.zcast.NEXT";
    public static final String PAUSE_PLAYBACK = "com.brisarix.zcast.PAUSE";
    public static final String STOP_PLAYBACK = "com.brisarix.zcast.STOP_PLAYBACK";
    public static final String TOGGLE_PLAYBACK = "com.brisarix.zcast.TOGGLE_PLAYBACK";
    /**
     * PLAY_AND_SEEK expects an "episodeID" string extra and a "KEY_INITIAL_SEEK" int extra; the
     * seek defaults to 0 and travels as arg1 of the PLAY_WITH_INITIAL_SEEK message.
     */
    public static final String PLAY_AND_SEEK = "com.brisarix.zcast.PLAY_AND_SEEK";
    public static final String PREVIOUS = "com.brisarix.zcast.PREVIOUS";
    /**
     * PLAY may carry a "KEY_META_WIDGET" extra holding an episode id; without it the handler is
     * sent a bare PLAY message.
     */
    public static final String PLAY = "com.brisarix.zcast.PLAY";


    //Broadcasts
    public static final String PLAY_QUEUE_UPDATED = "com.brisarix.zcast.PLAY_QUEUE_UPDATED";


    /**
     * Local broadcast sent after buffering, playback start and pause so bound screens refresh;
     * RESET_UI is sent when the play queue becomes empty.
     */
    public static final String UI_UPDATE = "UI_UPDATE";
    public static final String RESET_UI = "RESET_UI";

    public static final String PLAYER_READY = "PLAYER_READY";
    /**
     * Sent only when playback stops with no other episode lined up, right after resources are
     * released.
     */
    public static final String PLAYER_STOPPED = "PLAYER_STOPPED";


    // Play, pause, play/pause, rewind, fast forward, skip to next and skip to previous
    private static final long MEDIA_SESSION_ACTIONS = 638L;

    /**
     * Status codes compared with AudioPlayer.getStatus() in switchPlaybackMode and onSessionEnded
     * to decide whether the next player should start or only prepare.
     */
    public static final int MEDIA_PLAYING = 9;

    public static final int MEDIA_PAUSED = 10;

    public static final int MEDIA_STOPPED = 11;

    public static final int MEDIA_BUFFERING = 12;

    /**
     * Current playback backend; null until a player is built and again after releaseResources,
     * which is how resume() fails and play() falls through to rebuilding from the queue.
     */
    private AudioPlayer mAudioPlayer;

    /**
     * Created lazily by initMediaSession and set back to null when releaseResources releases it.
     */
    private MediaSessionCompat mMediaSession;

    /**
     * Runs on its own thread; commands are posted to it as messages instead of running on the
     * caller's thread, and waitUntilReady in onCreate ensures getHandler() is usable afterwards.
     */
    private PlaybackHandler mPlaybackHandler;

    /**
     * Built by initNotification on the first buffering, start or pause callback and updated in
     * place after that; refreshNotification nulls it so the next build uses the current style.
     */
    private AbsNotification mMediaNotification;

    /**
     * Created lazily by getTimer and discarded on cancel, because a cancelled java.util.Timer
     * accepts no new tasks.
     */
    private Timer mSleepTimer;

    private PhoneStateListener mPhoneStateListener;

    /**
     * Read from settings in onCreate and refreshNotification; it only matters when
     * initNotification has to create a new notification object.
     */
    private boolean mShouldDisplaySystemStyleNotification;

    /**
     * Background thread that persists the queue, the last playing episode and paused positions,
     * and applies swap requests.
     */
    private QueueCacheHandler mQueueCacheHandler;

    /**
     * Set only inside the call-state listener when it pauses playback, so the end of a call never
     * restarts an episode that the user paused.
     */
    private boolean wasPlaying = false;

    /**
     * Binder for clients in the same process; callers get the service object itself and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Stays null when the Cast context cannot be obtained in onCreate, and onDestroy checks for
     * this before removing the listener.
     */
    private SessionManager mSessionManager;

    private SessionManagerListener<Session> mSessionManagerListener;
    private boolean mPendingWidgetRequest;

    @Override
    public void onCreate() {
        super.onCreate();

        // The queue cache thread must be ready before the service registers with PlayQueueManager,
        // because queue callbacks such as onPlayQueueModified use it immediately.
        mQueueCacheHandler = new QueueCacheHandler();
        mQueueCacheHandler.start();
        mQueueCacheHandler.waitUntilReady();

        PlayQueueManager.getInstance().registerListener(this);
        mShouldDisplaySystemStyleNotification = AppSetting
                .shouldUseDefaultNotificationStyle(this);
        // Cast setup is best effort: any failure is logged, and playback continues locally without
        // session switching.
        try {
            CastContext castContext = CastContext.getSharedInstance(getApplicationContext());
            mSessionManager = castContext.getSessionManager();
            mSessionManagerListener = new SessionManagerListenerImpl();
            mSessionManager.addSessionManagerListener(mSessionManagerListener, Session.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        initPhoneStateListener();

        // Created here, before any acquireResources call tries to register it.
        mNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

        // The playback thread starts after the other fields are set, so the RESTORE_PLAY_QUEUE
        // message posted next runs against an initialised service.
        mPlaybackHandler = new PlaybackHandler(this);
        mPlaybackHandler.start();
        mPlaybackHandler.waitUntilReady();

        // Initialise the last playing episode
        mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.RESTORE_PLAY_QUEUE)
                .sendToTarget();

        Logger.d(TAG, "onCreate, everything is ready to go.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored. START_NOT_STICKY below asks the
        // system not to recreate the service after killing it.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Logger.d(TAG, "Action: " + action);
            // Each action is forwarded as a message, so playback work runs on the PlaybackHandler
            // thread in arrival order. NEXT and PREVIOUS are the exceptions: they move the queue
            // directly.
            switch (action) {
                case PAUSE_PLAYBACK:
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PAUSE)
                            .sendToTarget();
                    break;

                case PLAY:
                    String episodeId = intent.getStringExtra("KEY_META_WIDGET");
                    if (episodeId != null) {
                        // Pending PLAY messages are removed first, so repeated requests collapse
                        // into the latest one.
                        mPlaybackHandler.getHandler().removeMessages(PlaybackHandler.PLAY);
                        mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PLAY,
                                episodeId)
                                .sendToTarget();
                    } else {
                        mPlaybackHandler.getHandler().removeMessages(PlaybackHandler.PLAY);

                        mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PLAY)
                                .sendToTarget();
                    }
                    break;

                case TOGGLE_PLAYBACK:
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.TOGGLE_PLAYBACK).sendToTarget();
                    break;

                case STOP_PLAYBACK:
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.STOP)
                            .sendToTarget();
                    break;

                case SEEK_FORWARD:
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.FORWARD)
                            .sendToTarget();
                    break;

                case SEEK_BACKWARD:
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.REWIND)
                            .sendToTarget();
                    break;

                case PLAY_AND_SEEK:
                    String eId = intent.getStringExtra("episodeID");
                    int intialSeek = intent.getIntExtra("KEY_INITIAL_SEEK", 0);
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PLAY_WITH_INITIAL_SEEK,
                            intialSeek, 0, eId).sendToTarget();
                    break;

                case NEXT:
                    PlayQueueManager.getInstance().moveToNext();
                    break;

                case PREVIOUS:
                    PlayQueueManager.getInstance().moveToPrevious();
                    break;
            }

        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Cancels any pending hide timer first, so a stop scheduled after the last pause cannot end
     * the playback being started. A player that exists but is not playing is resumed. When there
     * is no player, or it is already playing, playNext rebuilds one for the queue's current
     * episode.
     */
    public boolean play() {
        cancelDelayedSleepTimer();
        if (!resume()) {
            Logger.d(TAG, "mAudioPlayer == null ");
            return playNext();
        } else return false;
    }

    /**
     * A missing player counts as not playing, so toggling with nothing loaded goes through play()
     * and starts the queue's current episode.
     */
    public void togglePlayBack() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            Logger.d(TAG, "togglePlayBack: media is  playing...");
            mAudioPlayer.pausePlayback();
        } else {
            Logger.d(TAG, "togglePlayBack: media is not playing...");
            play();
        }
    }

    public void startPlayingNow() {
        // A false result from play() is recorded as a pending widget request.
        if (!play()) {
            mPendingWidgetRequest = true;
        }
    }

    /**
     * Does nothing when no player exists or it is already paused.
     */
    public void pause() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            Logger.d(TAG, "mAudioPlayer != null && mAudioPlayer.isPlaying()");
            mAudioPlayer.pausePlayback();
        }
    }

    /**
     * Seek distances come from the user's forward and backward preferences. Both seek methods do
     * nothing while no player exists.
     */
    public void seekForward() {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekForward(AppSetting.getForwardSeekPreference(this));
        }
    }

    public void seekBackward() {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekBackward(AppSetting.getBackwardSeekPreference(this));
        }
    }

    /**
     * Prepares the queue's current episode at its saved pause position without starting it and
     * without acquiring focus or receivers. With an empty queue it releases whatever is held
     * instead.
     */
    public void initLastPlaying() {
        Episode last = PlayQueueManager.getInstance().getCurrent();
        Logger.d(TAG, "last == null: " + (last == null));
        if (last != null) {
            buildAudioPlayer(last, false,
                    last.getPausedAt());
        } else {
            releaseResources();
        }
    }

    /**
     * Exceptions thrown by the player while stopping are logged and swallowed.
     */
    public void stopPlayback() {
        try {
            if (mAudioPlayer != null) mAudioPlayer.stopPlayback(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays the queue's current episode, not the one after it. Focus, session, call listener and
     * receivers are acquired before a started player is built at the episode's saved position.
     */
    public boolean playNext() {
        Episode episode = PlayQueueManager.getInstance().getCurrent();
        if (episode != null) {
            Logger.d(TAG, "playNext has " + episode.getTitle() + " to play");
            acquireResources();
            buildAudioPlayer(episode, true, episode.getPausedAt());
        } else {
            Logger.d(TAG, "playNext no episode to play.");
        }
        return false;
    }

    private void buildAudioPlayer(Episode episode, boolean startPlaying, int pausedAt) {
        // An existing CastPlayer is reused rather than replaced, keeping playback on the Cast
        // device; only its position and episode change.
        if (mAudioPlayer != null && mAudioPlayer instanceof CastPlayer) {
            mAudioPlayer.setCurrentPosition(pausedAt);
            if (startPlaying) {
                mAudioPlayer.startPlayback(episode);
            } else {
                mAudioPlayer.prepare(episode);
            }
        } else {
            // Any local player is stopped and dropped before a new one is chosen, so two players
            // never run at once.
            if (mAudioPlayer != null) {
                mAudioPlayer.stopPlayback(true);
                mAudioPlayer = null;
            }
            boolean goneNative = false;
            // The native player is used only when speed control is on, the download is complete
            // and the file still exists.
            if (AppSetting.getSpeedControlSetting(this)) {
                Logger.d(TAG, "Speed control is on");
                if (episode.getDownloadStatus() == Download.COMPLETE) {
                    Logger.d(TAG, "file is downloaded.");
                    File file = new File(episode.getFilePath());
                    if (file.exists()) {
                        mAudioPlayer = new NativeAudioPlayer(this);
                        mAudioPlayer.setCurrentPosition(pausedAt);
                        mAudioPlayer.setAudioPlayerListener(this);
                        if (startPlaying) {
                            mAudioPlayer.startPlayback(episode);
                        } else {
                            mAudioPlayer.prepare(episode);
                        }
                        goneNative = true;
                    } else {
                        // Example: speed control is on and the status is COMPLETE, but the file
                        // has been deleted. The download status is reset, a toast is shown, and
                        // goneNative stays false, so the episode is streamed through
                        // CompatAudioPlayer below.
                        ProviderHelper.resetDownloadStatus(this, episode.getId());
                        Helper.makeShortToast(this, "Couldn't find downloaded file on device, " +
                                "trying server side...");
                    }
                }
            }
            if (!goneNative) {
                Logger.d(TAG, "Creating CompatAudioPlayer");
                mAudioPlayer = CompatAudioPlayer.create(this);
                mAudioPlayer.setAudioPlayerListener(this);
                // The position is set before start or prepare, so playback begins at pausedAt.
                mAudioPlayer.setCurrentPosition(pausedAt);
                if (startPlaying) {
                    mAudioPlayer.startPlayback(episode);
                } else {
                    mAudioPlayer.prepare(episode);
                }
            }
        }
    }

    /**
     * Returns true whenever a player exists and is not playing, including a freshly prepared one.
     * Focus, session and receivers are requested again before resuming.
     */
    private boolean resume() {
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            Logger.d(TAG, "mAudioPlayer != null && mAudioPlayer.isPaused()");
            acquireResources();
            mAudioPlayer.resumePlayback();
            return true;
        } else return false;
    }

    /**
     * Runs on every start and resume. The media session is created only once, while the call
     * listener, the focus request and the receiver registration are repeated each time.
     */
    private void acquireResources() {
        initMediaSession();
        setCallStateListener(PhoneStateListener.LISTEN_CALL_STATE);
        requestAudioFocus(this);
        registerHeadsetReceiver();
    }

    /**
     * Undoes acquireResources and also releases the player, leaving mAudioPlayer null. The session
     * is released only while it is still active.
     */
    private void releaseResources() {
        setCallStateListener(PhoneStateListener.LISTEN_NONE);
        unregisterHeadsetReceiver();
        if (mMediaSession != null && mMediaSession.isActive()) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
            Logger.d(TAG, "mMediaSession released.");
        }
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.release();
                mAudioPlayer = null;
                Logger.d(TAG, "mAudioPlayer released.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LISTEN_CALL_STATE enables the call callbacks, and LISTEN_NONE detaches the listener.
     */
    private void setCallStateListener(int stateListener) {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
            manager.listen(mPhoneStateListener, stateListener);
    }

    private void initPhoneStateListener() {
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Ringing and off-hook both pause and remember it. Idle resumes only if this
                // listener did the pausing, so a user-paused episode stays paused after a call,
                // and only when resume after a call is on.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                        mAudioPlayer.pausePlayback();
                        wasPlaying = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (mAudioPlayer != null && wasPlaying) {
                        if (AppSetting.resumeOnCallDisconnect(AudioPlayerService.this))
                            mAudioPlayer.resumePlayback();
                        wasPlaying = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                        mAudioPlayer.pausePlayback();
                        wasPlaying = true;
                    }
                }
            }
        };
    }

    /**
     * Requests long-term focus on the music stream with this service as the listener. Without an
     * AudioManager it reports AUDIOFOCUS_REQUEST_FAILED; callers in this service ignore the
     * result.
     */
    private int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
            return audioManager.requestAudioFocus(listener, AudioManager
                            .STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        else
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    }

    /**
     * Builds the session only once. Media buttons are routed to the MediaButtonReceiver component
     * through a broadcast PendingIntent. The session starts in STATE_STOPPED with an unknown
     * position and speed 0, then is activated so it can receive buttons.
     */
    private void initMediaSession() {
        Logger.d(TAG, "in initMediaSession");
        if (mMediaSession == null) {
            Logger.d(TAG, "MediaSession does not exist, creating now...");
            ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),
                    MediaButtonReceiver.class.getName());
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            // The system adds the key event to this intent when it sends it, so from Android 12
            // on it must be marked mutable.
            PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast
                    (getApplicationContext(),
                            0,
                            mediaButtonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            mMediaSession = new MediaSessionCompat(this, TAG,
                    mediaButtonReceiver, mediaButtonReceiverPendingIntent);
            mMediaSession.setCallback(new MediaSessionCallBack());
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat
                    .FLAG_HANDLES_TRANSPORT_CONTROLS);
            PlaybackStateCompat initialState = new PlaybackStateCompat.Builder()
                    .setActions(MEDIA_SESSION_ACTIONS)
                    .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat
                            .PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build();
            mMediaSession.setMediaButtonReceiver(mediaButtonReceiverPendingIntent);
            mMediaSession.setPlaybackState(initialState);
            mMediaSession.setActive(true);
        } else {
            Logger.d(TAG, "MediaSession already exists, nothing to do, quiting...");
        }
    }

    /**
     * Publishes only PLAYING or PAUSED, with the player's current time and speed 1.0. For example,
     * a player paused at 90000 ms yields STATE_PAUSED at position 90000. An OutOfMemoryError while
     * building the state or metadata is caught, and a garbage collection is requested instead of
     * crashing.
     */
    private void updateMediaSession(AudioPlayer audioPlayer) {
        if (mMediaSession != null) {
            boolean playing = audioPlayer.isPlaying();
            int currentTimeMillis = audioPlayer.getTrackCurrentTime();
            Episode episode = audioPlayer.getCurrentEpisode();
            try {
                if (mMediaSession != null) {
                    mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setActions(MEDIA_SESSION_ACTIONS)
                            .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                                    currentTimeMillis, 1.0f)
                            .build());
                    mMediaSession.setMetadata(getCurrentMetaData(episode));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError er) {
                System.gc();
            }
        }
    }

    /**
     * The metadata holds only the episode title, plus getBy() as the artist.
     */
    private MediaMetadataCompat getCurrentMetaData(Episode episode) {
        MediaMetadataCompat.Builder metaDataBuider = new MediaMetadataCompat.Builder();
        metaDataBuider.putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.getTitle());
        metaDataBuider.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.getBy());

        return metaDataBuider.build();

    }

    /**
     * The style flag is consulted only when no notification exists; later calls update the
     * existing one with the current session and episode.
     */
    private void initNotification(AudioPlayer audioPlayer) {
        if (mMediaNotification == null) {
            if (mShouldDisplaySystemStyleNotification) {
                mMediaNotification = new MediaNotificationDefault(mMediaSession,
                        audioPlayer.getCurrentEpisode(), this);
            } else
                mMediaNotification = new CastBackMediaNotification(audioPlayer.getCurrentEpisode(),
                        this);
        } else {
            mMediaNotification.update(mMediaSession, audioPlayer.getCurrentEpisode(), this);
        }
    }

    /**
     * Re-reads the style setting. If a notification is showing for a player, it leaves foreground
     * and drops the old object so initNotification builds the new style. Without a player, the new
     * style waits until the next callback creates a notification.
     */
    public void refreshNotification() {
        mShouldDisplaySystemStyleNotification = AppSetting
                .shouldUseDefaultNotificationStyle(this);
        if (mAudioPlayer != null && mMediaNotification != null) {
            stopForeground(true);
            mMediaNotification = null;
            initNotification(mAudioPlayer);
        }
    }

    /**
     * Announces PLAYER_READY, updates the widget and saves the last playing episode, without
     * touching the notification or the media session.
     */
    @Override
    public void OnPlayerReady(AudioPlayer audioPlayer) {
        Logger.d(TAG, "OnPlayerReady");
        sendReadyStateBroadcast();
        WidgetUtil.updateWidget(this);
        mQueueCacheHandler.saveLastPlaying();
    }

    /**
     * The notification already appears while buffering, before playback actually starts.
     */
    @Override
    public void OnBuffering(AudioPlayer audioPlayer) {
        sendMediaStateBroadcast();
        initNotification(audioPlayer);
        WidgetUtil.updateWidget(this);
        mQueueCacheHandler.saveLastPlaying();
    }

    @Override
    public void OnPlaybackStarted(AudioPlayer audioPlayer) {
        Logger.d(TAG, "OnPlaybackStarted, isPlaying:" + audioPlayer.isPlaying() +
                " isPaused:" + audioPlayer.isPaused());
        // The player's track length is copied onto the episode before the notification and session
        // read it.
        audioPlayer.getCurrentEpisode().setTotalDurationMillis(audioPlayer.getTrackLength());

        initNotification(audioPlayer);
        WidgetUtil.updateWidget(this);
        // Cancelling here also covers starts that bypass play(), such as resumes after a call or a
        // headset reconnect.
        cancelDelayedSleepTimer();

        sendMediaStateBroadcast();
        WidgetUtil.updateWidget(this);
        updateMediaSession(audioPlayer);
        mQueueCacheHandler.saveLastPlaying();
        mQueueCacheHandler
                .savePausedPosition(audioPlayer.getCurrentEpisode(),
                        audioPlayer.getTrackCurrentTime(),
                        audioPlayer.getTrackLength());
    }

    @Override
    public void OnPlaybackPaused(AudioPlayer audioPlayer, int currentPosition) {
        Logger.d(TAG, "OnPlaybackPaused");
        // The paused position is saved first. The hide timer is then armed, so a player left
        // paused is stopped after the configured delay.
        mQueueCacheHandler.savePausedPosition(audioPlayer.getCurrentEpisode(),
                currentPosition, audioPlayer.getTrackLength());
        initNotification(audioPlayer);
        WidgetUtil.updateWidget(this);
        startDelayedSleepTimer();
        syncEpisodePlayedTime(audioPlayer.getCurrentEpisode());
        sendMediaStateBroadcast();
        WidgetUtil.updateWidget(this);
        updateMediaSession(audioPlayer);
    }

    @Override
    public void OnPlaybackRateChanged(AudioPlayer audioPlayer, float rate) {

    }

    @Override
    public void OnPlaybackStopped(AudioPlayer audioPlayer, int currentPosition, int totalDuration,
                                  boolean isAnotherEpisodeLinedUp) {
        // The position is always saved. Teardown happens only when no other episode is lined up,
        // so moving to the next episode keeps the session, focus and receivers.
        mQueueCacheHandler.savePausedPosition(audioPlayer.getCurrentEpisode(), currentPosition,
                totalDuration);
        Logger.d(TAG, "OnPlaybackStopped:  position: " + currentPosition);
        if (!isAnotherEpisodeLinedUp) {
            stopForeground(true);
            releaseResources();
            Intent playerStoppedIntent = new Intent(PLAYER_STOPPED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    playerStoppedIntent);
            WidgetUtil.updateWidget(this);
        }
    }

    @Override
    public void OnPlaybackComplete(AudioPlayer audioPlayer) {
        Logger.d(TAG, "onPlaybackComplete");
        // Marks the episode listened and resets pausedAt to 0 so a replay starts from the
        // beginning; the queue manager is told by episode id.
        audioPlayer.getCurrentEpisode().setListened(true);
        audioPlayer.getCurrentEpisode().setPausedAt(0);
        PlayQueueManager.getInstance().setListened(audioPlayer.getCurrentEpisode().getId());
    }

    @Override
    public void OnPlaybackError(String message) {
        // Leaves foreground and removes its notification, then shows the player's message as a
        // toast.
        stopForeground(true);
        Helper.makeShortToast(this, message);
    }

    private void syncEpisodePlayedTime(Episode episode) {
    }

    /**
     * Armed only when hiding the media notification is enabled, with the delay taken from
     * getPlayerHideDelay. Each pause schedules another task on the same timer.
     */
    private void startDelayedSleepTimer() {
        if (AppSetting.hideMediaNotification(this)) {
            getTimer().schedule(
                    getDelayedTimerTask(),
                    AppSetting.getPlayerHideDelay(this));
        }
    }

    private void cancelDelayedSleepTimer() {
        // Cancelling discards every scheduled task. The field is nulled so getTimer creates a
        // fresh Timer next time.
        if (mSleepTimer != null) {
            mSleepTimer.cancel();
            mSleepTimer = null;
        }
    }

    public Timer getTimer() {
        if (mSleepTimer == null)
            mSleepTimer = new Timer();
        return mSleepTimer;
    }

    /**
     * The task runs on the Timer's own thread and hands STOP to
     * AudioServiceCommandReceiver.handleAction instead of touching the player directly.
     */
    private TimerTask getDelayedTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Stop playback once the delay has passed
                AudioServiceCommandReceiver.handleAction(PlaybackHandler.STOP);
            }
        };
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process.
     */
    private void sendMediaStateBroadcast() {
        Intent broadcastIntent = new Intent(UI_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                broadcastIntent);
    }

    private void sendReadyStateBroadcast() {
        Intent broadcastIntent = new Intent(PLAYER_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                broadcastIntent);
    }

    /**
     * Negative positions are ignored. With playNow, pending PLAY messages are replaced by a
     * PLAY_REQUEST. Otherwise PREPARE is sent when no player exists, or when the player holds a
     * different episode. Example: the queue's current episode is "b" and the player holds "a", so
     * PREPARE is sent; if both are "a", nothing is sent and playback is not interrupted.
     */
    @Override
    public void onCurrentItemChanged(int currentPosition, boolean playNow) {
        Logger.d(TAG, "onCurrentItemChanged position="
                + currentPosition + " playNow=" + playNow);
        if (currentPosition >= 0) {
            if (playNow) {
                mPlaybackHandler.getHandler().removeMessages(PlaybackHandler.PLAY);
                mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PLAY_REQUEST)
                        .sendToTarget();
            } else if (mAudioPlayer == null) {
                Logger.d(TAG, "onCurrentItemChanged, mAudioPlayer == null sending prepare request.");
                mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PREPARE)
                        .sendToTarget();

            } else {
                Logger.d(TAG, "There is an instance of AudioPlayer already alive with="
                        + (mAudioPlayer.getCurrentEpisode() != null ? mAudioPlayer.getCurrentEpisode().getTitle() : null));
                Episode current = PlayQueueManager.getInstance().getCurrent();
                if (current != null && (mAudioPlayer.getCurrentEpisode() == null ||
                        !current.getId().equals(mAudioPlayer.getCurrentEpisode().getId()))) {
                    Logger.d(TAG, "Current episode with audio player does not match with play " +
                            "queue, sending prepare request.");
                    mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PREPARE)
                            .sendToTarget();
                }
            }
        }
    }

    /**
     * An empty queue triggers STOP, a RESET_UI broadcast and a widget refresh. The queue is always
     * saved, and PREPARE is requested when no player exists or the change was a swap.
     */
    @Override
    public void onPlayQueueModified(boolean selfChange, boolean isSwapped, PlayQueue
            currentPlayQueue) {
        Logger.d(TAG, "onPlayQueueModified");
        if (PlayQueueManager.getInstance().getPlayList().size() == 0) {
            mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.STOP).sendToTarget();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RESET_UI));
            WidgetUtil.updateWidget(this);
        }
        mQueueCacheHandler.savePlayQueue();
        if (mAudioPlayer == null || isSwapped) {
            mPlaybackHandler.getHandler().obtainMessage(PlaybackHandler.PREPARE).sendToTarget();
            Logger.d(TAG, "Nothing is playing/ready to play at this point.");
        }
    }

    @Override
    public void onPlayQueueMetaUpdated(PlayQueue playQueue) {

    }

    /**
     * The three episodes around the move are packed into one SwapRequest, and the persisted order
     * is updated on the cache thread.
     */
    @Override
    public void onItemSwappedBetween(int playlistId, Episode before, Episode swapped,
                                     Episode
                                             after) {
        QueueCacheHandler.SwapRequest swapRequest = new QueueCacheHandler
                .SwapRequest();
        swapRequest.before = before;
        swapRequest.swapped = swapped;
        swapRequest.after = after;
        swapRequest.playlistId = playlistId;
        mQueueCacheHandler.getHandler().obtainMessage(QueueCacheHandler.SWAP_QUEUE_POSITION,
                swapRequest).sendToTarget();
    }

    /**
     * Notifications for other episodes are ignored. For the current episode, the service is
     * foreground only while playing. When paused, stopForeground(false) keeps the notification
     * visible but lets the system stop the service.
     */
    @Override
    public void onNotificationPublished(Episode episode, Notification notification, int notificationId) {
        Logger.d(TAG, "onNotificationPublished");
        if (mAudioPlayer != null && mAudioPlayer.getCurrentEpisode() != null) {
            try {
                if (episode.getId().equals(mAudioPlayer.getCurrentEpisode().getId())) {
                    if (mAudioPlayer.isPlaying())
                        startForeground(notificationId, notification);
                    else {
                        stopForeground(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the app's task is swiped away, a paused or merely prepared player is stopped, and
     * active playback keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            if (mAudioPlayer != null && !mAudioPlayer.isPlaying())
                stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GAIN restores full volume after ducking, a permanent LOSS pauses, and CAN_DUCK lowers both
     * channels to 10%. Other values leave the player unchanged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mAudioPlayer != null)
                    mAudioPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mAudioPlayer != null && mAudioPlayer.isPlaying())
                    mAudioPlayer.pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mAudioPlayer != null)
                    mAudioPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * The "state" extra is 1 when plugged and 0 when unplugged. Only plugging acts; pausing on
     * unplug comes from BecomingNoisyReceiver.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals
                    (AudioManager.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Logger.d(TAG, "Headset is unplugged");
                        break;
                    case 1:
                        onHeadsetPlugged();
                        Logger.d(TAG, "Headset is plugged");
                        break;
                    default:
                        Logger.d(TAG, "unknown headset state");
                }
            }
        }
    }

    /**
     * Registers the becoming-noisy and headset-plug receivers on every acquireResources() call.
     */
    private void registerHeadsetReceiver() {
        registerReceiver(mNoisyAudioStreamReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registerReceiver(mHeadsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    /**
     * If the receivers were never registered, for instance when releaseResources runs from
     * initLastPlaying with an empty queue, unregisterReceiver throws and the exception is logged.
     */
    private void unregisterHeadsetReceiver() {
        try {
            unregisterReceiver(mNoisyAudioStreamReceiver);
            unregisterReceiver(mHeadsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes only a paused player, and only when the resume-on-reconnect setting is on.
     */
    private void onHeadsetPlugged() {
        if (AppSetting.resumeOnHeadsetReconnect(this) &&
                mAudioPlayer != null && mAudioPlayer.isPaused())
            mAudioPlayer.resumePlayback();
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move to the speaker, such as
     * when headphones are unplugged; a playing episode is paused.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                try {
                    if (mAudioPlayer != null && mAudioPlayer.isPlaying())
                        mAudioPlayer.pausePlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Assigned in onCreate, while mHeadsetReceiver below is built together with the service
     * object.
     */
    private BecomingNoisyReceiver mNoisyAudioStreamReceiver;

    private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();

    @Override
    public String toString() {
        return "AudioPlayerService";
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "Unbound");
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the PlayQueueManager singleton first, so queue callbacks stop reaching
        // this service. It then removes the Cast listener and releases the player and resources.
        PlayQueueManager.getInstance().unRegisterListener(this);
        stopForeground(true);
        try {
            if (mSessionManager != null)
                mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseResources();
        Logger.d(TAG, "onDestroyed");
    }

    /**
     * Returns null while no player is built.
     */
    public AudioPlayer getCurrentPlayer() {
        return mAudioPlayer;
    }

    /**
     * Start and resume hand an existing local player's episode to a new CastPlayer, and ending
     * hands it back to a new CompatAudioPlayer. When no player is loaded, start and resume have
     * nothing to hand over.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener<Session> {
        @Override
        public void onSessionStarting(Session session) {
            Logger.d(TAG, "onSessionStarting");

        }

        @Override
        public void onSessionStarted(Session session, String s) {
            Logger.d(TAG, "onSessionStarted");
            if (mAudioPlayer != null) {
                // Playback continues on the Cast device only if the local player was playing when
                // the session started.
                AudioPlayer player = new CastPlayer(AudioPlayerService.this, (CastSession) session);
                switchPlaybackMode(player, mAudioPlayer.isPlaying());
                Logger.d(TAG, "Player switched");
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            Logger.d(TAG, "onSessionStartFailed");
        }

        @Override
        public void onSessionEnding(Session session) {
            Logger.d(TAG, "onSessionEnding");
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            Logger.d(TAG, "onSessionResumed");
            if (mAudioPlayer != null) {
                AudioPlayer player = new CastPlayer(AudioPlayerService.this, (CastSession) session);
                switchPlaybackMode(player, mAudioPlayer.isPlaying());
                Logger.d(TAG, "Player switched");
            }
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            Logger.d(TAG, "onSessionResumeFailed");
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
            Logger.d(TAG, "onSessionSuspended");
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            Logger.d(TAG, "onSessionEnded");
            try {
                // Local playback starts again only if the outgoing player reported MEDIA_PLAYING;
                // exceptions during the handover are logged.
                AudioPlayer player = CompatAudioPlayer.create(AudioPlayerService.this);
                switchPlaybackMode(player, mAudioPlayer.getStatus() == MEDIA_PLAYING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionResuming(Session session, String s) {
            Logger.d(TAG, "onSessionResuming");
        }
    }

    /**
     * Status and position are read before the old player is stopped, then transferred to the new
     * one, which is installed only when the old player has an episode. Example: local playback at
     * 120000 ms is playing when a Cast session starts; the CastPlayer gets position 120000 and,
     * with resumePlaying true, starts. PLAYING without resumePlaying prepares and leaves
     * foreground, PAUSED or BUFFERING prepares, and any other status installs the player without
     * starting it.
     */
    public void switchPlaybackMode(AudioPlayer player, boolean resumePlaying) {
        if (player != null) {
            int oldState = mAudioPlayer.getStatus();
            int pos = mAudioPlayer.getTrackCurrentTime();
            mAudioPlayer.stopPlayback(true);
            player.setAudioPlayerListener(this);
            player.setCurrentPosition(pos);
            Episode currentSong = mAudioPlayer.getCurrentEpisode();

            if (currentSong != null) {
                mAudioPlayer = player;
                switch (oldState) {
                    case MEDIA_PLAYING:
                        if (resumePlaying) {
                            acquireResources();
                            mAudioPlayer.startPlayback(currentSong);
                            break;
                        } else {
                            acquireResources();
                            mAudioPlayer.prepare(currentSong);
                            stopForeground(true);
                        }
                        break;
                    case MEDIA_PAUSED:
                    case MEDIA_BUFFERING:
                        acquireResources();
                        mAudioPlayer.prepare(currentSong);
                }
            }
        }
    }

    public PlaybackHandler getPlaybackHandler() {
        return mPlaybackHandler;
    }

    public QueueCacheHandler getQueueCacheHandler() {
        return mQueueCacheHandler;
    }

    public void setPendingWidgetRequest(boolean pendingWidgetRequest) {
        mPendingWidgetRequest = pendingWidgetRequest;
    }

    /**
     * Media button events delivered to the session go to MediaButtonReceiver.handleIntent, whose
     * result tells the session whether the event was consumed.
     */
    public class MediaSessionCallBack extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return MediaButtonReceiver.handleIntent(AudioPlayerService.this, mediaButtonEvent);
        }
    }

    /**
     * A single binder instance is returned from every onBind.
     */
    private final IBinder mBinder = new LocalBinder();

}
