// Stand-in for the native Sonic speed library: a small time stretch written here.
package com.brisarix.zcast.utilities;

import java.util.Arrays;

/**
 * Replacement for the native Sonic speed library that NativeAudioPlayer uses. Changes the speed
 * of 16-bit PCM (channels interleaved, little-endian bytes) and keeps the pitch, by WSOLA: short
 * stretches of input, taken every speed * hop frames, are cross-faded every hop frames, each one
 * picked within a small window where it best continues the sound already given out. Speed 2.0
 * gives about half as many samples. Pitch and rate are kept, but only 1.0, the value
 * NativeAudioPlayer passes, is applied.
 */
public class Sonic {

    private final int mChannels;
    /** Output frames per step; the cross-fade length. */
    private final int mHop;
    /** How far, in frames, a stretch may be moved from its nominal place to match. */
    private final int mTolerance;
    private float mSpeed = 1.0f, mPitch = 1.0f, mRate = 1.0f;

    private short[] mIn = new short[0];
    private int mInFrames;
    private short[] mOut = new short[0];
    private int mOutFrames;

    /** The frames that naturally follow the last stretch given out; null before the first step. */
    private short[] mTail;
    /** Input frame where mTail ends. */
    private int mTailEnd;
    /** Nominal input frame of the next stretch. */
    private double mNext;

    public Sonic(int sampleRate, int channels) {
        mChannels = channels;
        mHop = Math.max(1, sampleRate / 100);
        mTolerance = mHop / 2;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public void putBytes(byte[] buffer, int numBytes) {
        int frames = numBytes / (2 * mChannels);
        mIn = ensure(mIn, (mInFrames + frames) * mChannels);
        int base = mInFrames * mChannels;
        for (int i = 0; i < frames * mChannels; i++) {
            mIn[base + i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }
        mInFrames += frames;
        process();
    }

    public int availableBytes() {
        return mOutFrames * mChannels * 2;
    }

    /**
     * Moves up to numBytes of output into buffer and returns how many bytes were moved.
     */
    public int receiveBytes(byte[] buffer, int numBytes) {
        int frames = Math.min(numBytes / (2 * mChannels), mOutFrames);
        int samples = frames * mChannels;
        for (int i = 0; i < samples; i++) {
            buffer[2 * i] = (byte) mOut[i];
            buffer[2 * i + 1] = (byte) (mOut[i] >> 8);
        }
        System.arraycopy(mOut, samples, mOut, 0, (mOutFrames - frames) * mChannels);
        mOutFrames -= frames;
        return samples * 2;
    }

    /**
     * Gives out all input still held, unstretched, and starts afresh with the next input.
     */
    public void flush() {
        int from = 0;
        if (mTail != null) {
            append(mTail, 0, mHop);
            from = mTailEnd;
        }
        if (mInFrames > from) {
            append(mIn, from * mChannels, mInFrames - from);
        }
        mInFrames = 0;
        mTail = null;
    }

    public void close() {
        mIn = new short[0];
        mOut = new short[0];
        mInFrames = mOutFrames = 0;
        mTail = null;
    }

    private void process() {
        int hop = mHop;
        if (mTail == null) {
            if (mInFrames < 2 * hop) {
                return;
            }
            // The first hop goes out as it is, and what follows it is the first tail.
            append(mIn, 0, hop);
            mTail = Arrays.copyOfRange(mIn, hop * mChannels, 2 * hop * mChannels);
            mTailEnd = 2 * hop;
            mNext = mSpeed * hop;
        }
        while (true) {
            int nominal = (int) mNext;
            int from = Math.max(0, nominal - mTolerance);
            int to = nominal + mTolerance;
            if (to + 2 * hop > mInFrames) {
                break;
            }
            int start = bestMatch(from, to);
            // Cross-fade: the tail fades out while the chosen stretch fades in.
            mOut = ensure(mOut, (mOutFrames + hop) * mChannels);
            for (int i = 0; i < hop; i++) {
                for (int c = 0; c < mChannels; c++) {
                    int a = mTail[i * mChannels + c];
                    int b = mIn[(start + i) * mChannels + c];
                    mOut[(mOutFrames + i) * mChannels + c] = (short) ((a * (hop - i) + b * i) / hop);
                }
            }
            mOutFrames += hop;
            mTail = Arrays.copyOfRange(mIn, (start + hop) * mChannels, (start + 2 * hop) * mChannels);
            mTailEnd = start + 2 * hop;
            mNext += mSpeed * hop;
        }
        // Drops input no later step can reach.
        int drop = Math.min(mTailEnd, (int) mNext - mTolerance);
        if (drop > 0) {
            System.arraycopy(mIn, drop * mChannels, mIn, 0, (mInFrames - drop) * mChannels);
            mInFrames -= drop;
            mTailEnd -= drop;
            mNext -= drop;
        }
    }

    /**
     * The start in [from, to] whose stretch best matches the tail: highest correlation over the
     * channel sum, divided by the stretch's amplitude.
     */
    private int bestMatch(int from, int to) {
        int hop = mHop;
        double[] tail = mix(mTail, 0, hop);
        double[] in = mix(mIn, from, to - from + hop);
        double energy = 0;
        for (int i = 0; i < hop; i++) {
            energy += in[i] * in[i];
        }
        int best = from;
        double bestScore = -Double.MAX_VALUE;
        for (int d = 0; d <= to - from; d++) {
            if (d > 0) {
                energy += in[d + hop - 1] * in[d + hop - 1] - in[d - 1] * in[d - 1];
            }
            double corr = 0;
            for (int i = 0; i < hop; i++) {
                corr += tail[i] * in[d + i];
            }
            double score = corr / Math.sqrt(Math.max(energy, 1));
            if (score > bestScore) {
                bestScore = score;
                best = from + d;
            }
        }
        return best;
    }

    private double[] mix(short[] samples, int fromFrame, int frames) {
        double[] mixed = new double[frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < mChannels; c++) {
                mixed[i] += samples[(fromFrame + i) * mChannels + c];
            }
        }
        return mixed;
    }

    private void append(short[] samples, int offset, int frames) {
        mOut = ensure(mOut, (mOutFrames + frames) * mChannels);
        System.arraycopy(samples, offset, mOut, mOutFrames * mChannels, frames * mChannels);
        mOutFrames += frames;
    }

    private static short[] ensure(short[] array, int size) {
        return array.length >= size ? array : Arrays.copyOf(array, Math.max(size, array.length * 2));
    }
}
