/*
 * Logging hooks called throughout the player; the public methods have empty bodies, so calls to
 * them produce no output, and the private formatter appends a fixed "called from unity" suffix.
 */
package com.zenvanex.soundboothplayer.helper;

public class SoundboothDebug
{
	private static final String EMPTY_MESSAGE = "";

	private static final String WITH = " with ";

	// ログ出力は無効
	public static void showLogMethodName()
	{
	}

	public static void showLogMethodName(String parameters)
	{
	}

	private static void showLogMethodName(String methodName, String parameters)
	{
		SoundboothDebug.showDebugLog(methodName + parameters + " has been called from unity to native.");
	}

	public static void showDebugLog(String debugMessage)
	{
	}
}
