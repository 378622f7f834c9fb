/*
 * Plays a local MP3 episode by decoding it with MPG123, passing the 16-bit PCM through Sonic to
 * change speed, and writing the result to a streaming AudioTrack. init opens the decoder, builds
 * the track and Sonic from the file's sample rate and channel count, and applies a pending seek.
 * startPlayback then runs this object on a new thread whose loop decodes, stretches and writes
 * until end of stream, a pause or a stop request. The loop and the calling thread share mSeekTo,
 * mIsPaused and mToStop as flags, and the loop's listener callbacks are posted to the main looper.
 * stop tears down all three objects, so playing again goes through init.
 */
package com.brisarix.zcast.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.provider.feeds.ProviderHelper;

/**
 * Plays MP3 files, decoding with MPG123 and time stretching with Sonic.
 * Plays one episode at a time: a background thread decodes, stretches and writes audio, while
 * listener callbacks are posted to the main looper.
 */
public class NativeAudioPlayer extends AudioPlayer implements Runnable {

    public static final String TAG = NativeAudioPlayer.class.getSimpleName();
    private Context mContext;
    private boolean mIsPaused = false;
    private Episode mEpisode;
    private Handler mHandler;

    //Decoder
    private MPG123 mMPG123;

    //Time stretching
    private Sonic mSonic;

    //Android's Audio Track
    private AudioTrack mAudioTrack;

    /**
     * Pending seek target. seekTo, seekForward, seekBackward and notifyPaused store seconds, which
     * the playback loop applies; setCurrentPosition stores the raw value, which init divides by
     * 1000 before use.
     */
    private Float mSeekTo;
    /**
     * Set by stopPlayback to end the loop; stop clears it so the next run is not ended at once.
     */
    private boolean mToStop = false;
    /**
     * Passed on to OnPlaybackStopped.
     */
    private boolean mHasNext = false;
    private boolean mShouldStart;
    /**
     * Only speed ever changes; pitch and rate stay at 1.0 and are only handed to Sonic.
     */
    private float speed = 1.0f, pitch = 1.0f, rate = 1.0f;
    private AudioPlayerListener mAudioPlayerListener;

    public NativeAudioPlayer(Context ctx) {
        mContext = ctx;
    }

    private void init(Episode episode) {
        mEpisode = episode;
        mShouldStart = false;
        speed = (float) episode.getPlaybackSpeed();

        // A stored speed of exactly 1.0 is treated as unset, so the global setting applies: an
        // episode at 1.0 with a global 1.5 plays at 1.5.
        if ( speed == 1.0f ) {
            speed = AppSetting.getGlobalSpeed(mContext);
        }

        Logger.d(TAG, "mSeekPosition: " + mSeekTo);
        if ( mSeekTo != null && mSeekTo != 0f ) {
            // Converts milliseconds to seconds, e.g. 90000 becomes 90; zero is left as is.
            mSeekTo = mSeekTo / 1000;
        }
        mHandler = new Handler(Looper.getMainLooper());
        mMPG123 = new MPG123(mEpisode.getFilePath());
        Logger.d(TAG, "seekTo: " + mSeekTo + " mMPG123.getDuration()=" + mMPG123.getDuration());
        if ( mSeekTo != null ) {
            if ( mSeekTo < mMPG123.getDuration() ) {
                if (mMPG123.getDuration() - mSeekTo > 10 * 60F) {
                    mMPG123.seek(mSeekTo);
                }
                // A target inside the track is consumed here so the playback loop does not seek
                // again; one past the end stays pending.
                mSeekTo = null;
            }
        }

        // The output track and Sonic must match the decoded stream's sample rate and channel
        // count.
        int rate = mMPG123.getRate();
        int channel = mMPG123.getNumChannels();
        mAudioTrack = initAudioTrack(rate, channel);
        initSonic(rate, channel);

        Logger.d(TAG, "should start: " + mShouldStart);
        if ( mShouldStart ) {
            new Thread(this).start();
        } else {
            // Prepared playback reports readiness here; startPlayback starts the loop thread
            // itself after init returns.
            if ( mAudioPlayerListener != null ) {
                mAudioPlayerListener.OnPlayerReady(this);
            }
        }
    }

    private void initSonic(int sampleRate, int channels) {
        mSonic = new Sonic(sampleRate, channels);
        mSonic.setSpeed(speed);
        mSonic.setPitch(pitch);
        mSonic.setRate(rate);
    }

