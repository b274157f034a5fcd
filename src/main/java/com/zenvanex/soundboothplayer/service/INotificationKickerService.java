/*
 * MusicService implements it by starting the foreground with the given notification.
 */
package com.zenvanex.soundboothplayer.service;

import android.app.Notification;

public interface INotificationKickerService
{
	void beginToNotice(Notification notification);
}
