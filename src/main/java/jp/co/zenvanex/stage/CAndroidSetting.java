/*
 * Lets Unity turn the window's hardware-acceleration flag on or off, and read whether the root
 * view is actually accelerated. Flag changes run on the UI thread, so the read may see the old
 * state until they apply.
 */
package jp.co.zenvanex.stage;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class CAndroidSetting{
	public static void SetWindowHardwareAcceleratedEnable(boolean enable) {
		final Activity activity = UnityPlayer.currentActivity; 
		if (enable) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Window w = activity.getWindow(); 
					w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Window w = activity.getWindow(); 
					w.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
				}
			});
		}
	}

	public static boolean IsRootViewHardwareAcceleratedEnable() {
		// Reports the view's real state. A window flag cleared after the view was attached does
		// not necessarily turn acceleration off.
		return UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().isHardwareAccelerated();
	}
}
