package com.velmetec.btssongsofflinemp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app on its Robolectric host and prints what the screen shows. The host does the
 * system's part: services run when started or bound. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();

	private Service service(Class<? extends Service> type)
	{
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}

		return service;
	}

	@Test
	public void start() throws Exception
	{
		// Robolectric lists the screen's two binds among the started services; Android only binds them.
		Intent audioBind = new Intent("com.velmetec.btssongsofflinemp3.audio.action.START", null, app, AudioService.class);
		Intent cacheBind = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(audioBind.getComponent(), service(AudioService.class).onBind(audioBind));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
			service(AudioCacheService.class).onBind(cacheBind));
		Audio630250 activity = Robolectric.buildActivity(Audio630250.class).setup().get();
		int startId = 0;
		for (Intent intent; (intent = nextStartedService()) != null; ) {
			if (!intent.filterEquals(audioBind) && !intent.filterEquals(cacheBind)) {
				service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
			}
		}

		System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			System.out.println("Track " + (i + 1) + ": " + ((TextView) list.getLayoutManager().findViewByPosition(i)).getText());
		}

		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
			+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
	}

	/**
	 * Waits for the services' worker threads to settle, then takes the next recorded start.
	 */
	private Intent nextStartedService() throws InterruptedException
	{
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				return intent;
			}

			Thread.sleep(50);
		}

		return null;
	}
}
