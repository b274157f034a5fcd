/*
 * Static helpers that Unity code calls to read or change device state through
 * UnityPlayer.currentActivity: clipboard, auto-rotate setting, audio focus, MAC addresses,
 * battery, Wi-Fi signal, network type, airplane mode, system bar visibility, toasts and runtime
 * permissions. Methods that touch views or toasts post their work to the main thread, so they can
 * be called from Unity's thread. The rest run on the caller's thread. Two static fields carry
 * state between calls: an audio-focus flag that pairs RequestAudioFocus with AbandonAudioFocus,
 * and one StringBuilder that the MAC-address methods share.
 */
package jp.co.zenvanex.nativetask.NativePlugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NativePlugin
{
	/**
	 * Scratch buffer shared by getMacString and GetMacAddress. GetMacAddress works only because
	 * the whole map, whose building calls getMacString, is finished before GetMacAddress resets
	 * the buffer for its own listing.
	 */
	private static StringBuilder mStringBuilder = new StringBuilder();	
	/**
	 * True while a focus request is outstanding. Repeated RequestAudioFocus calls therefore make
	 * one system request, and AbandonAudioFocus reaches the system only when there is something to
	 * abandon.
	 */
	private static boolean st_bAudioFocus = false;

	/** Android tells focus holders apart by listener: the one requested is the one abandoned. */
	private static final OnAudioFocusChangeListener st_audioFocusListener = new OnAudioFocusChangeListener() {
		// Focus loss or regain triggers nothing here, and st_bAudioFocus stays true until
		// AbandonAudioFocus is called.
		public void onAudioFocusChange(int focusChange) {
		}
	};

	/**
	 * Runs on the UI thread. API 11 and later use ClipData with the label "simple text". Older
	 * devices use the text-only ClipboardManager.
	 */
	public static void SetStringToClipboard(final String copyText) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			public void run() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("simple text", copyText);
					clipboard.setPrimaryClip(clip);
				} else {
					 android.text.ClipboardManager clipboard = (android.text.ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					 clipboard.setText(copyText);
				}
			}
		});
	}

	public static int GetAccelerometerRotation()
	{
		Activity activity = UnityPlayer.currentActivity;
		try {
			// 1 when auto-rotate is on and 0 when it is off. 0 is also returned when the setting
			// cannot be read.
			return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {
			return 0;
		}		
	}

	public static void RequestAudioFocus()
	{
		if(st_bAudioFocus == false){
			AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			am.requestAudioFocus(st_audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			st_bAudioFocus = true ;
		}
	}

	public static void AbandonAudioFocus()
	{
		if(st_bAudioFocus == true){
			AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(st_audioFocusListener);	
		}
		// Cleared even when no request was outstanding, so the flag always ends false.
		st_bAudioFocus = false ;
	}

	/**
	 * Returns the address as lowercase hex with no separators, for example 12 characters for a
	 * 6-byte address. Returns null when the interface does not exist, because the null from
	 * getByName throws and is caught, or when it has no hardware address.
	 */
	public static String GetMacAddressByName(String ifName){ //Wlan0 or eth0
		byte[] result = null;
		try {
			NetworkInterface intf = NetworkInterface.getByName(ifName);
			result = intf.getHardwareAddress();
		} catch (Exception e) {
		}
		return (result != null) ? getMacString(result) : null;
    }

	/**
	 * One line per interface, such as "intf name:wlan0, mac:0aff". Interfaces without an address
	 * show "null", and the order follows the HashMap. Null when the interfaces cannot be listed.
	 */
	public static String GetMacAddress()
	{
		Map<String, String> macs = getMacAddress();
		if (macs == null) return null;
        // Reset only after getMacAddress has returned, since building the map reused this same
        // buffer.
        mStringBuilder.setLength(0);
        for( Iterator<Map.Entry<String, String>> it = macs.entrySet().iterator(); it.hasNext(); ) {
             Map.Entry<String, String> entry = it.next();
     		mStringBuilder.append("intf name:"+entry.getKey());
    		mStringBuilder.append(", mac:"+entry.getValue());
    		mStringBuilder.append("\n");
        }
		return mStringBuilder.toString();
	}

    public static Map<String,String> getMacAddress(){
		// Keys are interface names. Values are hex MACs from getMacString, or null for interfaces
		// without a hardware address.
		Map<String,String> sMacList = new HashMap<String,String>();
        try {
            String intf_name;
            byte[] mac;
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface networkInterface: networkInterfaces){
                intf_name = networkInterface.getName();
                if(intf_name == null) continue;
                mac = networkInterface.getHardwareAddress();
                if(mac == null){
                	sMacList.put(intf_name, null);
                    continue;
                }
                sMacList.put(intf_name, getMacString(mac));
            }
        } catch (Exception e){
        	// Any failure while listing discards the entries gathered so far.
        	return null;
        }
        return sMacList;
    }

	private static String getMacString(byte[] addr)
	{
        mStringBuilder.setLength(0);
        for(int i = 0; i < addr.length; i++){
        	// For a negative byte, %02x formats the unsigned value, so (byte)0xff gives "ff" and
        	// 0x0a gives "0a". Each byte is always two characters.
        	mStringBuilder.append(String.format("%02x", addr[i]));
        }
		return mStringBuilder.toString();
	}

	public static int GetBatteryLevel() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and only returns the sticky battery intent.
		// EXTRA_LEVEL is the raw level, not scaled by EXTRA_SCALE, and is -1 when it is missing.
		Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, ifilter);
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}

	public static int GetBatteryStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, ifilter);
		// Returns one of the BatteryManager.BATTERY_STATUS_* codes, or -1 when the extra is
		// missing.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	}

	public static int GetWifiAntenaLevel() {
		final int NumberOfLevels = 5;
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // With 5 levels, the RSSI is mapped to a bucket from 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), NumberOfLevels);
	}

	public static int GetNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
		    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) {
		    	// Returns 1 for Wi-Fi and 2 for mobile. Other connected types such as Ethernet
		    	// fall through to 0, as do no network and a network that is not connected.
		    	int t = networkInfo.getType();
		    	if (t == ConnectivityManager.TYPE_MOBILE) {
		    		return 2;
		    	} else if (t == ConnectivityManager.TYPE_WIFI) {
		    		return 1;
		    	}
		    }
		}
		return 0;
	}

	public static boolean IsAirplaneMode() {
		try {
	        // Add support for Android 4.2 Jelly Bean
	        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            return Settings.Global.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0;
	        } else {
	            // Before API 17 the airplane-mode setting is stored in Settings.System. Any read
	            // failure is reported as not in airplane mode.
	            return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0;
	        }
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only a disable request on a pre-KitKat device clears all UI flags and drops the re-hide
	 * listener. Every other case hides the navigation bar.
	 */
	public static void SetOnlyStatusBarMode(boolean enabled) {
		// The enable path goes through EnableStatusBar, which posts to the main thread. The
		// pre-KitKat disable path changes the decor view directly on the caller's thread.
		if (enabled
			||
			android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			EnableStatusBar();
		} else {
			UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(0);
			UnityPlayer.currentActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		}
	}

	public static void EnableStatusBar() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post( new Runnable() {
			public void run() {
				// On KitKat and later, sticky immersive mode keeps the navigation bar hidden and
				// shows it only briefly after a swipe. Below KitKat, HIDE_NAVIGATION alone is
				// cleared by any touch, which is why the re-hide listener is installed.
				int status = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					status = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(status);
				
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
					// Hide the navigation bar again one second after it reappears
					UnityPlayer.currentActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								 // Each visibility change starts a new Timer. The listener also
								 // fires when the bar becomes hidden, which likewise schedules a
								 // re-hide 1000 ms later.
								 final Timer timer = new Timer();
								 timer.schedule(new TimerTask(){
										public void run() {
											Handler mainHandler = new Handler(Looper.getMainLooper());
											mainHandler.post( new Runnable() {
											public void run() {
														UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
													}});
											// One run each: ends the timer's thread.
											timer.cancel();
										 }
								 }, 1000);
							 }
						}
					);
				}
			}
		});

	}

	public static void DisableStatusBar() {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post( new Runnable() {
			public void run() {
				// Hides both the navigation and status bars without the sticky flag.
				UnityPlayer.currentActivity.getWindow().getDecorView().setSystemUiVisibility
				( 
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_FULLSCREEN
				);
				// The listener is removed so that a bar which reappears is not hidden again by
				// EnableStatusBar's timer.
				UnityPlayer.currentActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
			}
		});
		
	}

	public static void ShowToast(String str) {
	    // UIスレッド上からToastを表示する
		final String message = str ;
		Handler mHandler = new Handler(Looper.getMainLooper());
	    mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            // Uses the activity current when the post runs and places the toast at the top of
	            // the screen.
	            Toast toast = Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT);
	            toast.setGravity(Gravity.TOP, 0, 0);
	            toast.show();
	        }
	    });
	}

	public static void RequestPermissions(String... permissions) {
		Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Request code 0. Below API 23 nothing is requested, because permissions are granted
			// at install time.
			activity.requestPermissions(permissions, 0);
		}
	}

	/**
	 * Requests only the permissions that are neither granted nor flagged for a rationale. A
	 * permission the user has already refused once is therefore not requested again here, and if
	 * nothing remains, no request is made.
	 */
	public static void CheckAndRequestPermissions(String... permissions) {
		Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> reqPermissions = new ArrayList<String>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					continue;
				}
				if (activity.shouldShowRequestPermissionRationale(permission) == true) {
					continue;
				}
				reqPermissions.add(permission);
			}
			if (reqPermissions.size() > 0) {
				activity.requestPermissions(reqPermissions.toArray(new String[0]), 0);
			}
		}
	}

	/**
	 * True if any permission that is not granted needs a rationale. Always false below API 23.
	 */
	public static boolean ShouldShowRequestPermissionRationale(String... permissions) {
		Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					continue;
				}
				if (activity.shouldShowRequestPermissionRationale(permission) == true) {
					return true;
				}
			}	
		}
		return false;
	}

	/**
	 * True below API 23 and for an empty argument list. Otherwise returns false at the first
	 * permission that is not granted.
	 */
	public static boolean CheckSelfPermissions(String... permissions) {
		Activity activity = UnityPlayer.currentActivity;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
}
