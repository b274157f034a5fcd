/*
 * Pauses playback when a broadcast's state extra is 0 or missing (read as the -1 default); other
 * states are ignored. Pausing sends a pause command through ExternalPlayerCaller and then tells
 * Unity the play state was forced to change.
 */
package com.zenvanex.soundboothplayer.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvanex.soundboothplayer.notification.NotificationGenerator;

public class HeadsetRemovingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int state = intent.getIntExtra("state", -1);
		switch (state)
		{
			case 0:
				HeadsetRemovingReceiver.callPause(context);
				break;
			case -1:
				HeadsetRemovingReceiver.callPause(context);
				break;
		}
	}

	public static void callPause(Context context)
	{
		// イヤホンジャックの抜き差しで呼び出される
		ExternalPlayerCaller.call(context, NotificationGenerator.BUTTON_NAME_PAUSE);
		UnitySender.send(UnitySender.METHOD_FORCED_CHANGE_STATE);
	}
}
