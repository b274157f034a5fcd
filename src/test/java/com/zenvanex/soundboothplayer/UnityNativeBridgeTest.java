/*
 * Robolectric tests that drive UnityNativeBridge end to end. A real MusicService is bound through
 * the shadow application, short silent MP3 files are written to a temporary folder, and the main
 * looper's clock is advanced to make playback time pass. Assertions read the bridge's return
 * values, the foreground notification, the ExoPlayer reached by reflection and the messages logged
 * under the Unity tag. Each test starts from initPlayer, which loads three tracks a, b and c of
 * about one second each, in that order, at volume 7.
 */
package com.zenvanex.soundboothplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.unity3d.player.UnityLog;
import com.zenvanex.soundboothplayer.player.JukeBox;
import com.zenvanex.soundboothplayer.service.MusicService;

import jp.co.zenvanex.stage.StageUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnityNativeBridgeTest {
    /** 39 frames of MPEG-1 Layer III at 128 kbit/s and 44.1 kHz: 1018 ms of silence. */
    private static final int FRAMES = 39;
    /**
     * Track ids in group order; next and previous wrap across them, so next from c gives a.
     */
    private static final String[] IDS = {"a", "b", "c"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    private JukeBox jukeBox;
    private UnityNativeBridge bridge;

    /**
     * Each frame is the same 417 bytes, three header bytes followed by zeros, written frames
     * times, so 39 frames make a 16263-byte file.
     */
    public static File writeMp3(File file, int frames) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < frames; i++) {
                out.write(frame);
            }
        }
        return file;
    }

    /** Android's part: the bind that initPlayer asks for reaches a created MusicService. */
    public static ServiceController<MusicService> bindableMusicService(Application app) {
        // create runs onCreate now, so the service exists before initPlayer binds to it.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // Robolectric answers a bindService for this component with this binder, and delivers the
        // connection when the main looper runs; this is why initPlayer calls idle().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));
        return service;
    }

    @Before
    public void initPlayer() throws IOException {
        // An activity is created, started and resumed before the bridge is built.
        Robolectric.buildActivity(StageUnityPlayerActivity.class).setup();
        service = bindableMusicService(app);
        String[] paths = new String[IDS.length];
        for (int i = 0; i < IDS.length; i++) {
            paths[i] = writeMp3(folder.newFile(IDS[i] + ".mp3"), FRAMES).getPath();
        }
        bridge = new UnityNativeBridge();
        // Titles and artists carry line breaks, which later tests expect to be removed (SongA,
        // ArtistA); the jackets are empty, and the final 7 is expected to become a volume of 0.7.
        bridge.initPlayer(IDS, new String[] {"Song\nA", "Song B", "Song C"},
                new String[] {"Artist\r\nA", "Artist B", "Artist C"}, paths, new String[] {"", "", ""}, 7);
        // Delivers the pending service connection, so the bridge is bound before any test runs.
        idle();
        // Asks the same service for its binder again to reach the JukeBox that the bridge drives.
        jukeBox = ((MusicService.MusicServiceBinder) service.get().onBind(new Intent())).getJukeBox();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due on the way; this
        // is how playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reaches the ExoPlayer by reflection through the private fields player and exoPlayer, so
     * renaming either field breaks the tests that use this.
     */
    private SimpleExoPlayer exoPlayer() throws Exception {
        Field player = JukeBox.class.getDeclaredField("player");
        player.setAccessible(true);
        Object musicPlayer = player.get(jukeBox);
        Field exo = musicPlayer.getClass().getDeclaredField("exoPlayer");
        exo.setAccessible(true);
        return (SimpleExoPlayer) exo.get(musicPlayer);
    }

    private Notification notification() {
        // The notification that MusicService last posted with startForeground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void initPlayerBindsTheServiceWithPoolAndVolume() throws Exception {
        // Exactly one connection, so initPlayer bound the service once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The volume 7 given to initPlayer is expected as 0.7.
        assertEquals(0.7f, exoPlayer().getVolume(), 1e-6);
        bridge.playInSentGroup("b");
        // After the group changes, the track chosen before it stays current.
        bridge.changePlayGroup(IDS);
        assertEquals("b", bridge.getPlayMusic());
    }

    @Test
    public void callsBeforeInitPlayerReportErrorsAndReturnSentinels() {
        // A bridge never given initPlayer has no service: numeric calls return -1, string calls
        // return ERROR_IDENTIFIER, the state is false, and an error reaches Unity.
        UnityNativeBridge unbound = new UnityNativeBridge();
        assertEquals(-1.0f, unbound.getCurrentPlaySec(), 0);
        assertEquals("ERROR_IDENTIFIER", unbound.pause());
        assertFalse(unbound.getPlayState());
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnCatchError(MusicService is not bound)"));
    }

    @Test
    public void addOneMusicAddsOnlyNewIdentifiersAndTheyPlay() throws IOException {
        String path = writeMp3(folder.newFile("d.mp3"), FRAMES).getPath();
        // a is already known, so its new title and missing path are ignored and only d is added;
        // the title staying SongA shows this.
        bridge.addOneMusic(new String[] {"a", "d"}, new String[] {"Other A", "Song D"},
                new String[] {"x", "Artist D"}, new String[] {"/missing.mp3", path}, new String[] {"", ""});
        bridge.playWithGroupSetting("d", new String[] {"a", "d"});
        assertTrue(bridge.getPlayState());
        bridge.playWithGroupSetting("a", new String[] {"a", "d"});
        assertEquals("SongA", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void playPostsTheMediaNotification() {
        // Android's part: the jacket "" is missing, and decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        bridge.playWithGroupSetting("a", IDS);
        assertTrue(bridge.getPlayState());
        assertEquals("a", bridge.getPlayMusic());
        Notification playing = notification();
        assertEquals("SongA", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ArtistA", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("prev", playing.actions[0].title);
        assertEquals("pause", playing.actions[1].title);
        assertEquals("next", playing.actions[2].title);

        // pause returns the current id, and the middle action turns to play.
        assertEquals("a", bridge.pause());
        assertEquals("play", notification().actions[1].title);
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        bridge.playWithGroupSetting("b", IDS);
        play(400);
        bridge.pause();
        assertFalse(bridge.getPlayState());
        // 400 ms of play reach 0.4 s; the 300 ms spent paused add nothing.
        play(300);
        assertEquals(0.4f, bridge.getCurrentPlaySec(), 0.001);
        bridge.playInSentGroup("b");
        assertTrue(bridge.getPlayState());
        // Playback resumes from 0.4 s, so 100 ms more give 0.5 s.
        play(100);
        assertEquals(0.5f, bridge.getCurrentPlaySec(), 0.001);
    }

    @Test
    public void nextAndPreviousWrapAndOnlySelectWhilePaused() {
        bridge.playWithGroupSetting("c", IDS);
        // From c, next wraps to a and playback continues.
        assertEquals("a", bridge.changeNextMusic());
        assertTrue(bridge.getPlayState());
        assertEquals("c", bridge.changePreviousMusic());
        bridge.pause();
        // While paused, previous from c selects b without starting it, and the notification
        // follows.
        assertEquals("b", bridge.changePreviousMusic());
        assertFalse(bridge.getPlayState());
        assertEquals("b", bridge.getPlayMusic());
        assertEquals("Song B", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void trackEndFollowsTheRepeatType() {
        bridge.playWithGroupSetting("b", IDS);
        // Each track lasts about 1018 ms, so 1100 ms pass the end of b; playback moves on to c,
        // and the end message names c, the track now loaded.
        play(1100);
        assertEquals("c", bridge.getPlayMusic());
        assertTrue(bridge.getPlayState());
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnEndToPlayOneMusic(c)"));

        // none: the group stops at its end with its first track loaded
        play(1100);
        assertEquals("a", bridge.getPlayMusic());
        assertFalse(bridge.getPlayState());
        assertEquals(0f, bridge.getCurrentPlaySec(), 0);

        bridge.changeRepeatType("all");
        bridge.playInSentGroup("c");
        // With repeat set to all, the end of c wraps to a and keeps playing.
        play(1100);
        assertEquals("a", bridge.getPlayMusic());
        assertTrue(bridge.getPlayState());

        bridge.changeRepeatType("one");
        // With repeat set to one, a restarts itself.
        play(1100);
        assertEquals("a", bridge.getPlayMusic());
        assertTrue(bridge.getPlayState());
        // Three ends left a loaded: the end of c under none, the end of c under all, and the end
        // of a under one.
        assertEquals(3, UnityLog.messages().stream()
                .filter("SoundBoothNativeToUnityReceiver.OnEndToPlayOneMusic(a)"::equals).count());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndNoneRestoresTheOrder() {
        bridge.playWithGroupSetting("b", IDS);
        bridge.changeShuffleType("shuffle");
        bridge.pause();
        // The shuffled order keeps b current, so the next track is not b.
        String shuffledNext = bridge.changeNextMusic();
        assertNotEquals("b", shuffledNext);
        bridge.changeShuffleType("none");
        int index = java.util.Arrays.asList(IDS).indexOf(shuffledNext);
        // Under none the order is IDS again, so next follows the shuffled pick: a then b, or c
        // then a.
        assertEquals(IDS[(index + 1) % IDS.length], bridge.changeNextMusic());
        // The current track, a or b here and never c, is last in the new group, so next wraps to
        // c.
        bridge.changePlayGroup(new String[] {"c", bridge.getPlayMusic()});
        assertEquals("c", bridge.changeNextMusic());
    }

    @Test
    public void badRepeatOrShuffleKeysReachUnityAsErrors() {
        bridge.changeRepeatType("twice");
        bridge.changeShuffleType("random");
        // Unknown keys reach Unity as errors that name the bad key.
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnCatchError(not found repeatType for twice)"));
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnCatchError(not found shuffle type for random)"));
    }

    @Test
    public void unreadableMusicReachesUnityAsAnError() throws IOException {
        File text = folder.newFile("notes.mp3");
        // A file with an .mp3 name but text content.
        java.nio.file.Files.write(text.toPath(), "not music".getBytes());
        bridge.addOneMusic(new String[] {"x", "y"}, new String[] {"X", "Y"}, new String[] {"", ""},
                new String[] {text.getPath(), "/no/such.mp3"}, new String[] {"", ""});
        bridge.playInSentGroup("x");
        // The unreadable file does not play, and its error mentions MP3.
        assertFalse(bridge.getPlayState());
        assertTrue(UnityLog.messages().stream().anyMatch(
                m -> m.startsWith("SoundBoothNativeToUnityReceiver.OnCatchError(") && m.contains("MP3")));
        bridge.playInSentGroup("y");
        // A missing file reports its path as the error.
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnCatchError(/no/such.mp3)"));
    }

    @Test
    public void seekMovesThePosition() throws IOException {
        bridge.playWithGroupSetting("a", IDS);
        bridge.setCurrentPlaySec(0.75f);
        assertEquals(0.75f, bridge.getCurrentPlaySec(), 0.001);
        play(200);
        // Seeking to 0.75 s and then playing 200 ms gives 0.95 s, still before the end at about
        // 1.018 s.
        assertEquals(0.95f, bridge.getCurrentPlaySec(), 0.001);

        // A track picked while paused (twice as long) takes the seek and plays from there.
        String path = writeMp3(folder.newFile("d.mp3"), 2 * FRAMES).getPath();
        bridge.addOneMusic(new String[] {"d"}, new String[] {"Song D"}, new String[] {"Artist D"},
                new String[] {path}, new String[] {""});
        bridge.changePlayGroup(new String[] {"a", "d"});
        bridge.pause();
        assertEquals("d", bridge.changeNextMusic());
        bridge.setCurrentPlaySec(1.5f);
        bridge.playInSentGroup("d");
        // playInSentGroup on the selected, paused track keeps the seek instead of restarting it.
        assertEquals(1.5f, bridge.getCurrentPlaySec(), 0.001);
    }

    @Test
    public void notificationButtonsDriveThePlayer() throws Exception {
        bridge.playWithGroupSetting("a", IDS);
        // The middle action pauses, and Unity is told that the state changed from outside.
        notification().actions[1].actionIntent.send();
        idle();
        assertFalse(bridge.getPlayState());
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnForcedChangeState()"));
        // Pressed again, the middle action resumes playback.
        notification().actions[1].actionIntent.send();
        idle();
        assertTrue(bridge.getPlayState());
        // The third action moves from a to b, and the first moves back to a.
        notification().actions[2].actionIntent.send();
        idle();
        assertEquals("b", bridge.getPlayMusic());
        notification().actions[0].actionIntent.send();
        idle();
        assertEquals("a", bridge.getPlayMusic());
    }

    @Test
    public void headsetUnplugAndPhoneCallPause() {
        bridge.playWithGroupSetting("a", IDS);
        // A plug broadcast with state 0 means unplugged, and it pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(bridge.getPlayState());
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnForcedChangeState()"));

        bridge.playInSentGroup("a");
        // A phone state change pauses playback as well.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertFalse(bridge.getPlayState());
    }

    @Test
    public void headphonesGoingQuietPause() {
        bridge.playWithGroupSetting("a", IDS);
        // Audio becoming noisy pauses playback the same way an unplug does.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(bridge.getPlayState());
        assertTrue(UnityLog.received("SoundBoothNativeToUnityReceiver.OnForcedChangeState()"));
    }

    @Test
    public void finishUnbindsAndTheServiceReleasesThePlayer() throws Exception {
        bridge.playWithGroupSetting("a", IDS);
        SimpleExoPlayer exoPlayer = exoPlayer();
        // finish unbinds; the test then destroys the service itself, which releases the player and
        // stops the foreground state.
        bridge.finish();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.unbind().destroy();
        assertEquals(Player.STATE_IDLE, exoPlayer.getPlaybackState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // After finish the bridge answers like one that was never bound, with -1.
        assertEquals(-1.0f, bridge.getCurrentPlaySec(), 0);
    }
}
