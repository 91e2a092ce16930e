package com.velmetec.btssongsofflinemp3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils
{
	/**
	 * The resource id an attribute of the context's theme names, or 0 when it is unset.
	 */
	public static int getThemeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text color, which contrasts with its background.
	 */
	public static int getContrastColor(Context context)
	{
		return getThemeAttr(context, android.R.attr.textColorPrimary);
	}

	public static int getAccentColor(Context context, int fallback)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : fallback;
	}

	/**
	 * The color an attribute of the theme gives, following a color state list to its default.
	 */
	public static int getThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}

		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}

		return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : 0;
	}
}
