/*
 * Plays an episode through Android's MediaPlayer, either from its downloaded file or by streaming
 * its link, and reports progress through the AudioPlayerListener. startPlayback builds a fresh
 * player and prepares it asynchronously; playback starts in the shared prepared callback. prepare
 * readies a downloaded file without starting it. stopPlayback releases the player and sets it to
 * null, so resumePlayback then rebuilds it through startPlayback. A position stored with
 * setCurrentPosition is used by a later prepared callback, and playback rate changes are not
 * supported.
 */
package com.brisarix.zcast.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.utilities.Logger;

import java.io.File;

public class CompatAudioPlayer extends AudioPlayer implements MediaPlayer.OnErrorListener {

    public static final String TAG = CompatAudioPlayer.class.getSimpleName();
    /**
     * Null before first use, after stopPlayback and after prepare on a streamed episode; most
     * getters treat null as stopped.
     */
    private MediaPlayer mMediaPlayer;
    private Episode mCurrentEpisode;
    private boolean mIsPaused = false;

    /**
     * Position in milliseconds to seek to once the next player is prepared; it is cleared to 0
     * after it is applied.
     */
    private int mCurrentPosition;
    /**
     * True from the start of a streamed startPlayback until its prepared callback runs. While it
     * is set, getStatus reports buffering before checking anything else about the player.
     */
    private boolean mIsBuffering;
    private boolean mReadyState;
    private Context mContext;

    private AudioPlayerListener mPlayerListener;

    public static CompatAudioPlayer create(Context context) {
        return new CompatAudioPlayer(context);
    }

    private CompatAudioPlayer(Context context) {
        mContext = context;
        mReadyState = false;
    }

