// Replacement for the part of ExoPlayer 2 that MusicPlayer uses (no served version has
// ExoPlayerFactory).
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
