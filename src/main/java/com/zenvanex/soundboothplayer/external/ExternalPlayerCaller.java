/*
 * Broadcasts a player command named by buttonName with the action ExternalPlayerCaller, restricted
 * to the caller's own package so only this app's receivers get it; a null context only logs and
 * sends nothing.
 */
package com.zenvanex.soundboothplayer.external;

import android.content.Context;
import android.content.Intent;

import com.zenvanex.soundboothplayer.helper.SoundboothDebug;

public class ExternalPlayerCaller
{
	public static final String ACTION_NAME_EXTERNAL_PLAYER_CALLER = "ExternalPlayerCaller";

	public static void call(Context context, String buttonName)
	{
		SoundboothDebug.showDebugLog("External player call of " + buttonName);

		Intent i = new Intent(ACTION_NAME_EXTERNAL_PLAYER_CALLER);

		if (context != null)
		{
			i.setPackage(context.getPackageName());

			i.putExtra("buttonName", buttonName);

			context.sendBroadcast(i);
		}
		else
		{
			SoundboothDebug.showDebugLog("context is null ");
		}
	}
}
