package com.zenvanex.soundboothplayer.player;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.zenvanex.soundboothplayer.helper.ErrorManager;

/**
 * Hands the end of each track to the JukeBox and reports player errors to Unity.
 */
public class MusicPlayerEventReceiver implements Player.EventListener {

    private IJukeBoxForPlayerStateChanged jukeBox;

    public MusicPlayerEventReceiver(IJukeBoxForPlayerStateChanged jukeBox) {
        this.jukeBox = jukeBox;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only the end of a playing track; a pause while ended also reports STATE_ENDED.
        if (playWhenReady && playbackState == Player.STATE_ENDED && jukeBox != null) {
            try {
                jukeBox.onEndToPlayOneMusic();
            } catch (Exception e) {
                ErrorManager.sendErrorToUnity(e);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        ErrorManager.sendErrorToUnity(error);
    }

    public void finish() {
        jukeBox = null;
    }
}
