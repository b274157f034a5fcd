// Replacement for the part of ExoPlayer 2 that MusicPlayer uses: reads the bytes behind a URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    byte[] read(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
