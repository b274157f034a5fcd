// Replacement for the part of ExoPlayer 2 that MusicPlayer uses: a source read from one URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ProgressiveMediaSource implements MediaSource {
    private final DataSource dataSource;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource dataSource, Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
    }

    /**
     * Loads the whole resource into memory at once; ExoPlayer's progressive source streams it
     * during playback.
     */
    @Override
    public byte[] load() throws IOException {
        return dataSource.read(uri);
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(dataSourceFactory.createDataSource(), uri);
        }
    }
}
