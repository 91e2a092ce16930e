/*
 * Tests what the screen shows on its first start, and provides launch, which the other tests use
 * to open it. launch creates the player and cache services and registers their binders with
 * Robolectric. The screen's bind calls then connect as they do on a device, and setup takes the
 * activity through create, start and resume. The single test stores shuffle and repeat-one as the
 * saved modes before launch. It then checks the toolbar, the time fields, the track rows against
 * the bundled title array, the repeat icon and the checked menu items.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenOpeningTest
{
	/**
	 * Starts the screen as Android does, with the two services it binds running.
	 */
	static ActivityController<Audio630250> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Each service is created first so its binder from onBind can be returned to the screen's
		// bindService call.
		IBinder audio = Robolectric.buildService(AudioService.class).create().get().onBind(null);
		IBinder cache = Robolectric.buildService(AudioCacheService.class).create().get().onBind(null);
		// The player is matched by component name, the cache service by its exact intent; without
		// these bindings the screen would not get a connection to either.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), cache);
		return Robolectric.buildActivity(Audio630250.class).setup();
	}

	@Test
	public void firstStartShowsControlsTracksMenuAndSavedModes()
	{
		// Saved before launch so the screen starts in these modes; ONE_TRACK is the repeat mode
		// that shows the repeat-one icon and checks repeat_mode_single.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.velmetec.btssongsofflinemp3.AudioActivity", Context.MODE_PRIVATE)
			.edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio630250 activity = launch().get();

		assertEquals("Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measure and layout make the layout manager create the row views; until then
		// findViewByPosition has no views to return. 1000 by 2000 leaves room for all three rows.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertEquals(3, list.getAdapter().getItemCount());
		// Rows are compared in order with the bundled title array, so its length also bounds the
		// loop.
		String[] titles = activity.getResources().getStringArray(R.array.Audio630250_track_titles);
		for (int i = 0; i < titles.length; i++) {
			TextView row = (TextView) list.getLayoutManager().findViewByPosition(i);
			assertEquals(titles[i], row.getText().toString());
		}

		assertEquals(R.drawable.ic_repeat_one_black_24dp,
			shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// These three items are visible on a first start, before any track is chosen.
		for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop}) {
			assertTrue(menu.findItem(id).isVisible());
		}
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}
}
