// Stand-in for the Google Cast framework RemoteMediaClient (play-services-cast-framework), which
// the registry does not serve. There is no receiver device: it keeps the loaded media, the play
// or pause state and the stream position itself, the position advancing with elapsedRealtime
// while playing, so a caller can read back what it sent.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private MediaInfo mMediaInfo;
    private long mPosition;
    /**
     * elapsedRealtime when playback (re)started, -1 while not playing.
     */
    private long mPlayingSince = -1;

    public RemoteMediaClient() {
    }

    /**
     * The change takes effect at once and nothing is returned. The Cast library's load sends the
     * request to the receiver and returns a PendingResult.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        mMediaInfo = mediaInfo;
        mPosition = playPosition;
        mPlayingSince = autoplay ? SystemClock.elapsedRealtime() : -1;
    }

    public void play() {
        if (mMediaInfo != null && !isPlaying()) {
            mPlayingSince = SystemClock.elapsedRealtime();
        }
    }

    public void pause() {
        mPosition = getApproximateStreamPosition();
        mPlayingSince = -1;
    }

    public void seek(long position) {
        mPosition = Math.max(0, position);
        if (isPlaying()) {
            mPlayingSince = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        mMediaInfo = null;
        mPosition = 0;
        mPlayingSince = -1;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public boolean hasMediaSession() {
        return mMediaInfo != null;
    }

    public boolean isPlaying() {
        return mPlayingSince >= 0;
    }

    public boolean isPaused() {
        return mMediaInfo != null && mPlayingSince < 0;
    }

    /**
     * Milliseconds, never past a known duration.
     */
    public long getApproximateStreamPosition() {
        long position = mPosition;
        if (isPlaying()) {
            position += SystemClock.elapsedRealtime() - mPlayingSince;
        }
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public long getStreamDuration() {
        return mMediaInfo != null ? mMediaInfo.getStreamDuration() : 0;
    }
}
