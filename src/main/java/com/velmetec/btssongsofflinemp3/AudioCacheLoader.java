/*
 * Runs as an IntentService, so requests are handled one at a time off the main thread.
 * AudioCacheUpdater also calls read() directly. The map is registered with AudioCacheService
 * before the broadcast goes out, so a receiver of LOADED can fetch it from the service at once.
 */
package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the cache map file FILENAME from the app's files, registers the map with
// AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
// FILENAME and MERGE_AND_DELETE.
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Opens the named file among the app's private files and parses it, capping the map at the
   * service's maximum size. The stream is closed even when parsing throws.
   */
  static AudioCacheMap read(Context context, String fileName) throws IOException {
    DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(fileName))));
    try {
      return AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
    String result;
    try {
      AudioCacheService.putCacheMap(fileName, read(this, fileName));
      result="LOADED";
    } catch (FileNotFoundException e) {
      result="FILE_NOT_FOUND";
    } catch (IOException | IllegalArgumentException e) { // unreadable or not a map file
      result="ERROR";
    }
    Intent broadcast=new Intent("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
    // MERGE_AND_DELETE is only passed through, false when absent, for the receiver to act on.
    broadcast.putExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
