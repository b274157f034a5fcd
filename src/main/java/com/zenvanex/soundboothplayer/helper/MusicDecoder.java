package com.zenvanex.soundboothplayer.helper;

/**
 * The game's own music files hide their content, and this project writes no decoder for them:
 * Decode hands its input back unchanged, so plain MP3 files play.
 */
public class MusicDecoder
{
	public static byte[] Decode(byte[] data, int key)
	{
		return data;
	}
}
