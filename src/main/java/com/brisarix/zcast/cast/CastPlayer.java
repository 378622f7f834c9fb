/*
 * Implements the AudioPlayer contract for a cast device by passing each call to the session's
 * RemoteMediaClient. The listener is told as soon as a command is sent, not when the device
 * confirms it. An episode becomes a MediaInfo built from its link, type, duration and title/artist
 * metadata. It is loaded at the position stored by setCurrentPosition, and that position is used
 * once and then reset. Status, length and position are read live from the client, so they show
 * whatever the device last reported.
 */
package com.brisarix.zcast.cast;

import android.content.Context;

import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.services.AudioPlayerService;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Plays episodes on a cast device through the session's RemoteMediaClient. The device always
 * streams the episode's link, even when it is downloaded, because it cannot read local files.
 * Status codes are the same as CompatAudioPlayer's.
 */
public class CastPlayer extends AudioPlayer {

    /**
     * Taken once from the session given to the constructor; a later session change does not reach
     * this player.
     */
    private final RemoteMediaClient mRemoteMediaClient;
    private Episode mCurrentEpisode;
    /**
     * Milliseconds, used as the start position of the next load.
     */
    private int mCurrentPosition;
    /**
     * Null until setAudioPlayerListener is called, which is why every callback checks it first.
     */
    private AudioPlayerListener mPlayerListener;

    /**
     * The context is the caller's (the service); the player needs only the session.
     */
    public CastPlayer(Context context, CastSession session) {
        mRemoteMediaClient = session.getRemoteMediaClient();
    }

    private void load(Episode episode, boolean autoplay) {
        mCurrentEpisode = episode;
        MediaMetadata metadata = new MediaMetadata();
        metadata.putString(MediaMetadata.KEY_TITLE, episode.getTitle());
        metadata.putString(MediaMetadata.KEY_ARTIST, episode.getBy());
        MediaInfo mediaInfo = new MediaInfo.Builder(episode.getLink())
                .setContentType(episode.getType() != null ? episode.getType() : "audio/mpeg")
                .setStreamDuration(episode.getTotalDurationMillis())
                .setMetadata(metadata)
                .build();
        // The stored start position applies to this one load only. For example,
        // setCurrentPosition(90000) followed by prepare(e) loads at 90 s, and a later
        // startPlayback without a new setCurrentPosition starts at 0.
        mRemoteMediaClient.load(mediaInfo, autoplay, mCurrentPosition);
        mCurrentPosition = 0;
    }

    @Override
    public void startPlayback(Episode toPlay) {
        load(toPlay, true);
        // Reported as soon as the load is requested, before the device has buffered anything.
        if (mPlayerListener != null) {
            mPlayerListener.OnPlaybackStarted(this);
        }
    }

    @Override
    public void prepare(Episode toPlay) {
        load(toPlay, false);
        if (mPlayerListener != null) {
            mPlayerListener.OnPlayerReady(this);
        }
    }

    @Override
    public void pausePlayback() {
        mRemoteMediaClient.pause();
        if (mPlayerListener != null) {
            mPlayerListener.OnPlaybackPaused(this, getTrackCurrentTime());
        }
    }

    @Override
    public void resumePlayback() {
        // While the device still holds media, only play is sent, and playback continues from where
        // the device paused.
        if (mRemoteMediaClient.hasMediaSession()) {
            mRemoteMediaClient.play();
            if (mPlayerListener != null) {
                mPlayerListener.OnPlaybackStarted(this);
            }
        } else if (mCurrentEpisode != null) {
            // Nothing is loaded on the device any more, so the episode is sent again.
            startPlayback(mCurrentEpisode);
        }
    }

    @Override
    public void stopPlayback(boolean hasNext) {
        // With no media session nothing is stopped, and the listener is not called either.
        if (mRemoteMediaClient.hasMediaSession()) {
            // Read before stop, which clears them on the device.
            int position = getTrackCurrentTime();
            int duration = getTrackLength();
            mRemoteMediaClient.stop();
            if (mPlayerListener != null) {
                mPlayerListener.OnPlaybackStopped(this, position, duration, hasNext);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mRemoteMediaClient.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mRemoteMediaClient.isPaused();
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public int getStatus() {
        // A state with media loaded that is neither playing nor paused falls through to the final
        // return of 0.
        if (!mRemoteMediaClient.hasMediaSession()) {
            return AudioPlayerService.MEDIA_STOPPED;
        } else if (mRemoteMediaClient.isPlaying()) {
            return AudioPlayerService.MEDIA_PLAYING;
        } else if (mRemoteMediaClient.isPaused()) {
            return AudioPlayerService.MEDIA_PAUSED;
        }
        return 0;
    }

    @Override
    public int getTrackLength() {
        // The client reports milliseconds as a long; the int cast holds for streams up to about
        // 24.8 days (2^31 ms).
        return (int) mRemoteMediaClient.getStreamDuration();
    }

    @Override
    public int getTrackCurrentTime() {
        return (int) mRemoteMediaClient.getApproximateStreamPosition();
    }

    @Override
    public void setCurrentPosition(int position) {
        mCurrentPosition = position;
    }

    @Override
    public float getCurrentSpeed() {
        // Rate changes are not supported, so speed is reported as 1 while playing and 0 otherwise.
        return isPlaying() ? 1 : 0;
    }

    @Override
    public void setPlaybackRate(double rate) throws Exception {
        throw new Exception("Feature Not Supported");
    }

    @Override
    public void seekForward(int forwardMillis) {
        // Relative seeks start from the approximate position read at that moment; for example, at
        // 30000 ms seekForward(15000) asks for 45000. Nothing here keeps the target within the
        // track's range.
        mRemoteMediaClient.seek(getTrackCurrentTime() + forwardMillis);
    }

    @Override
    public void seekBackward(int backwardMillis) {
        mRemoteMediaClient.seek(getTrackCurrentTime() - backwardMillis);
    }

    @Override
    public void seekTo(int seek) {
        mRemoteMediaClient.seek(seek);
    }

    @Override
    public Episode getCurrentEpisode() {
        return mCurrentEpisode;
    }

    /**
     * The cast device has its own volume, so local ducking does not apply to it.
     */
    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void setAudioPlayerListener(AudioPlayerListener playerListener) {
        mPlayerListener = playerListener;
    }

    @Override
    public boolean playbackRateSupported() {
        return false;
    }

    /**
     * Stops what the device plays; the session itself stays open.
     */
    @Override
    public void release() {
        mRemoteMediaClient.stop();
    }
}
