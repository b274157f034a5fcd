/*
 * Each created service owns one JukeBox, made in onCreate with the service itself passed in, and
 * every bind returns a binder that hands out that same JukeBox. Notification buttons arrive as
 * in-app broadcasts whose BUTTON_NAME extra picks play, pause, next or previous. Any other or
 * missing name does nothing, and any exception goes to Unity as an error. onDestroy finishes the
 * JukeBox before unregistering both receivers and leaving the foreground.
 */
package com.zenvanex.soundboothplayer.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.zenvanex.soundboothplayer.external.ExternalPlayerCaller;
import com.zenvanex.soundboothplayer.external.HeadsetRemovingReceiver;
import com.zenvanex.soundboothplayer.helper.ErrorManager;
import com.zenvanex.soundboothplayer.notification.NotificationGenerator;
import com.zenvanex.soundboothplayer.player.JukeBox;

/**
 * Holds the JukeBox while Unity is bound, shows its notification in the foreground, and turns the
 * notification buttons and headset unplugs into player operations.
 */
public class MusicService extends Service implements INotificationKickerService
{
	/**
	 * startForeground rejects 0; repeated beginToNotice calls update this one notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	private JukeBox jukeBox;

	private final IBinder binder = new MusicServiceBinder();

	private final HeadsetRemovingReceiver headsetRemovingReceiver = new HeadsetRemovingReceiver();

	private final BroadcastReceiver externalPlayerReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String buttonName = intent.getStringExtra(NotificationGenerator.BUTTON_NAME);
			try
			{
				if (NotificationGenerator.BUTTON_NAME_PLAY.equals(buttonName))
				{
					// Play resumes the track the JukeBox already points at rather than naming a
					// new one.
					jukeBox.play(jukeBox.getCurrentPlayMusicIdentifier());
				}
				else if (NotificationGenerator.BUTTON_NAME_PAUSE.equals(buttonName))
				{
					jukeBox.pause();
				}
				else if (NotificationGenerator.BUTTON_NAME_NEXT.equals(buttonName))
				{
					jukeBox.changeNextMusic();
				}
				else if (NotificationGenerator.BUTTON_NAME_PREVIOUS.equals(buttonName))
				{
					jukeBox.changePreviousMusic();
				}
			}
			catch (Exception e)
			{
				ErrorManager.sendErrorToUnity(e);
			}
		}
	};

	public class MusicServiceBinder extends Binder
	{
		public JukeBox getJukeBox()
		{
			return jukeBox;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		jukeBox = new JukeBox(this, this);
		// RECEIVER_NOT_EXPORTED lets only broadcasts sent from within this app reach the receiver.
		ContextCompat.registerReceiver(this, externalPlayerReceiver,
				new IntentFilter(ExternalPlayerCaller.ACTION_NAME_EXTERNAL_PLAYER_CALLER),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		// A wired plug change carries "state"; headphones going quiet (NOISY) carry none.
		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// ACTION_HEADSET_PLUG is sticky, so the receiver gets the last plug state right after
		// registering, not only later changes.
		registerReceiver(headsetRemovingReceiver, headsetFilter);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void beginToNotice(Notification notification)
	{
		// The media playback type must also be declared for the service in the manifest;
		// ServiceCompat drops the type on Android versions that lack it.
		ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
	}

	@Override
	public void onDestroy()
	{
		jukeBox.finish(this);
		// Each unregister pairs with a register in onCreate; unregistering a receiver twice throws
		// IllegalArgumentException.
		unregisterReceiver(externalPlayerReceiver);
		unregisterReceiver(headsetRemovingReceiver);
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
