/*
 * prepareBindService has to run before the bind connects, because onServiceConnected passes the
 * kept items and volume straight to JukeBox.init; otherwise init gets null items and volume 0.
 * Before connection, after a disconnect and after clear, getJukeBoxInMusicService throws instead
 * of returning null. clear drops the JukeBox and the items but keeps the volume.
 */
package com.zenvanex.soundboothplayer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenvanex.soundboothplayer.model.MusicItem;
import com.zenvanex.soundboothplayer.player.JukeBox;

/**
 * Keeps what initPlayer gave until MusicService is bound, then hands it to the service's JukeBox.
 */
public class MusicServiceConnection implements ServiceConnection
{
	private MusicItem[] musicItems;

	private int volume;

	private JukeBox jukeBox;

	public void prepareBindService(MusicItem[] musicItems, int volume)
	{
		this.musicItems = musicItems;
		this.volume = volume;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		jukeBox = ((MusicService.MusicServiceBinder) service).getJukeBox();
		jukeBox.init(musicItems, volume);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		jukeBox = null;
	}

	public JukeBox getJukeBoxInMusicService() throws Exception
	{
		if (jukeBox == null)
		{
			throw new Exception("MusicService is not bound");
		}
		return jukeBox;
	}

	public void clear()
	{
		jukeBox = null;
		musicItems = null;
	}
}