    /**
     * Loop thread body, started by startPlayback and resumePlayback. It runs until end of stream,
     * mIsPaused or mToStop, then reports which one ended it.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mAudioTrack.play();
        // Cleared before the loop test so a resumed run enters the loop.
        mIsPaused = false;
        notifyStarted();
        // Starts at 2048 bytes and grows when Sonic has a larger stretched chunk ready.
        byte[] modifiedSamples = new byte[2048];
        final short[] pcm = new short[512];
        boolean done = false;
        while (!mToStop && !mIsPaused) {
            // Seeks requested from other threads are applied here, between decode calls; a target
            // at or past the duration stays pending.
            if ( mSeekTo != null && mSeekTo < mMPG123.getDuration() ) {
                mMPG123.seek(mSeekTo);
                mSeekTo = null;
            }
            //Decode
            int numRead = mMPG123.readSamples(pcm, 0, pcm.length);
            // Zero samples marks end of stream; this pass still drains Sonic and writes the tail
            // before the loop breaks.
            if ( numRead == 0 ) {
                done = true;
                Logger.d(TAG, " Setting done=true");
            }
            byte[] byteBuffer = mMPG123.toByte(pcm);

            //Time Stretch
            if ( numRead > 0 ) {
                // Each 16-bit sample is two bytes, so 512 samples feed 1024 bytes.
                mSonic.putBytes(byteBuffer, numRead * 2);
            } else {
                // Flushing makes Sonic release the audio it still holds so the tail is not lost.
                mSonic.flush();
            }

            int availableBytes = mSonic.availableBytes();
            //Receive stretched bytes
            if ( availableBytes > 0 ) {
                if(modifiedSamples.length < availableBytes) {
                    modifiedSamples = new byte[availableBytes];
                }
                mSonic.receiveBytes(modifiedSamples, availableBytes);
                mAudioTrack.write(modifiedSamples, 0, availableBytes);
            }

            if ( done ) {
                break;
            }
        }

        Logger.d(TAG , "Loop Terminated");
        // End of stream releases everything on this thread before reporting completion; a pause
        // keeps the decoder and track so resumePlayback can continue; a stop request leaves
        // teardown to notifyStopped on the main thread.
        if ( done ) {
            stop();
            notifyComplete();
        } else if ( mIsPaused ) {
            mSonic.flush();
            notifyPaused();
        } else {
            notifyStopped();
        }
    }

    private void notifyPaused() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( mAudioPlayerListener != null ) {
                    // The cast applies before the multiply, so this is whole seconds in
                    // milliseconds: 12.7 s gives 12000.
                    int position = (int) mMPG123.getPosition() * 1000;
                    // The playback loop seeks in seconds, so the resume point is kept in seconds.
                    mSeekTo = position / 1000f;
                    mAudioPlayerListener.OnPlaybackPaused(NativeAudioPlayer.this, position);
                }
                Logger.d(TAG, " Paused ");
            }
        });
    }

    private void notifyStarted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if ( mAudioPlayerListener != null ) {
                    mAudioPlayerListener.OnPlaybackStarted(NativeAudioPlayer.this);
                }
                Logger.d(TAG, " notifyStarted ");
            }
        });
    }

    private void notifyStopped() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "notifyStopped");
                if ( mAudioPlayerListener != null ) {
                    // Teardown here yields the last position and the length, both in milliseconds,
                    // for the callback.
                    int[] infos = stop();
                    mAudioPlayerListener.OnPlaybackStopped(NativeAudioPlayer.this, infos[0], infos[1], mHasNext);
                }
            }
        });
    }

    private void notifyComplete() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "notifyComplete");
                if ( mAudioPlayerListener != null ) {
                    mAudioPlayerListener.OnPlaybackComplete(NativeAudioPlayer.this);
                }
            }
        });
    }

    @Override
    public void startPlayback(Episode episode) {
        // Flags are reset before init so an earlier pause or stop request cannot end the new loop.
        mShouldStart = true;
        mIsPaused = false;
        mToStop = false;
        init(episode);
        new Thread(this).start();
    }

    @Override
    public void prepare(Episode episode) {
        mShouldStart = false;
        init(episode);
    }

    @Override
    public void pausePlayback() {
        // The loop sees the flag after its current write, exits and posts OnPlaybackPaused.
        mAudioTrack.pause();
        mIsPaused = true;
    }

    @Override
    public void resumePlayback() {
        // A live track means the loop ended on pause, so a new thread continues from the decoder's
        // current position; a null track means stop has torn everything down, so the episode is
        // reopened.
        if ( mAudioTrack != null ) {
            new Thread(this).start();
            mIsPaused = false;
            if ( mAudioPlayerListener != null ) {
                mAudioPlayerListener.OnPlaybackStarted(this);
            }
        } else {
            startPlayback(mEpisode);
        }
    }

    @Override
    public void seekForward(int forwardMillis) {
        // Milliseconds are cut to whole seconds by integer division: 1500 ms moves forward 1 s,
        // 800 ms not at all.
        mSeekTo = mMPG123.getPosition() + (forwardMillis / 1000);
    }

    @Override
    public void seekBackward(int backwardMillis) {
        mSeekTo = mMPG123.getPosition() - (backwardMillis / 1000);
    }

    @Override
    public void seekTo(int seek) {
        // Stored in seconds for the loop: 90500 becomes 90.5.
        mSeekTo = seek / 1000.0f;
    }

    @Override public boolean playbackRateSupported() {
        return true;
    }
    @Override
    public Episode getCurrentEpisode() {
        return mEpisode;
    }

    @Override
    public float getCurrentSpeed() {
        // 0 when nothing is prepared or after stop.
        return mSonic != null ? mSonic.getSpeed() : 0.0f;
    }

    @Override
    public void release() {

    }

    @Override
    public void setCurrentPosition(int position) {
        mSeekTo = (float) position;
        Logger.d(TAG, "setting mSeekTo="+mSeekTo);
    }

    @Override
    public int getStatus() {
        // 0 means neither playing nor paused.
        return isPlaying()  ? Constants.MEDIA_PLAYING :
                isPaused() ? Constants.MEDIA_PAUSED :
                        0;
    }

    @Override
    public void setPlaybackRate(double playbackRate) {
        Logger.d(TAG, "Rate:" + playbackRate);
        // Needs a prepared player, since mSonic is null before init and after stop. The speed is
        // read back from Sonic so the stored value matches what plays.
        mSonic.setSpeed((float) playbackRate);
        speed = mSonic.getSpeed();

        ContentValues episodeValues = new ContentValues();
        episodeValues.put("PLAYBACK_SPEED", speed);
        // Saved to the provider and the episode so the next init starts at this speed.
        ProviderHelper.updateEpisode(mEpisode.getId(), episodeValues);

        mEpisode.setPlaybackSpeed(speed);
        if ( mAudioPlayerListener != null ) {
            mAudioPlayerListener.OnPlaybackRateChanged(this, mSonic.getSpeed());
        }
    }

    @Override
    public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
        mAudioPlayerListener = audioPlayerListener;
    }

    @Override
    public void stopPlayback(boolean hasNext) {
        mHasNext = hasNext;
        mToStop = true;
        Logger.d(TAG, "stopping...");
        // A paused player has no running loop to post the stop, so it is posted here.
        if ( mIsPaused ) {
            notifyStopped();
        }
    }

    private int[] stop() {
        try {
            // Both values need the decoder, so they are read before it is closed; the position is
            // truncated to whole seconds before scaling to milliseconds.
            int currentPosition = (int) mMPG123.getPosition() * 1000;
            int length = getTrackLength();

            Logger.d(TAG, "Destroying Decoder, Sonic and Audio Track");
            if ( mAudioTrack != null ) {
                mAudioTrack.stop();
                mAudioTrack.release();
                mAudioTrack = null;
            }

            if ( mSonic != null ) {
                mSonic.flush();
                mSonic.close();
                mSonic = null;
            }

            if ( mMPG123 != null ) {
                mMPG123.close();
                mMPG123 = null;
            }

            // Reset so a later run starts unpaused and not already stopping; on any exception the
            // caller gets zeros instead.
            mIsPaused = false;
            mToStop = false;
            Logger.d(TAG, "Decoder, Sonic and Audio Track are destroyed successfully");

            return new int[]{currentPosition, length};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{0, 0};
    }

    @Override
    public boolean isPlaying() {
        // A null track, before init or after stop, counts as not playing.
        return mAudioTrack != null ? mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING : false;
    }

    @Override
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public int getTrackCurrentTime() {
        return mMPG123 != null ? (int) mMPG123.getPosition() * 1000 : 0;
    }

    @Override
    public int getTrackLength() {
        // Seconds are scaled before the cast: 245.6 s gives 245600.
        return mMPG123 != null ? (int) (mMPG123.getDuration() * 1000.0f) : 0;
    }

    private int findFormatFromChannels(int numChannels) {
        // -1 is returned for channel counts other than one or two.
        int format = -1;
        switch (numChannels) {
            case 1: // One Channel
                format = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2: // Two Channels
                format = AudioFormat.CHANNEL_OUT_STEREO;
                break;
        }
        return format;
    }

    public AudioTrack initAudioTrack(int rate, int numChannels) {
        int format = findFormatFromChannels(numChannels);
        // The buffer is four times the platform minimum for 16-bit PCM at this rate and channel
        // layout.
        int minBufferSize = AudioTrack.getMinBufferSize(rate, format, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, rate, format,
                AudioFormat.ENCODING_PCM_16BIT, (4 * minBufferSize), AudioTrack.MODE_STREAM);
    }
}
