package com.zenvanex.soundboothplayer.helper;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

public class MusicFileManager
{
	/**
	 * The file's bytes as Base64 text, the form a data: URI carries.
	 */
	public byte[] GetBase64MusicContent(String path) throws Exception
	{
		byte[] content = Files.readAllBytes(new File(path).toPath());
		return Base64.encode(content, Base64.NO_WRAP);
	}
}
