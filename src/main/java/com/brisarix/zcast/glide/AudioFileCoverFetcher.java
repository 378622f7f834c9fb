/*
 * Loads cover art for an AudioFileCover as a Glide data fetcher. MediaMetadataRetriever reads the
 * picture embedded in the episode's audio file; when there is none, or reading throws, the app's
 * feed_placeholder drawable is opened as a raw resource instead. Glide asks getId for the cache
 * key, calls loadData for the bytes, then cleanup to close the stream.
 */
package com.brisarix.zcast.glide;

import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioFileCoverFetcher implements DataFetcher<InputStream> {

    private static final String TAG = AudioFileCoverFetcher.class.getSimpleName();
    private final AudioFileCover model;
    /**
     * Holds the stream handed out by loadData so that cleanup can close it afterwards.
     */
    private InputStream stream;

    public AudioFileCoverFetcher(AudioFileCover model) {
        this.model = model;
    }

    @Override
    public String getId() {
        // The file path is the cache key, so episodes with the same file path share one cached
        // cover; a null path is mapped to the empty string.
        return this.model.path == null ? "" : this.model.path;
    }

    @Override
    public InputStream loadData(Priority priority) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this.model.path);
            byte[] rawArt = retriever.getEmbeddedPicture();
            if (rawArt != null) {
                Logger.d(TAG, "EmbeddedPicture found for " + model.mEpisode.getTitle());
                stream = new ByteArrayInputStream(rawArt);
                return stream;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released on both outcomes, including the early return with the embedded picture,
            // because the returned byte array stays usable after the retriever is released.
            retriever.release();
        }
        try {
            return CastBack.getInstance().getResources().openRawResource(R.drawable.feed_placeholder);
        } catch (Exception e) {
            Logger.d(TAG, "Loading app default album art.");
            stream = CastBack.getInstance().getResources().openRawResource(R.drawable.feed_placeholder);
            return stream;
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void cancel() {
        // do nothing
    }

}
