package jp.co.zenvanex.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.util.Collections;

import jp.co.zenvanex.openurl.OpenUrlPlugin;
import zenvanex.stage.earphonechecker.earphoneChecker;

@RunWith(RobolectricTestRunner.class)
public class StagePluginsTest {
    private Activity activity;

    @Before
    public void startGame() {
        // setup() drives the activity through create, start and resume until it is visible, so
        // each test begins with a running game screen.
        activity = Robolectric.buildActivity(StageUnityPlayerActivity.class).setup().get();
    }

    /**
     * The flags field is a bit mask, and FLAG_HARDWARE_ACCELERATED is the single bit 0x01000000,
     * so the AND is nonzero only while that bit is set.
     */
    private boolean windowAccelerated() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    @Test
    public void gameActivityStartsAcceleratedAndIsUnitysActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(windowAccelerated());
    }

    @Test
    public void hardwareAccelerationIsSwitchedOnTheWindow() {
        CAndroidSetting.SetWindowHardwareAcceleratedEnable(false);
        // Idling runs whatever the main looper has queued, so the flag is read only after any
        // switch queued there has happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windowAccelerated());
        CAndroidSetting.SetWindowHardwareAcceleratedEnable(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windowAccelerated());
        // The value is compared with what the root view itself reports, not with a fixed value.
        assertEquals(activity.getWindow().getDecorView().getRootView().isHardwareAccelerated(),
                CAndroidSetting.IsRootViewHardwareAcceleratedEnable());
    }

    @Test
    public void earphoneCheckFindsWiredOutputs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        earphoneChecker checker = earphoneChecker.getInstance();
        checker.initialize(activity);
        // The shadow replaces the list of output devices: a single built-in speaker must give
        // false, and a single wired headphones device must give true.
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertFalse(checker.Check());
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
        assertTrue(checker.Check());
    }

    @Test
    public void linkOpensTheGameAndItsUrlReachesUnityOnceNotFromHistory() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stage://open?item=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Because resolveActivity finds the game activity, the manifest must declare a filter for
        // VIEW and BROWSABLE on the stage scheme.
        ActivityInfo game = activity.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(StageUnityPlayerActivity.class.getName(), game.name);
        Intent view = Robolectric.buildActivity(StageUnityPlayerActivity.class,
                link.setClassName(game.packageName, game.name)).setup().get().getIntent();
        // new Intent(view) copies the intent, so adding the from-history flag leaves view
        // untouched; the flagged copy must send nothing, and the plain one exactly one message.
        OpenUrlPlugin.onOpen(new Intent(view).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertTrue(UnityLog.messages().isEmpty());
        OpenUrlPlugin.onOpen(view);
        assertEquals(Collections.singletonList("OpenURL.OnOpen(stage://open?item=7)"), UnityLog.messages());
    }

    @Test
    public void tryOpenTellsWhetherAnAppHandlesTheUri() {
        // With checkActivities(true), Robolectric refuses to start an activity that no app
        // resolves, so with no handler registered tryOpen must answer false; registering a fake
        // browser for exactly this VIEW intent makes it answer true.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(OpenUrlPlugin.tryOpen("https://shop.test/item"));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.test/item")), browser);
        assertTrue(OpenUrlPlugin.tryOpen("https://shop.test/item"));
    }
}
