// Stand-in for the native mpg123 decoder library, decoding with the served pure-Java jlayer.
package com.brisarix.zcast.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Replacement for the native mpg123 MP3 decoder binding that NativeAudioPlayer uses, written on
 * the pure Java JLayer decoder (javazoom.jl.decoder). Decodes a file to 16-bit PCM, interleaved
 * by channel. Times are in seconds.
 */
public class MPG123 {

    private final String mPath;
    private final float mDuration;
    private final int mRate;
    private final int mChannels;
    private Bitstream mBitstream;
    private Decoder mDecoder = new Decoder();
    /** A frame header already read but not yet decoded. */
    private Header mPendingHeader;
    /** Decoded samples not yet handed out. */
    private short[] mPcm = new short[0];
    private int mPcmPos;
    private int mPcmLength;
    /** Samples per channel handed out (or skipped by seek) since the start of the file. */
    private long mFramesOut;

    public MPG123(String path) {
        mPath = path;
        try {
            mBitstream = open();
            mPendingHeader = mBitstream.readFrame();
            if (mPendingHeader == null) {
                throw new IOException("No MP3 frame in " + path);
            }
            mRate = mPendingHeader.frequency();
            mChannels = mPendingHeader.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
            // Sizes the stream without the ID3v2 tag in front of the first frame.
            int streamSize = (int) (new File(path).length() - mBitstream.header_pos());
            mDuration = mPendingHeader.total_ms(streamSize) / 1000f;
        } catch (Exception e) {
            throw new RuntimeException("Cannot open MP3 " + path, e);
        }
    }

    private Bitstream open() throws IOException {
        return new Bitstream(new BufferedInputStream(new FileInputStream(mPath)));
    }

    public float getDuration() {
        return mDuration;
    }

    public int getRate() {
        return mRate;
    }

    public int getNumChannels() {
        return mChannels;
    }

    public float getPosition() {
        return (float) mFramesOut / mRate;
    }

    /**
     * Fills buffer from offset with up to length samples (channels interleaved) and returns how
     * many were written; 0 at the end of the file.
     */
    public int readSamples(short[] buffer, int offset, int length) {
        int written = 0;
        while (written < length) {
            if (mPcmPos == mPcmLength && !decodeNextFrame()) {
                break;
            }
            int n = Math.min(length - written, mPcmLength - mPcmPos);
            System.arraycopy(mPcm, mPcmPos, buffer, offset + written, n);
            mPcmPos += n;
            written += n;
        }
        mFramesOut += written / mChannels;
        return written;
    }

    private boolean decodeNextFrame() {
        try {
            Header header = mPendingHeader != null ? mPendingHeader : mBitstream.readFrame();
            mPendingHeader = null;
            if (header == null) {
                return false;
            }
            SampleBuffer output = (SampleBuffer) mDecoder.decodeFrame(header, mBitstream);
            mBitstream.closeFrame();
            mPcmLength = output.getBufferLength();
            if (mPcm.length < mPcmLength) {
                mPcm = new short[mPcmLength];
            }
            System.arraycopy(output.getBuffer(), 0, mPcm, 0, mPcmLength);
            mPcmPos = 0;
            return true;
        } catch (Exception e) {
            // A damaged frame ends decoding like the end of the file.
            return false;
        }
    }

    /**
     * Reopens the file and skips whole frames, without decoding them, up to the given second.
     */
    public void seek(float seconds) {
        try {
            mBitstream.close();
            mBitstream = open();
            mPendingHeader = null;
            mPcmPos = mPcmLength = 0;
            float skippedMs = 0;
            Header header;
            while (skippedMs < seconds * 1000f && (header = mBitstream.readFrame()) != null) {
                skippedMs += header.ms_per_frame();
                mBitstream.closeFrame();
            }
            mFramesOut = (long) (skippedMs / 1000f * mRate);
        } catch (Exception e) {
            throw new RuntimeException("Cannot seek in " + mPath, e);
        }
    }

    /**
     * The whole buffer as 16-bit little-endian PCM bytes, two per sample.
     */
    public byte[] toByte(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    public void close() {
        try {
            mBitstream.close();
        } catch (Exception ignored) {
        }
    }
}
