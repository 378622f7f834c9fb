/*
 * Adds one component to Glide: AudioFileCover models are turned into InputStreams by
 * AudioFileCoverLoader's factory. No builder options are changed.
 */
package com.brisarix.zcast.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Registers AudioFileCoverLoader with Glide. Declared in the manifest as a meta-data entry with
 * the value "GlideModule".
 */
public class AudioFileCoverGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Applied when Glide sets up its modules, so every later AudioFileCover load goes through
        // this factory.
        glide.register(AudioFileCover.class, InputStream.class, new AudioFileCoverLoader.Factory());
    }
}
