// Replacement for the part of ExoPlayer 2 that MusicPlayer uses: the error a listener is told of.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
