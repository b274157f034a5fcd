/*
 * Sends messages from native code to Unity through UnitySendMessage, always addressed to the game
 * object SoundBoothNativeToUnityReceiver with one of the method-name constants; the one-argument
 * form sends an empty message.
 */
package com.zenvanex.soundboothplayer.external;

import com.zenvanex.soundboothplayer.helper.SoundboothDebug;
import com.unity3d.player.UnityPlayer;

public class UnitySender
{
	public static final String METHOD_ERROR = "OnCatchError";
	public static final String METHOD_END_TO_PLAY_ONE_MUSIC = "OnEndToPlayOneMusic";
	public static final String METHOD_FORCED_CHANGE_STATE = "OnForcedChangeState";

	private static final String UNITY_RECEIVER = "SoundBoothNativeToUnityReceiver";
	private static final String EMPTY = "";

	public static void send(String unityMethod, String message)
	{
		// Passes through showDebugLog, whose body is empty, so nothing is printed.
		SoundboothDebug.showDebugLog("send unity method: " + unityMethod + ", message: " + message);

		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, unityMethod, message);
	}

	public static void send(String unityMethod)
	{
		UnitySender.send(unityMethod, EMPTY);
	}
}
