/*
 * Connects Android VIEW intents with Unity. onOpen sends the data URI of an activity opened
 * through a link to the "OnOpen" method of the Unity object "OpenURL". tryOpen starts a VIEW
 * intent for a URI string and reports whether any app handled it.
 */
package jp.co.zenvanex.openurl;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class OpenUrlPlugin
{
	public static void onOpen(Intent intent){
		if(isOpenAppFromScheme(intent))
		{
			UnityPlayer.UnitySendMessage("OpenURL","OnOpen",intent.getDataString());
		}
	}
	
	private static boolean isOpenAppFromScheme(Intent intent){
		// A launch from the recent-apps list carries the old intent again, so the flag check keeps
		// the same link from being sent twice.
		return (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW) && 
				(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0x00000000);
	}
	
	public static boolean tryOpen(String uri){
		Uri url = Uri.parse(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW, url);

		try
		{
			UnityPlayer.currentActivity.startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException e )
		{
			return false;
		}
	}
}
