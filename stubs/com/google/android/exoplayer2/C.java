// Replacement for the part of ExoPlayer 2 that MusicPlayer uses (no served version has
// ExoPlayerFactory): constants.
package com.google.android.exoplayer2;

public final class C {
    public static final int CONTENT_TYPE_MUSIC = 2;
    public static final int USAGE_MEDIA = 1;

    private C() {
    }
}
