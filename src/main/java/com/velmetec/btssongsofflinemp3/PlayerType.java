/*
 * Player kinds kept by name in preferences; STREAM is the only one.
 */
package com.velmetec.btssongsofflinemp3;

public enum PlayerType
{
	STREAM
}
