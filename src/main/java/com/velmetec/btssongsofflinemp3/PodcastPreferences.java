package com.velmetec.btssongsofflinemp3;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
	/**
	 * The player type kept in the default preferences, STREAM when none is set.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString("player_type", PlayerType.STREAM.name()));
	}
}
