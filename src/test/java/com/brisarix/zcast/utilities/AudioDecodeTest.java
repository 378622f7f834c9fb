/*
 * Pipes the decoder's output through the time-stretcher in chunks of 512 samples, draining Sonic
 * after every put and again after flush. It then compares the sample counts before and after
 * stretching.
 */
package com.brisarix.zcast.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Decodes the 1.5 s, 16 kHz mono tone.mp3 the way NativeAudioPlayer does: MPG123 to PCM, Sonic at
 * speed 2.0, which must give about half the samples.
 */
public class AudioDecodeTest {

    @Test
    public void decodesAndDoublesSpeed() throws Exception {
        String path = new File(getClass().getResource("/tone.mp3").toURI()).getPath();
        MPG123 mpg123 = new MPG123(path);
        assertEquals(16000, mpg123.getRate());
        assertEquals(1, mpg123.getNumChannels());
        assertEquals(1.5f, mpg123.getDuration(), 0.15f);

        Sonic sonic = new Sonic(mpg123.getRate(), mpg123.getNumChannels());
        sonic.setSpeed(2.0f);
        short[] pcm = new short[512];
        byte[] out = new byte[4096];
        int decoded = 0, stretchedBytes = 0, numRead;
        while ((numRead = mpg123.readSamples(pcm, 0, pcm.length)) > 0) {
            decoded += numRead;
            // toByte converts the whole 512-sample buffer, but only numRead × 2 bytes are passed
            // on, so stale samples after a short final read are not fed to Sonic.
            sonic.putBytes(mpg123.toByte(pcm), numRead * 2);
            while (sonic.availableBytes() > 0) {
                stretchedBytes += sonic.receiveBytes(out, out.length);
            }
        }
        sonic.flush();
        while (sonic.availableBytes() > 0) {
            stretchedBytes += sonic.receiveBytes(out, out.length);
        }
        // The clip is mono, so each sample is one frame: 24,000 samples at 16 kHz give a position
        // of 1.5 s.
        assertEquals(mpg123.getPosition(), decoded / 16000f, 0.001f);
        mpg123.close();
        sonic.close();

        assertTrue("decoded " + decoded, Math.abs(decoded - 24000) < 2500);
        // Sonic's output is counted in bytes, and halving it gives samples. With 24,000 samples
        // decoded, about 12,000 are expected, within 5 % of the input (1,200).
        assertEquals(decoded / 2.0, stretchedBytes / 2, decoded * 0.05);
    }
}
