/*
 * Immutable record of one track's identifier, title, artist, audio file path and cover image path,
 * with helpers to build them from parallel arrays and to look one up by identifier.
 */
package com.zenvanex.soundboothplayer.model;

public class MusicItem
{
	public final String identifier;
	public final String title;
	public final String artist;
	public final String musicFilePath;
	public final String jacketFilePath;
	public MusicItem(String identifier, String title, String artist, String musicFilePath, String jacketFilePath)
	{
		this.identifier = identifier;
		this.title = title;
		this.artist = artist;
		this.musicFilePath = musicFilePath;
		this.jacketFilePath = jacketFilePath;
	}

	public static MusicItem[] generate(String[] identifiers, String[] musicTitles, String[] artistName, String[] musicFilePathes, String[] jacketFilePathes)
	{
		// The identifiers array sets the count; every other array needs at least that many entries
		// or an ArrayIndexOutOfBoundsException is thrown, and extra entries are ignored.
		MusicItem []musicItems = new MusicItem[identifiers.length];

		for (int i = 0; i < identifiers.length; i++)
		{
			musicItems[i] = new MusicItem(identifiers[i], musicTitles[i], artistName[i], musicFilePathes[i], jacketFilePathes[i]);
		}

		return musicItems;
	}

	public static MusicItem Find(MusicItem[] musicItems, String identifier) throws Exception
	{
		for (MusicItem item : musicItems)
		{
			// Linear search, so a duplicate identifier resolves to the earlier item; no match
			// throws instead of returning null.
			if (item.identifier.equals(identifier))
			{
				return item;
			}
		}

		throw new Exception("not found music item for " + identifier);
	}
}
