/*
 * Passes the pressed button's action to ExternalPlayerCaller, then sends
 * METHOD_FORCED_CHANGE_STATE to Unity, in that order; an exception from the call skips the message
 * to Unity.
 */
package com.zenvanex.soundboothplayer.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvanex.soundboothplayer.external.ExternalPlayerCaller;
import com.zenvanex.soundboothplayer.external.UnitySender;

/**
 * Receives the notification's buttons; the intent's action is the button name.
 */
public class NotificationOperationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ExternalPlayerCaller.call(context, intent.getAction());
		UnitySender.send(UnitySender.METHOD_FORCED_CHANGE_STATE);
	}
}
