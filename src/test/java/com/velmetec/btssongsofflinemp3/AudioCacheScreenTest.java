/*
 * Runs the playlist screen against real cache and player services under Robolectric. setUp makes
 * each bind by the screen return the in-process services' binders. tearDown clears the map
 * registered for the default file so that one test's items stay out of the next. Each test writes
 * or registers a cache map, starts the screen, runs by hand the loader services the app started,
 * and polls until the service's map matches the files on disk. select imitates a context-menu
 * choice, with the group id as the action and the item id as the row.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
  final Application app=RuntimeEnvironment.getApplication();
  final AudioCacheMap map=new AudioCacheMap(8, null);
  AudioCacheService cache;
  Audio630250 screen;

  @Before public void setUp() throws Exception {
    // A fresh broadcast manager means receivers registered by earlier tests hear nothing here.
    AudioCacheServiceTest.newBroadcastManager();
    cache=Robolectric.buildService(AudioCacheService.class).create().get();
    Intent bind=new Intent(app, AudioCacheService.class);
    // Binding with this exact intent now returns the cache service's binder, so the screen talks
    // to the same instance the test inspects.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.onBind(bind));
    AudioService player=Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
  }

  @After public void tearDown() throws Exception {
    AudioCacheServiceTest.newBroadcastManager();
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  void select(int action, int position) {
    RoboMenuItem item=new RoboMenuItem(position);
    item.setGroupId(action);
    screen.onContextItemSelected(item);
  }

  @Test public void bindSwitchesToSharedFileMergingLeftoverOne() throws Exception {
    map.setStatus("http://127.0.0.1/old.mp3", CacheItem.Status.READY);
    // The map is saved under the screen's own file name rather than the shared one, which gives
    // the screen a leftover file to merge after it switches.
    AudioCacheSaver.write(app, "Audio630250_cache.dat", map);
    screen=Robolectric.buildActivity(Audio630250.class).setup().get();
    assertEquals("audio_cache.dat", cache.currentFileName);
    // Robolectric only records startService calls, so each loader intent is run here on the test
    // thread.
    for (Intent i; (i=shadowOf(app).getNextStartedService())!=null; )
      if (i.getComponent().getClassName().equals(AudioCacheLoader.class.getName()))
        Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
    File leftover=app.getFileStreamPath("Audio630250_cache.dat");
    AudioCacheServiceTest.await(() -> !leftover.exists());
    assertTrue(cache.hasItem("http://127.0.0.1/old.mp3"));
    assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
    assertTrue(AudioCacheService.wasNotFound(app, "Audio630250_cache.dat"));
  }

  @Test public void coldStartChecksRecordsOnceTheMapHasLoaded() throws Exception {
    map.setPath("track_1.wav", new File(app.getCacheDir(), "removed.wav").getPath());
    map.setSaved("track_1.wav", true);
    AudioCacheSaver.write(app, "audio_cache.dat", map);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    screen=Robolectric.buildActivity(Audio630250.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent i; (i=shadowOf(app).getNextStartedService())!=null; )
      if ("audio_cache.dat".equals(i.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME")))
        Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
    // track_1 points at a file that was never created, so after loading the item remains but no
    // longer counts as cached.
    AudioCacheServiceTest.await(() -> cache.hasItem("track_1.wav") && !cache.isItemCached("track_1.wav"));
  }

  @Test public void syncFixesStaleItemsThenRestartAndDeleteWork() throws Exception {
    File kept=new File(app.getCacheDir(), "kept.wav");
    assertTrue(kept.createNewFile());
    map.setPath("track_1.wav", new File(app.getCacheDir(), "gone.wav").getPath());
    map.setSaved("track_1.wav", true);
    map.setStatus("track_2.wav", CacheItem.Status.PLAYING);
    map.setPath("track_3.wav", kept.getPath());
    map.setSaved("track_3.wav", true);
    map.setPosition("track_3.wav", 5000);
    AudioCacheService.putCacheMap("audio_cache.dat", map);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    screen=Robolectric.buildActivity(Audio630250.class).setup().get();
    // Polls until the sync resets the item left as playing. By then the record of the missing file
    // is cleared and the record of the existing file is kept.
    AudioCacheServiceTest.await(() -> map.getStatus("track_2.wav")==CacheItem.Status.STOPPED);
    assertFalse(map.isCached("track_1.wav"));
    assertTrue(map.isCached("track_3.wav"));

    select(18, 2);
    assertEquals(0, map.getItem("track_3.wav").position);
    select(19, 2);
    AudioCacheServiceTest.await(() -> !kept.exists() && map.getStatus("track_3.wav")==CacheItem.Status.READY);
    assertFalse(map.isCached("track_3.wav"));
  }
}
