/*
 * Checks the static NativePlugin device calls against Robolectric's shadows of Android services.
 * Each test starts the game activity, sets state through a shadow or a system setting, then
 * compares what the plugin returns or leaves behind. Clipboard, window and toast results are
 * checked only after the main looper is idled, where that work runs. Settings, battery, network,
 * audio focus and permission results are checked straight after the call.
 */
package jp.co.zenvanex.nativetask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import jp.co.zenvanex.nativetask.NativePlugin.NativePlugin;
import jp.co.zenvanex.stage.StageUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private Activity activity;

    @Before
    public void startGame() {
        // Every test needs the game activity running; it is kept for reaching its services, window
        // and shadow.
        activity = Robolectric.buildActivity(StageUnityPlayerActivity.class).setup().get();
    }

    /**
     * Runs everything queued on the main looper, so work the plugin posts to the UI thread is done
     * before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTextToTheClipboard() {
        NativePlugin.SetStringToClipboard("invite code 42");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void readsAutoRotate() {
        // The setting is read on every call: switching 1 to 0 changes the result at once.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, NativePlugin.GetAccelerometerRotation());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(0, NativePlugin.GetAccelerometerRotation());
    }

    @Test
    public void audioFocusIsRequestedOnceUntilAbandoned() {
        // A second request while focus is held makes no new request; abandoning uses the first
        // request's listener, and only after that does a request create a new one.
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        NativePlugin.RequestAudioFocus();
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
        assertNotNull(first);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, first.durationHint);
        NativePlugin.RequestAudioFocus();
        assertSame(first, audio.getLastAudioFocusRequest());
        NativePlugin.AbandonAudioFocus();
        assertSame(first.listener, audio.getLastAbandonedAudioFocusListener());
        NativePlugin.RequestAudioFocus();
        assertTrue(first != audio.getLastAudioFocusRequest());
        NativePlugin.AbandonAudioFocus();
    }

    @Test
    public void macAddresses() {
        // An unknown interface gives null. getMacAddress maps each interface name to lowercase hex
        // with no separators, or null where none exists; GetMacAddress joins the entries as "intf
        // name:<name>, mac:<mac>" lines, each ending in a newline.
        assertNull(NativePlugin.GetMacAddressByName("no-such-if0"));
        Map<String, String> macs = NativePlugin.getMacAddress();
        assertTrue(macs.containsKey("lo"));
        for (String mac : macs.values()) {
            assertTrue(mac == null || mac.matches("([0-9a-f]{2})+"));
        }
        assertTrue(NativePlugin.GetMacAddress().contains("intf name:lo, mac:" + macs.get("lo") + "\n"));
    }

    @Test
    public void batteryLevelAndStatus() {
        // The battery reads pick up the sticky ACTION_BATTERY_CHANGED broadcast: level 42 and the
        // charging status come back unchanged.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(42, NativePlugin.GetBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativePlugin.GetBatteryStatus());
    }

    @Test
    public void wifiLevel() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setConnectionInfo(info);
        // Robolectric's WifiManager buckets the signal it is given as a fraction of full strength.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // The plugin returns the bucketed level: 4 at full strength and 2 at half.
        assertEquals(4, NativePlugin.GetWifiAntenaLevel());
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        assertEquals(2, NativePlugin.GetWifiAntenaLevel());
    }

    @Test
    public void networkType() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The plugin's codes: mobile gives 2, Wi-Fi gives 1, and a disconnected network or no
        // active network at all gives 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, NativePlugin.GetNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, NativePlugin.GetNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, NativePlugin.GetNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, NativePlugin.GetNetworkType());
    }

    @Test
    public void airplaneMode() {
        // Read from Settings.Global, where 1 means on and 0 off.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(NativePlugin.IsAirplaneMode());
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        assertFalse(NativePlugin.IsAirplaneMode());
    }

    @Test
    public void statusBarModes() {
        View decor = activity.getWindow().getDecorView();
        // DisableStatusBar hides both navigation and status bar. SetOnlyStatusBarMode(false) turns
        // that into hidden navigation with sticky immersive mode.
        NativePlugin.DisableStatusBar();
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        NativePlugin.SetOnlyStatusBarMode(false);
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
        // Both calls are posted before a single idle, and the final flags match the mode set by
        // SetOnlyStatusBarMode(false), so EnableStatusBar, run last, wins.
        NativePlugin.DisableStatusBar();
        NativePlugin.EnableStatusBar();
        idle();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void showsAToast() {
        NativePlugin.ShowToast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissions() {
        String camera = Manifest.permission.CAMERA;
        String mic = Manifest.permission.RECORD_AUDIO;
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // Nothing is granted at the start.
        assertFalse(NativePlugin.CheckSelfPermissions(camera));

        NativePlugin.RequestPermissions(camera, mic);
        // RequestPermissions passes its arguments through unchanged and in order.
        assertArrayEquals(new String[] {camera, mic}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(camera);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(mic, true);
        // CheckSelfPermissions is true only when every listed permission is granted, while
        // ShouldShowRequestPermissionRationale is true when any listed one needs a rationale.
        assertTrue(NativePlugin.CheckSelfPermissions(camera));
        assertFalse(NativePlugin.CheckSelfPermissions(camera, mic));
        assertTrue(NativePlugin.ShouldShowRequestPermissionRationale(camera, mic));
        assertFalse(NativePlugin.ShouldShowRequestPermissionRationale(camera, location));

        // Granted and rationale-needing permissions are left out of the request.
        NativePlugin.CheckAndRequestPermissions(camera, mic, location);
        assertArrayEquals(new String[] {location}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
