// Replacement for the part of ExoPlayer 2 that MusicPlayer uses: a source the player reads whole.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    byte[] load() throws IOException;
}
