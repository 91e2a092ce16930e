package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache map file other than the service's current one: KEY is
// marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one
// in its file, else a new one) and that map is saved. Answers SAVED or ERROR with the request's
// extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!"com.velmetec.btssongsofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;
    String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.AUDIO_CACHE_FILENAME");
    String key=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.KEY");
    String result="ERROR";
    try {
      AudioCacheMap map=AudioCacheService.getCacheMap(fileName);
      if (map==null) {
        try {
          map=AudioCacheLoader.read(this, fileName);
        } catch (FileNotFoundException e) {
          map=new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
      }
      map.setPath(key, intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.PATH"));
      map.setSaved(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      AudioCacheSaver.write(this, fileName, map);
      result="SAVED";
    } catch (IOException | IllegalArgumentException ignored) { // unreadable or not a map file
    }
    Intent broadcast=new Intent("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
