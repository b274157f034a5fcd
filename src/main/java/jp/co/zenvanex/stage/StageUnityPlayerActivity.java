/*
 * Unity player activity that sets the hardware-acceleration window flag once, right after the base
 * onCreate.
 */
package jp.co.zenvanex.stage;

import android.os.Bundle;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

public class StageUnityPlayerActivity extends UnityPlayerActivity 
{
	@Override
	public void onCreate(Bundle savedInstantState)
	{
		super.onCreate(savedInstantState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
}
