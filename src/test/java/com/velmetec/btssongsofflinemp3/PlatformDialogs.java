package com.velmetec.btssongsofflinemp3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own managed dialogs never dismiss a removed dialog nor keep one over recreation;
 * this hands showDialog and removeDialog back to the platform's code. Set for every test in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class PlatformDialogs
	extends ShadowActivity
{
	@ForType(Activity.class)
	interface Platform
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Platform.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(Platform.class, realActivity).removeDialog(id);
	}
}
