/*
 * Runs one Robolectric test that makes the plug-in calls in a fixed order and, after each call,
 * prints the Unity log lines it caused. step does all the printing: it echoes the call, then every
 * line logged under the Unity tag since the previous step, with printed as the cursor. The
 * MusicService binder is registered before initPlayer so that its bind connects. The main looper
 * is idled before playback so that the connection has run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.zenvanex.soundboothplayer.UnityNativeBridge;
import com.zenvanex.soundboothplayer.service.MusicService;

import jp.co.zenvanex.iabplugin.IABPlugin;
import jp.co.zenvanex.iabplugin.InitializeCallback;
import jp.co.zenvanex.nativetask.NativePlugin.NativePlugin;
import jp.co.zenvanex.openurl.OpenUrlPlugin;
import jp.co.zenvanex.stage.CAndroidSetting;
import jp.co.zenvanex.stage.StageUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import zenvanex.stage.earphonechecker.earphoneChecker;

/**
 * Does Unity's part: starts the game's activity and calls the plug-ins as Unity's scripts would,
 * printing each message that reaches Unity. The music player plays the MP3 files named in
 * -Dexample.mp3 (comma-separated) in order to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Counts the Unity log lines printed so far; it only grows, so each line is printed once.
     */
    private int printed;

    private void step(String call) {
        System.out.println("> " + call);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; printed < messages.size(); printed++) {
            System.out.println("  Unity <- " + messages.get(printed).msg);
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() drives the activity through create, start and resume, so whatever it logs while
        // starting is printed by the first step.
        Robolectric.buildActivity(StageUnityPlayerActivity.class).setup();
        step("StageUnityPlayerActivity started, hardware accelerated: "
                + CAndroidSetting.IsRootViewHardwareAcceleratedEnable());
        earphoneChecker.getInstance().initialize(app);
        step("earphoneChecker.Check() = " + earphoneChecker.getInstance().Check());
        step("NativePlugin.GetNetworkType() = " + NativePlugin.GetNetworkType());
        // Android's part: a link resolves to the game's activity, which starts with it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stage://open?from=link"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters; if no activity accepts a
        // browsable VIEW of the stage scheme, resolveActivity returns null and the test stops
        // here.
        ActivityInfo game = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        Intent opened = Robolectric.buildActivity(StageUnityPlayerActivity.class,
                link.setClassName(game.packageName, game.name)).setup().get().getIntent();
        OpenUrlPlugin.onOpen(opened);
        step("link stage://open?from=link opened " + game.name + "; OpenUrlPlugin.onOpen(its intent)");
        // The game gives its store key here; the stand-in store knows no products or purchases.
        IABPlugin.instance().init("", new InitializeCallback() { });
        step("IABPlugin.instance().init(...)");

        // Android's part: the bind that initPlayer asks for reaches a created MusicService.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // From here on, Robolectric answers bindService for MusicService with this binder and
        // delivers it to the connection on the main looper.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));

        // The property is split on commas with no trimming, so a space after a comma becomes part
        // of the next path.
        String[] paths = System.getProperty("example.mp3", "example/track1.mp3,example/track2.mp3").split(",");
        String[] ids = new String[paths.length];
        String[] titles = new String[paths.length];
        // For example, example/track2.mp3 at index 1 becomes id track2 with title track2.mp3.
        for (int i = 0; i < paths.length; i++) {
            ids[i] = "track" + (i + 1);
            titles[i] = new File(paths[i]).getName();
        }
        UnityNativeBridge bridge = new UnityNativeBridge();
        bridge.initPlayer(ids, titles, titles, paths, new String[paths.length], 10);
        // Idling runs the posted onServiceConnected, so the service's JukeBox has the tracks
        // before playback is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        step("initPlayer(" + String.join(", ", paths) + ")");
        bridge.playWithGroupSetting(ids[0], ids);
        step("playWithGroupSetting(" + ids[0] + ") playing: " + bridge.getPlayState());
        // Each pass advances the main looper's clock by 250 ms, so positions print at
        // quarter-second steps of simulated time until the play state turns false.
        while (bridge.getPlayState()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            step("at " + bridge.getPlayMusic() + " " + bridge.getCurrentPlaySec() + " s");
        }
        bridge.finish();
        // Unbinding then destroying runs MusicService.onDestroy, which finishes the JukeBox and
        // unregisters its receivers.
        service.unbind().destroy();
        step("finish()");
    }
}
