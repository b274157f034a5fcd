/*
 * Called when a playing track ends; its exceptions are sent to Unity.
 */
package com.zenvanex.soundboothplayer.player;

public interface IJukeBoxForPlayerStateChanged {
    void onEndToPlayOneMusic() throws Exception;
}
