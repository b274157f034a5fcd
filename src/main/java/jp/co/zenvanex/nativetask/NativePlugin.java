/*
 * Static helpers called from the Unity side of the app for native Android tasks: copying text to
 * the clipboard, reading the auto-rotate setting, holding and releasing music-stream audio focus,
 * and listing network hardware addresses as hex strings. The clipboard, rotation and audio helpers
 * reach the device through UnityPlayer.currentActivity, so they need a running activity.
 * RequestAudioFocus and AbandonAudioFocus share a flag and the focus listener, so a request is
 * only repeated after an abandon. The address helpers share one StringBuilder, which each resets
 * before filling it.
 */
package jp.co.zenvanex.nativetask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class NativePlugin
{
	/**
	 * Scratch buffer shared by GetMacAddress and getMacString. Each resets it before use, and
	 * GetMacAddress only fills it after getMacAddress has finished building every hex string.
	 */
	private static StringBuilder mStringBuilder = new StringBuilder();
	/**
	 * True between a RequestAudioFocus and the next AbandonAudioFocus. It is set without checking
	 * the request's result.
	 */
	private static boolean st_bAudioFocus = false;
	/** The listener focus was requested with; Android abandons focus by this same listener. */
	private static AudioManager.OnAudioFocusChangeListener st_audioFocusListener;
	
	public static void SetStringToClipboard(final String copyText)
	{
		final Activity activity = UnityPlayer.currentActivity;
		// The clipboard write is posted to the UI thread, so this method returns before the text
		// is copied.
		activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// API 11 added android.content.ClipboardManager with ClipData; older systems only
				// have the text-only android.text.ClipboardManager.
				if (android.os.Build.VERSION.SDK_INT>=11) {
	                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
	                ClipData cd = ClipData.newPlainText("simple text", copyText);
	                cm.setPrimaryClip(cd);
				} else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(copyText);
				}
	        }
	    });
	}
	
	public static int GetAccelerometerRotation() {
		final Activity activity = UnityPlayer.currentActivity;
		int stat = 0;
		// The system setting is 1 when auto-rotate is on and 0 when it is off. If it cannot be
		// read, the exception is swallowed and 0 is returned, the same as off.
		try {
			stat = android.provider.Settings.System.getInt(activity.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION);
		} catch ( Exception e) {
		}
		return stat;
	}
	
	public static void RequestAudioFocus() {
		// A second request while focus is held returns here, so only one listener is registered at
		// a time.
		if(st_bAudioFocus)
		{
			return;
		}
		AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(
			st_audioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
				@Override
				public void onAudioFocusChange(int focusChange) {
					/*
					 * enter here when
					 * focus changes due to interruption by other apps
					 * switch between speakers and receiver
					 * answer phone ( call incoming)
					 * taking or recording photo
					 */
				}
			},
		AudioManager.STREAM_MUSIC,
		AudioManager.AUDIOFOCUS_GAIN
		);
		st_bAudioFocus = true;
	}
	
	public static void AbandonAudioFocus() {
		// Focus is only abandoned when a request was made. The flag is cleared either way, so the
		// next request goes through.
		if(st_bAudioFocus)
		{
			AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(st_audioFocusListener);
		}
		st_bAudioFocus = false;
	}
	
	public static String GetMacAddressByName(String intf_name)
	{
		String mac_str = null;
		try {
			// getByName gives null for an unknown name, and the resulting exception is swallowed,
			// so an unknown interface yields null just like one without a hardware address.
			NetworkInterface	intf = NetworkInterface.getByName(intf_name);
			byte[]				raw = intf.getHardwareAddress();
			if (raw != null)
				mac_str = getMacString(raw);
		} catch (Exception e) {
		}
		return(mac_str);
	}
	
	public static String GetMacAddress()
	{
		// Builds one line per interface, e.g. "intf name:wlan0, mac:001a2b3c4d5e". An interface
		// with no hardware address prints "null" as its mac, and lines follow HashMap order, not
		// interface order.
		Map<String,String> macaddress_list = getMacAddress();
		if (macaddress_list == null)
			return null;
		mStringBuilder.setLength(0);
		Iterator<Entry<String,String>> iter = macaddress_list.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String,String> kvp = iter.next();
			mStringBuilder.append("intf name:" + kvp.getKey());
			mStringBuilder.append(", mac:" + kvp.getValue());
			mStringBuilder.append("\n");
		}
		return mStringBuilder.toString();
	}
	
	public static Map<String,String> getMacAddress()
	{
		// Maps every named interface to its hex address, or to null when it has none. Any
		// exception discards the partial map and returns null.
		Map<String,String> macs = new HashMap<String,String>();
		try {
			List<NetworkInterface>	interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			Iterator<NetworkInterface>	iter = interfaces.iterator();
			while(iter.hasNext()) {
				NetworkInterface	intf = iter.next();
				String				name = intf.getName();
				if (name == null)
					continue;
				byte[]				raw = intf.getHardwareAddress();
				if (raw != null) {
					String mac = getMacString(raw);
					macs.put(name, mac);
				}
				else {
					macs.put(name, null);
				}
			}
		} catch (Exception e) {
			macs = null;
		}
		return macs;
	}	
	
	private static String getMacString(byte[] hw_addr)
	{
		// Each byte becomes two lowercase hex digits with no separators. %x treats a negative byte
		// as unsigned, so {0x00, (byte)0xAB} gives "00ab".
		mStringBuilder.setLength(0);
		for (int i = 0; i < hw_addr.length; i++) {
			mStringBuilder.append(String.format("%02x", hw_addr[i]));
		}
		return mStringBuilder.toString();
	}
}
