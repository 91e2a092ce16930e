package com.velmetec.btssongsofflinemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*

This is a service that listens to download requests for mp3 files (or any other file type),
downloads them, and reports back the progress. It maintains a map of cached file information and
downloading, cached, and other states. It is essentially a wrapper for FileDownloader.
One can bind to this service in order to interact with it, but it is also possible to send
various actions to this service, such as start, save cache, load cache, set item, download and delete.

The service broadcasts various types of information through the local broadcast manager.
Broadcast types are obvious from their names:

  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DELETED
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DOWNLOADED
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DOWNLOADING
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.ALREADY_IN_CACHE
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.ERROR
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.STATUS_CHANGE
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.SAVED
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.LOADED
  com.velmetec.btssongsofflinemp3.AudioCache.broadcast.CANCELLED

  - Switching from one cache map file to another. The caller sends the load cache action with the
    name of the cache map. The service then starts an AudioCacheLoader, which loads the cache
    map data file and signals this service when it is loaded. After the service gets the notification
    back from the loader, it makes the loaded map current and broadcasts LOADED.

  - Requesting download. The caller sends the service an action to download a specific file
    to the current cache file. The service then starts a notification, starts a FileDownloader
    to download the file, and sends DOWNLOADING or ERROR broadcasts, along with status changes.
    One can also call the service's download() method to initiate a download and pass it a
    pending intent that is sent after a successful download when autoplay is requested.

  - Save the current cache map to file. This is done by an AudioCacheSaver.

  - One can also request to delete a cached file.

 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCache {

  // Reports the size passed to every AudioCacheMap this service creates.
  static int getMaxCacheSize() {
    return MAX_CACHE_SIZE;
  }

  // Used both for creating the channel and for building the download notification, so the two must
  // match.
  static String NOTIFICATION_CHANNEL_ID = "audio_cache";

  private static final int MAX_CACHE_SIZE = 1024;

  // reports the results of deleting cached files of a map
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    // Called by the map for each cached file it deletes. Success and failure are reported as
    // DELETED or ERROR broadcasts.
    @Override
    public final void onDeleted(String originalURI, String path, boolean success) {
      if (success) {
        broadcastDeleted(originalURI, path);
        return;
      }
      broadcastErrorMessage(originalURI, getString(R.string.unable_to_delete_file, path));
    }
  };

  String currentFileName=""; // name of the current cache map file
  AudioCacheMap cacheMap=new AudioCacheMap(MAX_CACHE_SIZE, mapListener); // current cache map

  // Both times start at zero, so a fresh service reports no unsaved changes.
  private boolean hasUnsavedChanges() {
    return lastChangeTime>lastSaveTime;
  }

    final void saveCache(String fileName) {
    startSaver(fileName, cacheMap);
  }

  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, cacheMap);
    }
  }

  // cacheMap is null after onDestroy, so every accessor returns a neutral value or does nothing
  // instead.
  public final boolean hasItem(String originalURI) {
    return cacheMap!=null && cacheMap.hasItem(originalURI);
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public final boolean isItemCached(String originalURI) {
    return cacheMap!=null && cacheMap.isCached(originalURI);
  }

  public final String getItemPath(String originalURI) {
    return cacheMap!=null ? cacheMap.getPath(originalURI) : "";
  }

  public final String getItemTempPath(String originalURI) {
    return cacheMap!=null ? cacheMap.getTempPath(originalURI) : "";
  }

  public final CacheItem getItem(String originalURI) {
    // With no map, an empty item is returned instead of null.
    return cacheMap!=null ? cacheMap.getItem(originalURI) : CacheItem.empty();
  }

  public final String getCacheDirectory() {
    return cacheMap!=null ? cacheMap.getDirectory() : "";
  }

  public final void setItemIndex(String originalURI, int index) {
    if (cacheMap!=null)
      cacheMap.setIndex(originalURI, index);
  }

  public final void setItemIndexAndStatus(String originalURI, int index, CacheItem.Status status) {
    if (cacheMap!=null)
      cacheMap.setIndexAndStatus(originalURI, index, status);
  }

  public final void setItemSaved(String originalURI, boolean isSaved) {
    if (cacheMap!=null)
      cacheMap.setSaved(originalURI, isSaved);
  }

  public final void setItemStatus(String originalURI, CacheItem.Status status) {
    if (cacheMap!=null)
      cacheMap.setStatus(originalURI, status);
  }

  public final void setPlaybackPosition(String originalURI, int ms) {
    if (cacheMap!=null)
      cacheMap.setPosition(originalURI, ms);
  }

  private long lastSaveTime=0, lastChangeTime=0, saveStartTime=0;

  final void broadcastDownloaded(String originalURI, String path) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", originalURI);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String originalURI, String path) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", originalURI);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  // Makes the map stored under fileName the current one. If there is no such map, a new one
  // is created and loading it from its file is started. With loadingPending, the items of the
  // prior current map are transferred into the stored map.
  final void switchCacheFile(String fileName, boolean loadingPending) {
    // With no stored map, an empty map becomes current at once and is registered while its file
    // loads. The prior map's items are not carried over in this branch.
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    if (map==null) {
      cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
      cacheMap.statusListener=statusBroadcaster;
      putCacheMap(fileName, cacheMap);
      loadCacheFile(fileName); // start loading
    } else {
      map.deleteListener=mapListener;
      map.statusListener=statusBroadcaster;

      // The identity check keeps a map from being transferred into itself.
      if (loadingPending && cacheMap!=null && map!=cacheMap) {
        map.transferFrom(cacheMap); // import the items of the prior map
      }
      cacheMap = map;
    }
    currentFileName=fileName;
  }

  // ================================ OVERRIDDEN ACTIONS =================================

  @Override
  public IBinder onBind(Intent intent) {
    // Every bind gets a new binder that wraps this service.
    return new ServiceBinder<>(this);
  }

  LocalBroadcastManager localBroadcastManager;

  private NotificationManager notificationManager;
  // number of foreground requests that have not finished yet
  private int foregroundCount;

  @Override
  public void onCreate() {
    super.onCreate();

    ConnectivityUtil.init(this);
    localBroadcastManager=LocalBroadcastManager.getInstance(this);
    notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
      // IMPORTANCE_LOW shows the notification without sound. From Android 8 the app cannot change
      // these channel settings after the channel is created, except its name.
      NotificationChannel channel=new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
      NotificationManager.IMPORTANCE_LOW);
      // VISIBILITY_SECRET keeps the notification off the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A map already present is kept, and only a missing map or AudioCacheMap.EMPTY is replaced.
    if (cacheMap==null || cacheMap ==AudioCacheMap.EMPTY)
      cacheMap=new AudioCacheMap(getMaxCacheSize(), mapListener);
    // Set here rather than in the field initializer. Fields initialize in textual order, so
    // statusBroadcaster is still null when cacheMap is built above it. mapListener is declared
    // before cacheMap, so it is already set at that point.
    cacheMap.statusListener=statusBroadcaster;

    if (downloaderReceiver ==null) {
      IntentFilter filter=new IntentFilter("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver ==null) {
      IntentFilter filter=new IntentFilter("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // Starts as null before onCreate. An empty name means no save is running, and equals()
      // against it fails for any real name.
      savingFileName = "";
    }

    if (loaderReceiver ==null) {
      IntentFilter filter=new IntentFilter("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver ==null) {
      IntentFilter filter=new IntentFilter("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }

  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered before the final save starts, so that save's result broadcast
    // reaches no receiver in this instance.
    if (downloaderReceiver !=null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver !=null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName="";
    }
    if (loaderReceiver !=null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName="";
    }
    if (updaterReceiver !=null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // save current changes to cache file, if any
    saveIfChanged();
    
    // The map may still be held in the static registry after this instance is gone. Clearing the
    // listeners stops it from broadcasting or recording change times through this service.
    if (cacheMap!=null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap =null; // clear cached map
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true; // onRebind is called when clients bind again
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  // ==================================== UTILITIES =====================================

  private void addPendingDownload(String originalURI) {
    // Created lazily and reset to null when it empties, so null means no pending downloads.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();

    pendingDownloads.add(originalURI);
  }

  // counts the foreground requests, so that foreground mode ends only after the last one finished
  private void startForegroundNotification(Notification notification) {
    // Every call raises the count, even with the same notification id. Each request must be
    // matched by one decrement when its result arrives.
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // A single builder is reused for every update. With setOnlyAlertOnce, progress updates do not
    // alert again.
    if (notificationBuilder==null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    return notificationBuilder;
  }

  // =====================================================================================

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action=intent.getAction();
    if (action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.START")) {
      // nothing to do, the service is just started
    } else if (action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.SAVE_CACHE")) {
      String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
      // An empty or missing name falls back to the current file. If both are empty, startSaver
      // ignores the request.
      if ((fileName==null || fileName.length()==0) && currentFileName !=null && currentFileName.length()>0)
        fileName= currentFileName;

      boolean onlyIfChanged=intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save runs only when a status change came after the start of
      // the last reported save.
      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(fileName);
    } else if (action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.LOAD_CACHE")){
      String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
      // Same fallback as for saving. If both names are empty, loadCacheFile ignores the request.
      if ((fileName==null || fileName.length()==0) && currentFileName !=null && currentFileName.length()>0)
        fileName= currentFileName;

      loadCacheFile(fileName);
    } else if (!action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.SET_ITEM")) { // SET_ITEM is ignored
      if (action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.DOWNLOAD")) {
        download(
          intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI"),
          intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT"));
      } else if (action.equals("com.velmetec.btssongsofflinemp3.AudioCache.action.DELETE")) {
        deleteCachedFile(intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI"));
      }
    }

    return Service.START_NOT_STICKY; // don't restart the service if the system kills it
  }

  private Set<String> pendingDownloads =null; // set of original uris of pending downloads
  String loadingFileName; // file name of the map being loaded, or empty if no loading
  private String savingFileName; // file name of the map being saved or "" if no saving

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  // Static, so stored maps outlive a single service instance within the process. ConcurrentHashMap
  // accepts no null keys or values, which is why putCacheMap removes the entry for a null map and
  // ignores empty names.
  private static Map<String, AudioCacheMap> cacheMaps;
  public static void putCacheMap(String fileName, AudioCacheMap map) {
    if (fileName!=null && fileName.length()>0) {
      if (cacheMaps==null)
        cacheMaps=new ConcurrentHashMap<>();
      if (map!=null) {
        cacheMaps.put(fileName, map);
      } else cacheMaps.remove(fileName); // a null map removes the entry
    }
  }

  public static AudioCacheMap getCacheMap(String fileName) {
    // Returns null for a null or empty name, or when nothing has been stored yet.
    return fileName!=null && fileName.length()>0 && cacheMaps!=null ? cacheMaps.get(fileName) : null;
  }

  // fileName must not be null, since length() is called on it. Example: "songs" is looked up under
  // the key "notfound_songs" in the "AudioCacheService" preferences.
  static boolean wasNotFound(Context context, String fileName) {
    SharedPreferences prefs;
    return fileName.length()>0 && (prefs=context.getSharedPreferences(SAVED_PREFS, MODE_PRIVATE))!=null && prefs.getBoolean(NOT_FOUND_MARKER+fileName, false);
  }

  // marks a cache file name as not found; the marks are kept in a separate preferences file
  private static void markNotFound(Context context, String fileName) {
    if (fileName!=null && fileName.length()>0) {
      SharedPreferences prefs=context.getSharedPreferences(SAVED_PREFS, MODE_PRIVATE);
      if (prefs!=null) {
        SharedPreferences.Editor editor=prefs.edit();
        if (editor!=null) {
          editor.putBoolean(NOT_FOUND_MARKER+fileName, true);
          // apply() writes the preference asynchronously. The in-memory value is visible to
          // wasNotFound at once.
          editor.apply();
        }
      }
    }
  }

  static final String SAVED_PREFS = "AudioCacheService";
  private static final String NOT_FOUND_MARKER = "notfound_";

  // this section is for making file requests via the service

  private NotificationCompat.Builder notificationBuilder;

  // Returns true if the file is already being downloaded, is already in cache, or a
  // FileDownloader was started for it; false otherwise.
  public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent intentOnSuccess) {
    // Returns before the foreground notification, so a repeated request for a running download
    // does not raise foregroundCount a second time.
    if (isPendingDownload(url))
      return true; // signal it processed it, as we already download it

    if (cacheMap!=null && url != null && url.length() > 0) {
      if (!overwrite && cacheMap.isCached(url)) {
        String path = cacheMap.getPath(url);
        // A cached entry whose file is gone falls through to a fresh download.
        if (new File(path).exists()) {
          cacheMap.setStatus(url, CacheItem.Status.READY);
          broadcastAlreadyInCache(url, path);
          return true;
        }
      }
      // Without a connection nothing is queued and false is returned.
      if (ConnectivityUtil.isConnected()) {
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);

        // The directory must exist before the temp path is used. The result of mkdirs is not
        // checked.
        new File(cacheMap.getDirectory()).mkdirs(); // ensure exists
        // The map records the temp path before the downloader starts, so the TO_PATH extra read
        // back from the map below is that temp path.
        String toPath = cacheMap.createTempPath(url);
        cacheMap.setPath(url, toPath);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", url);
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH", cacheMap.getPath(url));
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", autoplay);
        // Tags the download with the map file that is current now. When the result arrives,
        // receivers compare this tag with currentFileName to decide whether the current map or
        // another map file gets the update.
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TIMESTAMP", System.currentTimeMillis());
        if (intentOnSuccess!=null)
          intent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT", intentOnSuccess);

        // The overwrite argument only decides whether the already-cached check above is skipped.
        // The downloader itself is always told not to overwrite.
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.OVERWRITE", false); // no overwrite
        
        // reject html pages, a media file is expected
        ArrayList<String> mediaTypes=new ArrayList<>();
        // An HTML page where audio is expected, such as an error or login page, is treated as
        // unacceptable.
        mediaTypes.add("text/html");
        intent.putStringArrayListExtra("com.velmetec.btssongsofflinemp3.extra.UNACCEPTABLE_MIME_TYPES", mediaTypes);

        // Raised only here: each downloader started sends one result that lowers the count again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        
        // This is added after the downloader has been started. A later DOWNLOADING result adds the
        // URI again without effect.
        addPendingDownload(url);
        return true;
      }
    }
    return false;
  }
  
  public final boolean downloadIfAbsent(String url) {
    return download(url, false, false, null);
  }

  final boolean isPendingDownload(String originalURI) {
    return pendingDownloads!=null && originalURI!=null && pendingDownloads.contains(originalURI);
  }


  // =======================================================================
  //                   BROADCASTERS, RECEIVERS, DELETERS
  // =======================================================================

  // optional listener for status changes
  private StatusListener statusListener=null;

  // records the change time, broadcasts every status change of the current map and
  // passes it on to the status listener
  private AudioCache.StatusListener statusBroadcaster = (url, status) -> {

    // Every status change of the current map counts as an unsaved change. hasUnsavedChanges
    // compares this time with lastSaveTime.
    lastChangeTime=System.currentTimeMillis();

    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.STATUS", status.name());
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILE", url);
    localBroadcastManager.sendBroadcast(intent);

    if (statusListener!=null) statusListener.onStatusChanged(url, status);
  };

  final void broadcastDownloading(String originalURI, String path) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", originalURI);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  // FILE is empty here, so receivers cannot tell which item failed.
  final void broadcastError() {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }
  // Used for per-file failures, such as deletion errors reported by the map or by
  // deleteCachedFile, and download errors that come with a message.
  final void broadcastErrorMessage(String file, String errorMessage) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastSaved(String fileName) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void loadCacheFile(String fileName) {
    // Empty names are ignored, and so is a second request for the file that is already loading.
    // loadingFileName is cleared again when that load finishes, is cancelled or fails.
    if (fileName!=null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
      Intent intent=new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
      loadingFileName=fileName;
      startService(intent);
      if (fileName.equals(pendingLoadFileName))
        pendingLoadFileName="";
    }
  }

  private String pendingLoadFileName=""; // file to load after the running save has finished

  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName!=null && fileName.length()>0 && map!=null) {
      // While a save of the same file runs, further requests for it are dropped. savingFileName is
      // cleared by the saver's SAVED, CANCELLED or ERROR result.
      if (!fileName.equals(savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The registry is keyed by file name and public, so other components in the same process
        // can reach this map through getCacheMap.
        putCacheMap(fileName, map); // store it temporarily
        intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime=System.currentTimeMillis();
        // From Android 8 the platform requires a service started this way to call startForeground
        // shortly after starting, or it is stopped.
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  private void broadcastAlreadyInCache(String fromURI, String toPath) {
    Intent intent=new Intent();
    intent.setAction("com.velmetec.btssongsofflinemp3.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI", fromURI);
    intent.putExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  // Applies downloader results to the current map and keeps pendingDownloads and foregroundCount
  // in step with the requests still running.
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();

      String receivedFileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.AUDIO_CACHE_FILENAME");
      // A missing tag counts as a different file.
      boolean isCurrentFileName=receivedFileName!=null && receivedFileName.equals(currentFileName);

      if ("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
        // Results with a different tag are still tracked when the current map holds the URI.
        if (originalURI!=null && originalURI.length()>0
              && (isCurrentFileName || cacheMap.hasItem(originalURI))
        ) {
          String path=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH");
          cacheMap.setStatus(originalURI, CacheItem.Status.DOWNLOADING);
          // pendingDownloads is a set, so a URI already added by download() stays a single entry.
          addPendingDownload(originalURI);
          broadcastDownloading(originalURI, path);

        }
      } else if ("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
        if (originalURI!=null && originalURI.length()>0) {
          if (isCurrentFileName || cacheMap.hasItem(originalURI)) {
            String path = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH");
            cacheMap.setSaved(originalURI, true);
            cacheMap.setStatus(originalURI, CacheItem.Status.DOWNLOADED);

            // if we requested autoplay of downloaded file, start playing it
            if (intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", false)) {
              PendingIntent playIntent = intent.getParcelableExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }

            // The check must run before the URI is removed from pendingDownloads below. Afterwards
            // isPendingDownload would always be false, and the foreground count would never drop
            // for downloads tagged with another map file.
            boolean updateForeground=isCurrentFileName || isPendingDownload(originalURI);

            if (pendingDownloads != null) {
              pendingDownloads.remove(originalURI);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(originalURI, path);
            // foregroundCount is clamped at zero so that extra results cannot drive it negative.
            // The map is saved before foreground mode ends, and stopForeground(true) also removes
            // the notification.
            if (updateForeground) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // the download belongs to another cache map file: let AudioCacheUpdater update that file
          if (!isCurrentFileName) {
            String path=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH");
            if (receivedFileName!=null && !receivedFileName.isEmpty()
                && originalURI!=null && !originalURI.isEmpty()
                && path!=null && !path.isEmpty()) {
              Intent updateIntent = new Intent("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.AUDIO_CACHE_FILENAME", receivedFileName);
              updateIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.KEY", originalURI);
              updateIntent.putExtra("com.velmetec.btssongsofflinemp3.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
        if (originalURI!=null && originalURI.length()>0
              && (isCurrentFileName || cacheMap.hasItem(originalURI))) {

          long progressBytes = intent.getLongExtra("com.velmetec.btssongsofflinemp3.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.velmetec.btssongsofflinemp3.extra.TOTAL_BYTES", 0L);

          String path = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH");

          // show only the file name part of the path
          String fileName = "";
          if (path != null) {
            // The backslash is tried only when there is no '/'. Example: "/sdcard/cache/a.mp3"
            // gives "a.mp3", and a path with neither separator is shown whole.
            int index = path.lastIndexOf('/');
            if (index < 0)
              index = path.lastIndexOf('\\');
            fileName = index >= 0 ? path.substring(index + 1) : path;
          }
          Notification notification = getNotificationBuilder()
                .setContentText(fileName)
                .setProgress((int) totalBytes, (int) progressBytes, false)
                .build();
          // This uses the same id as startForeground, so the foreground notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
        if (originalURI!=null && originalURI.length()>0 && (isCurrentFileName || cacheMap.hasItem(originalURI))) {
          cacheMap.setStatus(originalURI, CacheItem.Status.CANCELLED);
          if (isCurrentFileName || isPendingDownload(originalURI)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(originalURI);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            foregroundCount--;
            if (foregroundCount<=0) {
              foregroundCount=0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
        if (originalURI!=null && originalURI.length()>0 && (isCurrentFileName || cacheMap.hasItem(originalURI))) {
          cacheMap.setStatus(originalURI, CacheItem.Status.ERROR);
          String errMsg = intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.ERROR_MESSAGE");
          if (errMsg != null && errMsg.length() > 0) {
            broadcastErrorMessage(originalURI, errMsg);
          } else {
            broadcastError();
          }
          if (isCurrentFileName || isPendingDownload(originalURI)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(originalURI);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            foregroundCount--;
            if (foregroundCount<=0) {
              foregroundCount=0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  // Handles load results: with merge-and-delete, a loaded map other than the current one takes
  // over the items of the current map, becomes current and its file is deleted; otherwise a
  // loaded map with the current file name becomes the current map.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();
      if ("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        if (fileName != null && fileName.length()>0) {

          if (intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE", false)) {
            // merge the current map into the loaded one, and delete the loaded file

            boolean deleteLoaded=false;

            if (fileName != null && fileName.length() > 0) {
              // Merging applies only to a map other than the current one, and only if that map is
              // already in the registry. Otherwise nothing changes and no LOADED is sent.
              if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getCacheMap(fileName);
                if (map != null) {
                  map.deleteListener = mapListener;
                  map.statusListener = statusBroadcaster;
                  if (map != cacheMap && cacheMap != null) {
                    map.transferFrom(cacheMap); // import the items of the current map
                  }
                  cacheMap = map; // set new map
                  // The merged map stays registered under the current file name, so the current
                  // file name keeps pointing at it and the loaded name is dropped below.
                  putCacheMap(currentFileName, cacheMap); // store the merged map under the current file name
                  File file = getFileStreamPath(fileName);
                  String path = file.getAbsolutePath();
                  // delete the loaded map's file

                  if (file.exists()) {
                    FileDeleteTask deleteTask=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override public void onDeleteResult(boolean success) {}
                    });
                    deleteTask.execute(path);
                  }
                  // Marked so that wasNotFound reports the deleted file from now on.
                  markNotFound(AudioCacheService.this, fileName);

                  // get rid of the old data, just in case
                  if (cacheMaps != null)
                    cacheMaps.remove(fileName);

                  deleteLoaded = true;
                }
              }
            }

            if (deleteLoaded) {
              lastChangeTime=System.currentTimeMillis();
              // LOADED carries the name of the loaded file, whose data now lives under the current
              // file name.
              broadcastLoaded(fileName);
            }

          } else if (fileName.equals(currentFileName)) {
            switchCacheFile(fileName, true);
            if (fileName.equals(pendingLoadFileName))
              pendingLoadFileName="";
            lastChangeTime=System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName="";
          } else if (fileName.equals(loadingFileName)) {
            loadingFileName=""; // something else loaded is ignored, but its load has ended
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");

        // Only cancellation of the load being waited for is reported.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName="";
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        // In merge mode a missing file only gets the not-found mark. No error is broadcast, and
        // loadingFileName is left as it is.
        if (intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        // Errors of merge-mode loads are not broadcast.
        if (!intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = ""; // ran into a problem
          }
        }
      }
    }
  }

  // Finishes the save this service is waiting for and then starts a load that was queued behind
  // it.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();
      if ("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        // Only the result of the save this service is waiting for counts. Results for other names
        // leave savingFileName and lastSaveTime unchanged.
        if (fileName != null && fileName.equals(savingFileName)) {
          // lastSaveTime is the time the save started, so a change made while it ran stays unsaved.
          lastSaveTime=saveStartTime;
          broadcastSaved(fileName);
          savingFileName="";
          // The same queued-load step follows SAVED, CANCELLED and ERROR, so a deferred load
          // starts however the save ended.
          if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
            loadCacheFile(pendingLoadFileName);
            pendingLoadFileName="";
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName="";
          if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
            loadCacheFile(pendingLoadFileName);
            pendingLoadFileName="";
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName=""; // ran into a problem
          if (pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
            loadCacheFile(pendingLoadFileName);
            pendingLoadFileName="";
          }
        }
      }
    }
  }

  // receives the results of AudioCacheUpdater, which updates cache map files other than the
  // current one after their downloads finished
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action=intent.getAction();

      if ("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.KEY");
        if (originalURI!=null && originalURI.length()>0) {
          String path=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.PATH");
          boolean autoplay=intent.getBooleanExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent playIntent = intent.getParcelableExtra("com.velmetec.btssongsofflinemp3.extra.AUTOPLAY_INTENT");
            if (playIntent!=null) {
              try {playIntent.send();} catch (PendingIntent.CanceledException ignored) {}
            }
          }

          // Read before removal for the same reason: once the URI leaves pendingDownloads this
          // would be false and foregroundCount would stay raised.
          boolean updateForeground=isPendingDownload(originalURI);

          if (updateForeground) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(originalURI);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(originalURI, path);
            foregroundCount--;
            if (foregroundCount<=0) {
              foregroundCount=0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // Results of downloads not requested through this instance are still broadcast,
            // without touching foregroundCount.
            broadcastDownloaded(originalURI, path);
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.KEY");
        if (originalURI!=null && originalURI.length()>0 && (isPendingDownload(originalURI))) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(originalURI);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount<=0) {
            foregroundCount=0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.velmetec.btssongsofflinemp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String originalURI=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.KEY");
        if (originalURI!=null && originalURI.length()>0 && isPendingDownload(originalURI)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(originalURI);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount<=0) {
            foregroundCount=0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  // Returns true whenever the checks pass, even if the later delete fails. The outcome arrives as
  // a DELETED or ERROR broadcast.
  public final boolean deleteCachedFile(String originalURI) {
    // only with a cache map and a cached file
    if (cacheMap != null && originalURI!=null && originalURI.length()>0 && cacheMap.isCached(originalURI)) {
      String path=cacheMap.getPath(originalURI);
      final AudioCacheMap map=cacheMap; // the map the file belongs to, kept after onDestroy
      if (path !=null && path.length()>0) {
        if (new File(path).exists()) {
          FileDeleteTask deleteTask=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            // Runs when the delete task reports back. The map is changed only on success.
            @Override public void onDeleteResult(boolean success) {
              if (success) {
                map.setSaved(originalURI, false); // update the map now
                map.setStatus(originalURI, CacheItem.Status.READY); // update the map now
                broadcastDeleted(originalURI, path);
              } else {
                broadcastErrorMessage(originalURI, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleteTask.execute(path);
        } else {
          cacheMap.setSaved(originalURI, false); // update the map now
          cacheMap.setStatus(originalURI, CacheItem.Status.READY); // update the map now
        }
      }
      // Also true when the map holds no path for the item.
      return true;
    }
    return false;
  }
}
