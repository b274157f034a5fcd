/*
 * Pauses playback in response to phone activity. Every broadcast received sends a pause command
 * through ExternalPlayerCaller, and the first one also registers a PhoneStateListener with
 * TelephonyManager. That listener sends the same pause command whenever the call state turns to
 * ringing or off-hook.
 */
package com.zenvanex.soundboothplayer.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenvanex.soundboothplayer.notification.NotificationGenerator;

public class PhoneCallReceiver extends BroadcastReceiver
{
	/** Registered with the first broadcast and kept for the process. */
	private static PhoneCallListener listener;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The first received broadcast registers the listener. It pauses again when the phone
		// rings or a call goes off-hook.
		if (listener == null) {
			listener = new PhoneCallListener(context);
			manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		ExternalPlayerCaller.call(context, NotificationGenerator.BUTTON_NAME_PAUSE);
	}

	private class PhoneCallListener extends PhoneStateListener
	{
		/**
		 * Context taken from the first broadcast; every later pause from the listener is sent with
		 * it.
		 */
		Context context;

		public PhoneCallListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String num)
		{
			super.onCallStateChanged(state, num);

			switch (state)
			{
				case TelephonyManager.CALL_STATE_RINGING:
					ExternalPlayerCaller.call(context, NotificationGenerator.BUTTON_NAME_PAUSE);
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					ExternalPlayerCaller.call(context, NotificationGenerator.BUTTON_NAME_PAUSE);
					break;

				case TelephonyManager.CALL_STATE_IDLE:
					// Returning to idle sends nothing, so playback is not resumed when a call
					// ends.
					break;
			}
		}
	}
}
