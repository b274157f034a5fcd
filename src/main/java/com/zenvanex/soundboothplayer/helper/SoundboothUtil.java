/*
 * Strips every carriage return and line feed, so "a\r\nb" becomes "ab".
 */
package com.zenvanex.soundboothplayer.helper;

public class SoundboothUtil
{
	public static String removeLineFeedCode(String text)
	{
		return text.replace("\r", "").replace("\n", "");
	}
}
