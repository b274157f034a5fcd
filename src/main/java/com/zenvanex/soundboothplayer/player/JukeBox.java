/*
 * Coordinates playback of a pool of music items: callers load the pool with init, choose a play
 * group with setPlayGroup, then drive play, pause, seek and next/previous. JukeBox keeps the
 * current identifier and pushes a fresh notification through the foreground kicker whenever that
 * identifier changes or playback toggles. Track bytes are read from the item's file path, turned
 * into a data URI and handed to MusicPlayer. When a track ends, onEndToPlayOneMusic picks the next
 * one according to PlayOrder's repeat setting and reports it to Unity. The group is held in two
 * orders, the caller's and the one actually played, which differ only while shuffle is on.
 */
package com.zenvanex.soundboothplayer.player;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;

import com.zenvanex.soundboothplayer.external.UnitySender;
import com.zenvanex.soundboothplayer.helper.MusicFileManager;
import com.zenvanex.soundboothplayer.model.MusicItem;
import com.zenvanex.soundboothplayer.notification.NotificationGenerator;
import com.zenvanex.soundboothplayer.service.INotificationKickerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JukeBox implements IJukeBoxForPlayerStateChanged {

    private String currentPlayMusicIdentifier;

    /**
     * Every identifier that is played or shown must have a matching item here, since file paths,
     * titles and artwork are looked up from it.
     */
    private MusicItem[] musicItemsPool;

    /**
     * Play group in the order the caller supplied, kept so shuffle can be turned off again or
     * rebuilt.
     */
    private String[] playGroupOriginIdentifiers;

    /**
     * Order walked by next, previous and end-of-track: either the origin array itself or a
     * shuffled copy that starts with the track that was current when it was built.
     */
    private String[] playGroupActualIdentifiers;

    private final MusicFileManager musicFileManager = new MusicFileManager();

    private final MusicPlayer player;

    private final NotificationGenerator notificationGenerator;

    private INotificationKickerService foregroundKicker;

    /**
     * When true, play() of the current identifier only resumes instead of reloading; cleared
     * whenever another track is loaded or one finishes, and set again by a fresh play or a seek.
     */
    private boolean canResume = false;

    /**
     * Set by the first fresh play; until then pause() leaves the player and notification alone.
     */
    private boolean isPlayOnce = false;

    /**
     * Initialized before the constructor body runs, so it already exists when passed to
     * MusicPlayer as the ExoPlayer listener, with this JukeBox as its callback target.
     */
    private MusicPlayerEventReceiver eventReceiver = new MusicPlayerEventReceiver(this);

    private final PlayOrder playOrder = new PlayOrder();

    public JukeBox(Context context,
                   INotificationKickerService notificationKickerService) {
        player = new MusicPlayer(context, eventReceiver);
        notificationGenerator = new NotificationGenerator(context);
        foregroundKicker = notificationKickerService;
    }

    /**
     * Must run before any play or notification, since both read the pool; the volume uses
     * MusicPlayer's scale where 10 is full gain.
     */
    public void init(MusicItem[] musicItems, int defaultVolume) {
        musicItemsPool = musicItems;
        player.setVolume(defaultVolume);
    }

    public String getCurrentPlayMusicIdentifier() {
        return currentPlayMusicIdentifier;
    }

    /**
     * Also refreshes the notification, so the identifier must already be in the pool.
     */
    public void setCurrentPlayMusicIdentifier(String identifier) throws Exception {
        this.currentPlayMusicIdentifier = identifier;
        updateNotification();
    }

    /**
     * Shuffle is applied only if it is already on, with currentPlayingIdentifier placed first;
     * PlayOrder throws if that identifier is not in the group.
     */
    public void setPlayGroup(String[] identifiers, String currentPlayingIdentifier)
            throws Exception {
        playGroupOriginIdentifiers = identifiers;
        if (playOrder.isShuffleType()) {
            playGroupActualIdentifiers = playOrder.shufflePlayGroup(
                    currentPlayingIdentifier, playGroupOriginIdentifiers);
        } else {
            playGroupActualIdentifiers = playGroupOriginIdentifiers;
        }
    }

    public void play(String musicIdentifier) throws Exception {
        // Same track with resume allowed continues from the current position; otherwise the track
        // is read and loaded from its start, for example after changeMusic or a finished track
        // cleared canResume.
        if (musicIdentifier.equals(currentPlayMusicIdentifier) && canResume) {
            player.resume();
            updateNotification();
            return;
        }
        isPlayOnce = true;
        canResume = true;

        Uri dataUriScheme = generateDataUriScheme(musicIdentifier);
        player.play(dataUriScheme);
        setCurrentPlayMusicIdentifier(musicIdentifier);
    }

    /**
     * Looks the item up in the pool, reads its file content and lets MusicPlayer build a data URI
     * from it, so the whole track is held in memory as one string.
     */
    private Uri generateDataUriScheme(String musicIdentifier) throws Exception {
        MusicItem musicItem = MusicItem.Find(musicItemsPool, musicIdentifier);
        byte[] encodedByte = musicFileManager.GetBase64MusicContent(musicItem.musicFilePath);
        String dataUriScheme = player.makeUrlForMusicDataUriScheme(encodedByte);
        return Uri.parse(dataUriScheme);
    }

    public float getCurrentPlaySec() {
        return player.getCurrentPlaySec();
    }

    /**
     * Marking canResume means a later play() of the same identifier resumes here: seek to 30 s on
     * a track that changeMusic loaded paused, then play keeps the 30 s position instead of
     * reloading.
     */
    public void setCurrentPlaySec(float sec) {
        player.setCurrentPlaySec(sec);
        canResume = true;
    }

    public String pause() throws Exception {
        if (!isPlayOnce) return currentPlayMusicIdentifier;
        player.pause();
        updateNotification();
        return currentPlayMusicIdentifier;
    }

    /**
     * Wraps around, so from the last entry of the actual group it goes to the first; throws if the
     * current identifier is not in the group.
     */
    public String changeNextMusic() throws Exception {
        int nextIndex = playOrder.getNextMusicIndexInActualGroup(
                playGroupActualIdentifiers, currentPlayMusicIdentifier);
        return changeMusic(playGroupActualIdentifiers[nextIndex]);
    }

    public String changePreviousMusic() throws Exception {
        String identifier = playOrder.getPreviousMusicIdentifier
                (playGroupActualIdentifiers, currentPlayMusicIdentifier);
        return changeMusic(identifier);
    }

    private String changeMusic(String identifier) throws Exception {
        // Cleared first so play() below reloads even when the target equals the current track, as
        // with next in a one-track group.
        canResume = false;

        if (player.isNowPlaying()) {
            play(identifier);
        } else {
            // Loads the new track paused, so a seek before play applies to it.
            player.prepareToPlay(generateDataUriScheme(identifier));
            setCurrentPlayMusicIdentifier(identifier);
        }
        return identifier;
    }

    public String getPlayMusic() {
        return currentPlayMusicIdentifier;
    }

    public boolean getPlayState() {
        return player.isNowPlaying();
    }

    private boolean containsInMusicItemsPool(String identifier) {
        for (int i = 0; i < musicItemsPool.length; ++i) {
            if (musicItemsPool[i].identifier.equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends only items whose identifier is not yet in the pool; the check looks at the pool as
     * it was before the call, so repeats within musicItems itself are all added.
     */
    public void addOneMusic(MusicItem[] musicItems) {
        List<MusicItem> existingPool
                = new ArrayList<>(Arrays.asList(musicItemsPool));

        for (int i = 0; i < musicItems.length; ++i) {
            MusicItem musicItem = musicItems[i];
            if (!containsInMusicItemsPool(musicItem.identifier)) {
                existingPool.add(musicItem);
            }
        }

        musicItemsPool = existingPool.toArray(new MusicItem[existingPool.size()]);
    }

    /**
     * Accepts only the lowercase keys PlayOrder maps; any other key throws and leaves the setting
     * unchanged.
     */
    public void changeRepeatType(String repeatType) throws Exception {
        playOrder.setCurrentRepeatType(repeatType);
    }

    /**
     * Rebuilds the actual order at once: shuffle puts the current track first so next continues
     * from it, while turning shuffle off restores the caller's order; a play group and current
     * identifier must already be set.
     */
    public void changeShuffleType(String shuffleType) throws Exception {
        playOrder.setCurrentShuffleType(shuffleType);
        if (playOrder.isShuffleType()) {
            playGroupActualIdentifiers = playOrder.shufflePlayGroup(
                    currentPlayMusicIdentifier, playGroupOriginIdentifiers);
        } else {
            playGroupActualIdentifiers = playGroupOriginIdentifiers;
        }
    }

    /**
     * Releases the player, notification and receiver, then drops the pool and kicker, so this
     * instance can no longer play or notify.
     */
    public void finish(Context context) {
        player.finish();
        notificationGenerator.finish();
        eventReceiver.finish();

        musicItemsPool = null;
        foregroundKicker = null;
    }


    @Override
    public void onEndToPlayOneMusic() throws Exception {

        // Cleared so the play() calls below reload the track rather than resume the finished one.
        canResume = false;

        final PlayOrder.RepeatType repeatType = playOrder.getCurrentRepeatType();
        // Repeat one restarts the same track from its beginning and reports it as the next one.
        if (repeatType == PlayOrder.RepeatType.One) {
            play(currentPlayMusicIdentifier);
            UnitySender.send(UnitySender.METHOD_END_TO_PLAY_ONE_MUSIC, currentPlayMusicIdentifier);
            return;
        }

        final int identifierIndex = playOrder.getNextMusicIndexInActualGroup
                (playGroupActualIdentifiers, currentPlayMusicIdentifier);
        final String nextIdentifier = playGroupActualIdentifiers[identifierIndex];

        // Index 0 means the group wrapped past its last entry, as when the third of three tracks
        // ends; repeat all keeps playing, otherwise the first track is loaded paused and becomes
        // current.
        if (identifierIndex == 0) {
            if (repeatType == PlayOrder.RepeatType.All) {
                play(nextIdentifier);
            } else {
                player.pause();
                final Uri dataUriScheme = generateDataUriScheme(nextIdentifier);
                player.prepareToPlay(dataUriScheme);
                setCurrentPlayMusicIdentifier(nextIdentifier);
            }
        } else {
            play(nextIdentifier);
        }
        UnitySender.send(UnitySender.METHOD_END_TO_PLAY_ONE_MUSIC, nextIdentifier);
    }


    /**
     * Builds the notification from the current item's title, artist and artwork plus the live play
     * state, then hands it to the kicker service.
     */
    public void updateNotification() throws Exception {

        final MusicItem musicItem = MusicItem.Find(musicItemsPool, currentPlayMusicIdentifier);
        final boolean isPlayingNow = player.isNowPlaying();
        final Notification notification = notificationGenerator.Generate
                (musicItem.title, musicItem.artist, musicItem.jacketFilePath, isPlayingNow);

        foregroundKicker.beginToNotice(notification);
    }
}
