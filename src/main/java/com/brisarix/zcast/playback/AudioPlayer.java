/*
 * Defines the playback contract that the app's players implement, plus a listener interface
 * through which a player reports state changes to its owner. Positions and lengths are integers;
 * CompatAudioPlayer passes MediaPlayer milliseconds.
 */
package com.brisarix.zcast.playback;

import com.brisarix.zcast.model.Episode;

public abstract class AudioPlayer {

    /**
     * CompatAudioPlayer invokes each of these only after setAudioPlayerListener has supplied a
     * non-null listener.
     */
    public interface AudioPlayerListener {

        public void OnPlaybackStarted(AudioPlayer player);

        public void OnBuffering(AudioPlayer player);

        public void OnPlaybackStopped(AudioPlayer player, int currentPosition, int length, boolean hasNext);

        public void OnPlayerReady(AudioPlayer player);

        public void OnPlaybackPaused(AudioPlayer player, int currentPosition);

        public void OnPlaybackRateChanged(AudioPlayer player, float playbackrate);

        public void OnPlaybackComplete(AudioPlayer player);

        public void OnPlaybackError(String error);
    }

    public abstract void startPlayback(Episode toPlay);

    public abstract void prepare(Episode toPlay);

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    public abstract void stopPlayback(boolean hasNext);

    public abstract boolean isPlaying();

    public abstract boolean isPaused();

    public abstract boolean isBuffering();

    public abstract int getStatus();

    public abstract int getTrackLength();

    public abstract int getTrackCurrentTime();

    public abstract void setCurrentPosition(int position);

    public abstract float getCurrentSpeed();

    /**
     * Check playbackRateSupported first. An implementation may throw when it cannot change rates,
     * as CompatAudioPlayer does on every call.
     */
    public abstract void setPlaybackRate(double rate) throws Exception;

    public abstract void seekForward(int forwardMillis);

    public abstract void seekBackward(int backwardMillis);

    public abstract void seekTo(int seek);

    public abstract Episode getCurrentEpisode();

    public abstract void setVolume(float left, float right);

    public abstract void setAudioPlayerListener(AudioPlayerListener playerListener);

    public abstract boolean playbackRateSupported();

    public abstract void release();

}
