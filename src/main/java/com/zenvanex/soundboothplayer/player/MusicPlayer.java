/*
 * Wraps a single ExoPlayer instance: tracks arrive as data URIs built from decoded bytes and are
 * prepared as progressive media, and playback is started or held through the play-when-ready flag,
 * with positions converted between seconds and milliseconds.
 */
package com.zenvanex.soundboothplayer.player;

import android.content.Context;
import android.net.Uri;

import com.zenvanex.soundboothplayer.helper.MusicDecoder;
import com.zenvanex.soundboothplayer.helper.SoundboothDebug;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public class MusicPlayer {

    private final String PREFIX_DATA_URI_SCHEME_MP3 = "data:audio/mpeg;base64,";

    private SimpleExoPlayer exoPlayer;

    private final ProgressiveMediaSource.Factory mediaSourceFactory;

    public MusicPlayer(Context context, Player.EventListener eventListener) {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context);
        exoPlayer.addListener(eventListener);

        // Data sources use a user agent built from this class's package name; audio is tagged as
        // media music and ExoPlayer is told to handle audio focus itself.
        final String userAgent = Util.getUserAgent(context, getClass().getPackage().getName());
        final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build();
        exoPlayer.setAudioAttributes(audioAttributes, true);
    }

    /**
     * The decoded bytes become text in the platform default charset and follow the MP3 base64 data
     * URI prefix, so they must already be base64 text.
     */
    public String makeUrlForMusicDataUriScheme(byte[] encodedmusic) {
        byte[] decode = MusicDecoder.Decode(encodedmusic, 1);
        String decodeStr = new String(decode);
        return PREFIX_DATA_URI_SCHEME_MP3 + decodeStr;
    }

    public void play(Uri uri) throws IOException {
        prepareToPlay(uri);
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Replaces the current source but leaves the play-when-ready flag as it was, so the new track
     * starts paused only if the player was already paused.
     */
    public void prepareToPlay(Uri uri) throws IOException {
        final MediaSource mediaSource = mediaSourceFactory.createMediaSource(uri);
        exoPlayer.prepare(mediaSource);
    }

    public void resume() {
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * True only when playback is wanted and the player is buffering or ready; an idle or ended
     * player reports false even while play-when-ready is still set.
     */
    public boolean isNowPlaying() {
        int playbackState = exoPlayer.getPlaybackState();
        return exoPlayer.getPlayWhenReady() && (playbackState == Player.STATE_BUFFERING
                || playbackState == Player.STATE_READY);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public float getCurrentPlaySec() {
        // Milliseconds to seconds, so 1500 ms gives 1.5.
        return exoPlayer.getCurrentPosition() * .001f;
    }

    public void setCurrentPlaySec(float currentPlaySec) {
        // Seconds to milliseconds, truncated, so 2.75 s seeks to 2750 ms.
        exoPlayer.seekTo((long) (currentPlaySec * 1000));
    }

    public void setVolume(int volume) {
        // Scales by a tenth, so 10 gives ExoPlayer's full gain of 1.0 and 7 gives 0.7.
        final float newVolume = volume * .1f;
        SoundboothDebug.showDebugLog("setVolume to " + String.valueOf(newVolume));
        exoPlayer.setVolume(newVolume);
    }

    public void finish() {
        // After release this player cannot be used again.
        exoPlayer.release();
    }

}
