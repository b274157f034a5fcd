// Replacement for the part of ExoPlayer 2 that MusicPlayer uses (no served version has
// ExoPlayerFactory). It reads the MP3 frames of a source with JLayer to learn the track's length,
// and while playWhenReady is set it moves the position on the main looper's clock, telling its
// listeners of each state change. Sound output is a device and is not rebuilt.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

public class SimpleExoPlayer implements Player {
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endOfTrack = this::onEndOfTrack;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    private long positionMs;
    private long startedAtMs;
    private float volume = 1f;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Ignores both arguments; ExoPlayer applies the attributes and, when handleAudioFocus is true,
     * manages audio focus.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    /**
     * Reads and decodes the whole source on the calling thread, so BUFFERING and then READY or
     * IDLE are reported before the call returns; ExoPlayer prepares asynchronously on its playback
     * thread.
     */
    public void prepare(MediaSource mediaSource) {
        handler.removeCallbacks(endOfTrack);
        positionMs = 0;
        setState(STATE_BUFFERING);
        try {
            durationMs = readDurationMs(mediaSource.load());
        } catch (IOException e) {
            setState(STATE_IDLE);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(new ExoPlaybackException(e));
            }
            return;
        }
        setState(STATE_READY);
        schedule();
    }

    private static long readDurationMs(byte[] data) throws IOException {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(data));
        double ms = 0;
        int frames = 0;
        try {
            for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                ms += header.ms_per_frame();
                frames++;
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            throw new IOException("unreadable MP3 data: " + e.getMessage(), e);
        }
        if (frames == 0) {
            throw new IOException("no MP3 frames in the source");
        }
        return (long) ms;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        schedule();
        notifyListeners();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getCurrentPosition() {
        if (isAdvancing()) {
            return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - startedAtMs);
        }
        return positionMs;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, Math.min(durationMs, positionMs));
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
        }
        schedule();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        handler.removeCallbacks(endOfTrack);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private boolean isAdvancing() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void schedule() {
        handler.removeCallbacks(endOfTrack);
        startedAtMs = SystemClock.uptimeMillis();
        if (isAdvancing()) {
            handler.postDelayed(endOfTrack, durationMs - positionMs);
        }
    }

    private void onEndOfTrack() {
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    private void setState(int state) {
        playbackState = state;
        notifyListeners();
    }

    private void notifyListeners() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
