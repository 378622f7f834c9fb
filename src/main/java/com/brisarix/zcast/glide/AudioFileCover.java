/*
 * Pairs an episode with its file path, copied once at construction, as the model Glide loads cover
 * art for.
 */
package com.brisarix.zcast.glide;

import com.brisarix.zcast.model.Episode;

public class AudioFileCover {

    final String path;
    final Episode mEpisode;

    public AudioFileCover(Episode episode) {
        this.mEpisode = episode;
        this.path = episode.getFilePath();
    }
}
