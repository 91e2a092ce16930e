/*
 * Resolves app names: the default is the app_name resource id, which get() turns into its text.
 */
package com.velmetec.btssongsofflinemp3;

import android.content.Context;

public class AppNames
{
	public static int getDefault(Context context)
	{
		return R.string.app_name;
	}

	public static String get(Context context, int id)
	{
		return context.getString(id);
	}
}
