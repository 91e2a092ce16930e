package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Writes the map registered with AudioCacheService under FILENAME to the app's file of that name
// and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
    DataOutputStream out=new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)));
    try {
      map.write(out);
    } finally {
      out.close();
    }
  }

  // the notification a service started with startForegroundService shows while it works
  static NotificationCompat.Builder savingNotification(Context context) {
    return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
      .setContentTitle(context.getString(R.string.audio_cache_saving))
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setShowWhen(false);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_saver_notification, savingNotification(this).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
    AudioCacheMap map=AudioCacheService.getCacheMap(fileName);
    String result="ERROR";
    if (map!=null) {
      try {
        write(this, fileName, map);
        result="SAVED";
      } catch (IOException ignored) {
      }
    }
    Intent broadcast=new Intent("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
