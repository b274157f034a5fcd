/*
 * Entry points that Unity calls to drive music playback in a bound Android service. initPlayer
 * turns parallel metadata arrays into MusicItem objects, stores them on the shared
 * MusicServiceConnection and binds MusicService, while finish clears that connection and unbinds
 * it. Every other method fetches the JukeBox through the same connection and hands the call on to
 * it. Each method catches any exception and forwards it to Unity through ErrorManager, and methods
 * that return a value then return a fallback instead: ERROR_IDENTIFIER, ERROR_SEC or false.
 */
package com.zenvanex.soundboothplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenvanex.soundboothplayer.helper.ErrorManager;
import com.zenvanex.soundboothplayer.helper.SoundboothDebug;
import com.zenvanex.soundboothplayer.model.MusicItem;
import com.zenvanex.soundboothplayer.player.JukeBox;
import com.zenvanex.soundboothplayer.service.MusicService;
import com.zenvanex.soundboothplayer.service.MusicServiceConnection;
import com.unity3d.player.UnityPlayer;

public class UnityNativeBridge {
    /**
     * Returned by pause, changeNextMusic, changePreviousMusic and getPlayMusic when the JukeBox
     * call throws, so Unity can tell a failure from a real track identifier.
     */
    private static final String ERROR_IDENTIFIER = "ERROR_IDENTIFIER";

    /**
     * Returned by getCurrentPlaySec when reading the position throws.
     */
    private static final float ERROR_SEC = -1.0f;

    /**
     * One connection shared by every method: initPlayer fills and binds it, the playback methods
     * read the JukeBox from it, and finish clears and unbinds it.
     */
    private MusicServiceConnection serviceConnection = new MusicServiceConnection();

    public void initPlayer(String[] identifiers, String[] musicTitles, String[] artistNames, String[] musicFilePathes, String[] jacketFilePathes, int numberOfDataConseidedWithOneSegment) {
        SoundboothDebug.showLogMethodName();

        try {
            // Items are paired by index across the five arrays, so a shorter array throws here and
            // the error goes to Unity before any binding starts.
            MusicItem[] musicItems = MusicItem.generate(identifiers, musicTitles, artistNames, musicFilePathes, jacketFilePathes);

            // Runs before bindService, so the items and segment count are already stored on the
            // connection when the binding begins.
            serviceConnection.prepareBindService(musicItems, numberOfDataConseidedWithOneSegment);

            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            // Explicit intent naming MusicService, built from the application context.
            Intent intent = new Intent(context, MusicService.class);

            // BIND_AUTO_CREATE creates the service if it is not running, and it stays alive while
            // this binding holds.
            activity.bindService(intent
                    , serviceConnection
                    , Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            // Exceptions are reported to Unity instead of propagating out of the call from Unity.
            ErrorManager.sendErrorToUnity(e);
        }
    }

    public void addOneMusic(String[] identifiers, String[] musicTitles, String[] artistNames, String[] musicFilePathes, String[] jacketFilePathes) {
        SoundboothDebug.showLogMethodName();

        try {
            MusicItem[] musicItems = MusicItem.generate(identifiers, musicTitles, artistNames, musicFilePathes, jacketFilePathes);

            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            jukeBox.addOneMusic(musicItems);
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
    }

    public void changePlayGroup(String[] identifiers) {
        SoundboothDebug.showLogMethodName();
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            // Passes the currently playing identifier as the second argument, where
            // playWithGroupSetting passes the track it is about to play.
            jukeBox.setPlayGroup(identifiers, jukeBox.getCurrentPlayMusicIdentifier());

        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }

    }

    public void playWithGroupSetting(String identifier, String[] identifiers) {
        SoundboothDebug.showLogMethodName(identifier);
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            // The group is set before play so that the requested track is looked up within the new
            // group.
            jukeBox.setPlayGroup(identifiers, identifier);

            jukeBox.play(identifier);

            // Only a hint to the VM to collect garbage after a track switch; it may do nothing.
            System.gc();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
    }

    public void playInSentGroup(String identifier) {
        SoundboothDebug.showLogMethodName(identifier);

        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            // Plays within whatever group was last set by changePlayGroup or playWithGroupSetting.
            jukeBox.play(identifier);

        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
    }

    public float getCurrentPlaySec() {
        SoundboothDebug.showLogMethodName();

        // Stays ERROR_SEC if fetching the JukeBox or reading the position throws.
        float currentPlaySec = ERROR_SEC;

        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            currentPlaySec = jukeBox.getCurrentPlaySec();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }

        return currentPlaySec;
    }

    public void setCurrentPlaySec(float sec) {
        SoundboothDebug.showLogMethodName(String.valueOf(sec));
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            jukeBox.setCurrentPlaySec(sec);
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }


    }

    public String pause() {
        SoundboothDebug.showLogMethodName();

        String currentIdentifier = ERROR_IDENTIFIER;
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            // The JukeBox reports the identifier it paused on, which is passed back to Unity.
            currentIdentifier = jukeBox.pause();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
        return currentIdentifier;
    }

    public String changeNextMusic() {
        SoundboothDebug.showLogMethodName();

        String currentIdentifier = ERROR_IDENTIFIER;
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            currentIdentifier = jukeBox.changeNextMusic();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
        return currentIdentifier;
    }

    public String changePreviousMusic() {
        SoundboothDebug.showLogMethodName();

        String currentIdentifier = ERROR_IDENTIFIER;
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            currentIdentifier = jukeBox.changePreviousMusic();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
        return currentIdentifier;
    }

    public String getPlayMusic() {
        SoundboothDebug.showLogMethodName();

        String currentIdentifier = ERROR_IDENTIFIER;
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            currentIdentifier = jukeBox.getPlayMusic();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
        return currentIdentifier;
    }

    public boolean getPlayState() {
        SoundboothDebug.showLogMethodName();
        // On failure this returns false, the same value as a stopped player.
        boolean result = false;
        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            result = jukeBox.getPlayState();
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
        return result;
    }

    public void changeRepeatType(String repeatType) {
        SoundboothDebug.showLogMethodName(repeatType);

        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            jukeBox.changeRepeatType(repeatType);
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }

    }

    public void changeShuffleType(String shuffleType) {
        SoundboothDebug.showLogMethodName(shuffleType);

        try {
            JukeBox jukeBox = this.serviceConnection.getJukeBoxInMusicService();

            jukeBox.changeShuffleType(shuffleType);
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
    }

    public void finish() {
        SoundboothDebug.showLogMethodName();

        try {
            Activity activity = UnityPlayer.currentActivity;
            // The connection is cleared before unbinding; unbindService throws
            // IllegalArgumentException if the connection is not bound, and that is caught and
            // reported below.
            this.serviceConnection.clear();
            activity.unbindService(this.serviceConnection);
        } catch (Exception e) {
            ErrorManager.sendErrorToUnity(e);
        }
    }
}
