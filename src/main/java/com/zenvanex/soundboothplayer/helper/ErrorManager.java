/*
 * Sends an exception's message, which may be null, to Unity as METHOD_ERROR.
 */
package com.zenvanex.soundboothplayer.helper;

import com.zenvanex.soundboothplayer.external.UnitySender;

public class ErrorManager
{
	public static void sendErrorToUnity(Exception e)
	{
		UnitySender.send(UnitySender.METHOD_ERROR, e.getMessage());
	}
}