    @Override
    public void startPlayback(Episode toPlay) {

        mCurrentEpisode = toPlay;

        Uri streamUri;
        if (toPlay.isDownloaded()) {
            streamUri = Uri.fromFile(new File(toPlay.getFilePath()));
            mIsBuffering = false;
        } else {
            streamUri = Uri.parse(toPlay.getLink());
            mIsBuffering = true;
        }

        // -1 marks that no earlier player existed. Otherwise the old player's audio session id is
        // read before release and given to the new player, so both use the same session.
        int sessionID = -1;
        if (mMediaPlayer != null) {
            try {
                sessionID = mMediaPlayer.getAudioSessionId();
                // A failure while reading the id or releasing is only printed, so a broken old
                // player does not stop the new one from being built.
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mMediaPlayer = new MediaPlayer();

        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);

        if (sessionID != -1) {
            mMediaPlayer.setAudioSessionId(sessionID);
        }

        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(this);

        try {
            mMediaPlayer.setDataSource(mContext.getApplicationContext(), streamUri);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once. Playback begins later in mOnPreparedListener, and a
            // preparation failure arrives through onError, not through this catch.
            mMediaPlayer.prepareAsync();
            // OnBuffering is reported only for streamed episodes, after preparation has been
            // requested.
            if (mIsBuffering && mPlayerListener != null) {
                mPlayerListener.OnBuffering(this);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            if (mPlayerListener != null) {
                mPlayerListener.OnPlaybackError("Failed to start playback, Unknown error.");
            }
        }
    }

    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mPlayerListener != null) {
                mPlayerListener.OnPlaybackComplete(CompatAudioPlayer.this);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {

            mIsBuffering = false;

            // Resume from the stored position unless it lies within the last 5 seconds
            if (mCurrentPosition > 0 && mCurrentPosition < mp.getDuration() && mp.getDuration() - mCurrentPosition > 5000) {
                // Example: a stored 120000 with a duration of 600000 seeks to 120000 and clears
                // the stored value. A stored 598000 leaves only 2000 ms, so playback starts at 0
                // and the stored value is kept.
                mMediaPlayer.seekTo(mCurrentPosition);
                mCurrentPosition = 0;
            }

            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.start();
            if (mPlayerListener != null) {
                mPlayerListener.OnPlaybackStarted(CompatAudioPlayer.this);
            }
        }
    };

    @Override
    public void prepare(Episode song) {

        mCurrentEpisode = song;

        Uri streamUri;
        boolean newBuffering;

        if (mCurrentEpisode.isDownloaded()) {
            streamUri = Uri.fromFile(new File(song.getFilePath()));
            newBuffering = false;
        } else {
            streamUri = Uri.parse(mCurrentEpisode.getLink());
            newBuffering = true;
        }

        if (mMediaPlayer != null) {
            // Unlike startPlayback, no audio session id is carried over to the new player. The
            // released player is dropped, so a streamed episode is built afresh on resume.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // A downloaded file is opened with MediaPlayer.create, which returns an already prepared
        // player, or null on failure, and nothing is started. A streamed episode only gets
        // OnPlayerReady and leaves the player null, so a later resumePlayback streams it through
        // startPlayback.
        if (!newBuffering) {
            mMediaPlayer = MediaPlayer.create(mContext, streamUri);

            if (mMediaPlayer != null) {
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // Marking the player paused lets getStatus report MEDIA_PAUSED for a
                        // player that is prepared but not started.
                        mIsPaused = true;

                        // Here any positive stored position is applied, without the near-end check
                        // used when starting playback.
                        if (mCurrentPosition > 0) {
                            mMediaPlayer.seekTo(mCurrentPosition);
                            mCurrentPosition = 0;
                        }

                        mMediaPlayer.setOnCompletionListener(onCompletionListener);

                        if (null != mPlayerListener) {
                            mPlayerListener.OnPlayerReady(CompatAudioPlayer.this);
                        }
                    }
                });

            } else if (null != mPlayerListener) {
                mPlayerListener.OnPlaybackError("Failed to start playback, Unknown error.");
            }
        } else if (null != mPlayerListener) {
            // No player exists at this point for a streamed episode, but the listener is told it
            // is ready anyway.
            mPlayerListener.OnPlayerReady(this);
        }
    }

    @Override
    public void pausePlayback() {
        if (null != mMediaPlayer) {
            mMediaPlayer.pause();
            mIsPaused = true;
            mReadyState = false;

            if (null != mPlayerListener) {
                // The position is read after the pause, so it is where playback stopped, in
                // milliseconds.
                mPlayerListener.OnPlaybackPaused(CompatAudioPlayer.this, mMediaPlayer.getCurrentPosition());
            }
        }
    }

    @Override
    public void resumePlayback() {
        if (null != mMediaPlayer) {
            mIsPaused = false;
            try {
                Logger.d(TAG, "Player position=" + mMediaPlayer.getDuration() + " Episode paused at=" + mCurrentEpisode.getPausedAt());
                mMediaPlayer.start();
                if (null != mPlayerListener) {
                    mPlayerListener.OnPlaybackStarted(CompatAudioPlayer.this);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                if (null != mPlayerListener) {
                    mPlayerListener.OnPlaybackError("Failed to start playback, Unknown error.");
                }
            }

        } else {
            // With no player, for example after stopPlayback or after prepare on a streamed
            // episode, resuming builds and prepares a new player from the current episode. A
            // stored position is applied in its prepared callback.
            startPlayback(mCurrentEpisode);
        }
    }

    @Override
    public void seekForward(int forwardMillis) {
        // Example: at 30000 ms, seekForward(15000) seeks to 45000. The target is passed on without
        // clamping to the track length.
        mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() + forwardMillis);
    }

    @Override
    public void seekBackward(int backwardMillis) {
        mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - backwardMillis);
    }

    @Override
    public void seekTo(int seek) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(seek);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlaybackRate(final double rate) throws Exception {
        throw new Exception("Feature Not Supported");
    }

    @Override
    public synchronized void stopPlayback(boolean hasNext) {

        try {
            if (mMediaPlayer != null) {
                int pausedAt = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                mMediaPlayer.release();
                // A released player cannot be used again; resume builds a new one.
                mMediaPlayer = null;
                mIsPaused = false;
                if (null != mPlayerListener) {
                    mPlayerListener.OnPlaybackStopped(CompatAudioPlayer.this, pausedAt, duration, hasNext);
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {

        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                return true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isBuffering() {
        return mIsBuffering;
    }

    @Override
    public int getStatus() {

        // Checks run in order: no player, buffering, playing, paused. A player that matches none
        // of these, or a call that throws, yields 0.
        try {
            if (mMediaPlayer == null) {
                return AudioPlayerService.MEDIA_STOPPED;
            } else if (mIsBuffering) {
                return AudioPlayerService.MEDIA_BUFFERING;
            } else if (mMediaPlayer.isPlaying()) {
                return AudioPlayerService.MEDIA_PLAYING;
            } else if (mIsPaused) {
                return AudioPlayerService.MEDIA_PAUSED;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public boolean isInReadyState() {
        return mReadyState;
    }

    @Override
    public void setVolume(final float left, final float right) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public int getTrackLength() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getDuration();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getAudioSessionId() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getAudioSessionId();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return -4;
    }

    @Override
    public boolean playbackRateSupported() {
        return false;
    }

    @Override
    public Episode getCurrentEpisode() {
        return mCurrentEpisode;
    }

    @Override
    public float getCurrentSpeed() {
        // Reports 1 while playing and 0 otherwise, since rate changes are unsupported.
        return isPlaying() ? 1 : 0;
    }

    @Override
    public void setAudioPlayerListener(AudioPlayerListener listener) {
        mPlayerListener = listener;
    }

    @Override
    public int getTrackCurrentTime() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("CompatAudioPlayer ", "onError What: " + what + " Extra: " + extra);
        mp.release();
        return true;
    }

    @Override
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    @Override
    public void release() {
        // Unlike stopPlayback, no position is reported to the listener here.
        if (null != mMediaPlayer) {
            mMediaPlayer.release();
            Logger.d(TAG, "mMediaPlayer released.");
        }
    }

}
