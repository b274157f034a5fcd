/*
 * Builds the media-style notification for the player. The constructor creates one broadcast
 * PendingIntent per button name, each aimed at NotificationOperationReceiver with the button name
 * as its action, and creates a low-importance channel. Generate assembles a notification with
 * title and text stripped of line feeds, a tap target reopening the Unity activity, a large icon
 * decoded from a file, and previous, play or pause, and next actions that fire the stored intents.
 * finish drops the context and builder, so Generate needs to be called before finish.
 */
package com.zenvanex.soundboothplayer.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.zenvanex.soundboothplayer.R;
import com.zenvanex.soundboothplayer.helper.SoundboothUtil;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;

public class NotificationGenerator
{
	private static String CHANNEL_ID = "SBIdentifier";
	private static String CHANNEL_NAME = "SoundBooth_Player";

	//リモート操作に利用するIntentの呼び出し名
	public static final String BUTTON_NAME = "buttonName";
	public static final String BUTTON_NAME_PLAY = "play";
	public static final String BUTTON_NAME_PAUSE = "pause";
	public static final String BUTTON_NAME_NEXT = "next";
	public static final String BUTTON_NAME_PREVIOUS = "prev";
	/**
	 * The constructor creates a PendingIntent only for names listed here, so a button missing from
	 * this array gets a null intent in Generate.
	 */
	private static final String[] ALL_BUTTON_NAMES = new String[]
			{
					BUTTON_NAME_PLAY,
					BUTTON_NAME_PAUSE,
					BUTTON_NAME_NEXT,
					BUTTON_NAME_PREVIOUS
			};

	/**
	 * Button name to broadcast intent, filled once in the constructor and read by Generate.
	 */
	private HashMap<String, PendingIntent> pendingIntentHashmap = new HashMap<>();

	private NotificationCompat.Builder builder;

	private String channelId;
	Context context;

	public NotificationGenerator(Context context)
	{
		//リモート操作に利用するIntentの呼び出し名
		for (String buttonName : ALL_BUTTON_NAMES)
		{
			// Uses the parameter because this.context is not assigned until after the loop.
			setPendingIntent(context, buttonName);
		}

		this.context = context;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		this.channelId = createNotificationChannel(notificationManager, CHANNEL_ID, CHANNEL_NAME);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private String createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName)
	{
		// Low importance posts without sound; the notification is fully shown on the lock screen.
		// Creating a channel again with the same id does not add a second one.
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
		chan.enableLights(false);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		notificationManager.createNotificationChannel(chan);
		return channelId;
	}

	public void finish()
	{
		this.context = null;
		this.builder = null;
	}

	private void setPendingIntent(Context context, String buttonName)
	{
		Intent intent = new Intent(context, NotificationOperationReceiver.class);
		intent.setAction(buttonName);

		// All four share request code 0, but their intent actions differ, so Android keeps them as
		// separate PendingIntents instead of reusing one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0,
				intent,
				PendingIntent.FLAG_IMMUTABLE);

		this.pendingIntentHashmap.put(buttonName, pendingIntent);
	}

	public Notification Generate(String contentTitle, String contentText, String largeIconPath, boolean isPlaying) throws Exception
	{
		// A fresh builder each call, so actions from the previous notification do not pile up.
		builder = new NotificationCompat.Builder(this.context, this.channelId);
		builder.setContentTitle(SoundboothUtil.removeLineFeedCode(contentTitle));
		builder.setContentText(SoundboothUtil.removeLineFeedCode(contentText));

		// Reuses the activity's own launch intent with ACTION_MAIN; FLAG_CANCEL_CURRENT replaces
		// any earlier tap intent with the same request code.
		Intent intent = UnityPlayer.currentActivity.getIntent();
		intent.setAction(Intent.ACTION_MAIN);

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0,
				intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentIntent(pendingIntent);

		builder.setSmallIcon(R.drawable.exo_notification_small_icon);

		// decodeFile returns null when the file is missing or cannot be decoded. The notification
		// then has no large icon.
		Bitmap largeIcon = BitmapFactory.decodeFile(largeIconPath);

		// A null bitmap sets no large icon.
		setLargeIcon(builder, largeIcon);

		// No indices are passed, so the compact view lists none of the actions.
		builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView());

		// Order is previous, then play or pause, then next; while playing the middle button offers
		// pause, otherwise play.
		NotificationCompat.Action actions[] = new NotificationCompat.Action[3];
		actions[0] = new NotificationCompat.Action(R.drawable.exo_notification_previous,
				BUTTON_NAME_PREVIOUS,
				this.pendingIntentHashmap.get(BUTTON_NAME_PREVIOUS));

		if (isPlaying)
		{
			actions[1] = new NotificationCompat.Action(R.drawable.exo_notification_pause,
					BUTTON_NAME_PAUSE,
					this.pendingIntentHashmap.get(BUTTON_NAME_PAUSE));
		}
		else
		{
			actions[1] = new NotificationCompat.Action(R.drawable.exo_notification_play,
					BUTTON_NAME_PLAY,
					this.pendingIntentHashmap.get(BUTTON_NAME_PLAY));
		}

		actions[2] = new NotificationCompat.Action(R.drawable.exo_notification_next,
				BUTTON_NAME_NEXT,
				this.pendingIntentHashmap.get(BUTTON_NAME_NEXT));

		for (NotificationCompat.Action action : actions)
		{
			builder.addAction(action);
		}

		return builder.build();
	}

	private void setLargeIcon(NotificationCompat.Builder builder, Bitmap bmp) throws Exception
	{
		// Reads the builder's private field by reflection; if it does not exist,
		// NoSuchFieldException propagates out of Generate.
		Field mLargeIcon = builder.getClass().getDeclaredField("mLargeIcon");

		mLargeIcon.setAccessible(true);
		mLargeIcon.set(builder, bmp == null ? null : IconCompat.createWithBitmap(reduceLargeIconSize(bmp)));
		// Restores the field's accessibility after writing.
		mLargeIcon.setAccessible(false);
	}

	private Bitmap reduceLargeIconSize(Bitmap bmp)
	{
		// 古いOSでは大きいアイコンが切れるため、最大サイズに縮小する
		if (bmp != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
		{
			Resources res = context.getResources();
			int width = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
			int height = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
			if (bmp.getWidth() > width || bmp.getHeight() > height)
			{
				// One factor keeps the aspect ratio, and Math.max(1, ...) avoids dividing by zero.
				// If the limits were 256 by 256 and the bitmap 1000 by 500, the factor is
				// min(0.256, 0.512) = 0.256, giving 256 by 128.
				double scaleFactor =
						Math.min(
								1d * width / Math.max(1, bmp.getWidth()),
								1d * height / Math.max(1, bmp.getHeight()));
				// Math.ceil rounds up, so a non-zero side never becomes zero pixels.
				bmp =
						Bitmap.createScaledBitmap(bmp,
								(int) Math.ceil(bmp.getWidth() * scaleFactor),
								(int) Math.ceil(bmp.getHeight() * scaleFactor),
								/* filter= */ true);
			}
		}
		return bmp;
	}
}
