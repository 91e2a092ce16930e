/*
 * Exercises the cache service and its helper services against a local HTTP server on an ephemeral
 * loopback port. Each action the service broadcasts is recorded in heard with its prefix stripped.
 * Robolectric does not run started services, so run builds each one from the intent the app
 * started and then polls with await until a condition holds. serve answers every path with the
 * same small body: a 500 for paths under /fail, an HTML type for .html, and for /slow it sends
 * half and then blocks on the release latch, which tearDown opens so no request thread is left
 * waiting.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * X is the prefix of intent extras and A the prefix of the service's actions and broadcasts, and
   * both are joined to the short names used below.
   */
  static final String X="com.velmetec.btssongsofflinemp3.extra.", A="com.velmetec.btssongsofflinemp3.AudioCache.";
  /**
   * This latch holds /slow responses open until a test or tearDown counts it down.
   */
  final CountDownLatch release=new CountDownLatch(1);
  final List<String> heard=new ArrayList<>();
  Application app;
  HttpServer server;
  String base;
  AudioCacheService service;

  // LocalBroadcastManager is one per process and would keep the receivers of earlier tests
  static void newBroadcastManager() throws ReflectiveOperationException {
    java.lang.reflect.Field instance=LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Before public void setUp() throws Exception {
    newBroadcastManager();
    // Port 0 makes the system pick a free port, which is read back to build base.
    server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.start();
    base="http://127.0.0.1:"+server.getAddress().getPort()+"/";
    app=RuntimeEnvironment.getApplication();
    IntentFilter filter=new IntentFilter();
    for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR SAVED LOADED".split(" "))
      filter.addAction(A+"broadcast."+a);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { heard.add(i.getAction().replace(A+"broadcast.", "")); }
    }, filter);
    service=newService();
  }

  @After public void tearDown() throws Exception {
    release.countDown();
    server.stop(0);
    newBroadcastManager();
    // The map for the default file is registered outside any service instance, so clearing it
    // keeps one test's items out of the next.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  AudioCacheService newService() {
    return Robolectric.buildService(AudioCacheService.class).create().get();
  }

  void serve(HttpExchange ex) throws IOException {
    String path=ex.getRequestURI().getPath();
    byte[] body="ID3 audio".getBytes();
    ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
    // For /slow the declared length is twice the body, so the client keeps waiting for the second
    // half until release opens.
    ex.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, path.startsWith("/slow") ? 2*body.length : body.length);
    try {
      if (path.startsWith("/slow")) {
        ex.getResponseBody().write(body);
        ex.getResponseBody().flush();
        release.await(10, TimeUnit.SECONDS);
      }
      ex.getResponseBody().write(body);
    } catch (IOException|InterruptedException ignored) { // the client went away
    }
    ex.close();
  }

  Intent next(Class<?> c) {
    // Started intents are consumed in order and those of other components are skipped, which means
    // a skipped intent is lost to any later call.
    for (Intent i; (i=shadowOf(app).getNextStartedService())!=null; )
      if (i.getComponent().getClassName().equals(c.getName())) return i;
    return null;
  }

  // starts the service the app asked for and waits for its worker
  <S extends Service> S run(Class<S> c, BooleanSupplier done) throws InterruptedException {
    return run(c, next(c), done);
  }

  <S extends Service> S run(Class<S> c, Intent intent, BooleanSupplier done) throws InterruptedException {
    // startCommand delivers the intent, and await then waits for the worker's result to show up.
    S s=Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
    await(done);
    return s;
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // This allows up to 1000 rounds of 10 ms, about ten seconds. Each round runs the main looper
    // so that posted callbacks and broadcasts land before the check.
    for (int i=0; i<1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("timed out");
  }

  CacheItem.Status status(String url) {
    // getItem is dereferenced without a check, so the URL must already be in the service's map.
    return service.getItem(url).status;
  }

  @Test public void downloadIsCachedPlayedAndAnsweredFromCache() throws Exception {
    String url=base+"a.mp3";
    Intent play=new Intent("com.velmetec.btssongsofflinemp3.audio.action.PLAY", null, app, AudioService.class);
    // This download request carries autoplay, so the pending intent should be started once the
    // file is saved.
    service.onStartCommand(new Intent(A+"action.DOWNLOAD").putExtra(X+"FROM_URI", url).putExtra(X+"AUTOPLAY", true)
      .putExtra(X+"AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
    run(FileDownloader.class, () -> heard.contains("DOWNLOADED"));
    File file=new File(service.getItemPath(url));
    assertTrue(service.isItemCached(url));
    assertEquals(service.getCacheDirectory(), file.getParent());
    assertEquals("ID3 audio", new String(java.nio.file.Files.readAllBytes(file.toPath())));
    assertEquals(play.getAction(), next(AudioService.class).getAction());

    // A second request for a cached URL returns true, broadcasts ALREADY_IN_CACHE and starts no
    // downloader.
    assertTrue(service.downloadIfAbsent(url));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ALREADY_IN_CACHE", heard.get(heard.size()-1));
    assertNull(next(FileDownloader.class));
    // the answer from the cache leaves no foreground request open
    heard.clear();
    service.downloadIfAbsent(base+"b.mp3");
    run(FileDownloader.class, () -> heard.contains("DOWNLOADED"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test public void htmlAnswerFailedServerAndNoConnectionCacheNothing() throws Exception {
    for (String url : new String[]{base+"page.html", base+"fail.mp3"}) {
      service.downloadIfAbsent(url);
      // The HTML answer and the 500 both end in ERROR, leaving no file and no cached record.
      run(FileDownloader.class, () -> status(url)==CacheItem.Status.ERROR);
      assertFalse(new File(service.getItemPath(url)).exists());
      assertFalse(service.isItemCached(url));
    }
    // With no active network the request is refused at once: it returns false, starts no
    // downloader and adds no item.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(service.downloadIfAbsent(base+"b.mp3"));
    assertNull(next(FileDownloader.class));
    assertFalse(service.hasItem(base+"b.mp3"));
  }

  @Test public void prefetchIsCancelled() throws Exception {
    String url=base+"slow.mp3";
    service.downloadIfAbsent(url);
    // The test waits while the server holds back the second half, so the cancel arrives during the
    // transfer.
    FileDownloader downloader=run(FileDownloader.class, () -> status(url)==CacheItem.Status.DOWNLOADING);
    downloader.onStartCommand(new Intent("com.velmetec.btssongsofflinemp3.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
      .putExtra(X+"FROM_URI", url), 0, 2);
    // Unblocks the server thread, after which the test waits for CANCELLED and checks that the
    // partial file is gone.
    release.countDown();
    await(() -> status(url)==CacheItem.Status.CANCELLED);
    assertFalse(new File(service.getItemPath(url)).exists());
  }

  // a cached item, as a finished download leaves it
  File cached(String url) throws IOException {
    // createTempPath gives the location a download would write to, and its directories may not
    // exist yet.
    File file=new File(service.cacheMap.createTempPath(url));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    service.cacheMap.setPath(url, file.getPath());
    service.setItemSaved(url, true);
    return file;
  }

  @Test public void savedMapLoadsInNewService() throws Exception {
    String url=base+"s.mp3";
    File file=cached(url);
    service.setItemStatus(url, CacheItem.Status.PAUSED);
    service.cacheMap.setPosition(url, 4000);
    service.onStartCommand(new Intent(A+"action.SAVE_CACHE").putExtra(X+"FILENAME", "round.dat"), 0, 1);
    run(AudioCacheSaver.class, () -> heard.contains("SAVED"));
    // Clearing the in-memory map for round.dat forces the second service to read the saved file.
    AudioCacheService.putCacheMap("round.dat", null); // as in a new process

    AudioCacheService second=newService();
    second.switchCacheFile("round.dat", false);
    run(AudioCacheLoader.class, () -> heard.contains("LOADED"));
    assertEquals(file.getPath(), second.getItemPath(url));
    assertTrue(second.isItemCached(url));
    assertEquals(CacheItem.Status.PAUSED, second.getItem(url).status);
    assertEquals(4000, second.getItem(url).position);
  }

  @Test public void deleteEndingAfterTheServiceIsGoneUpdatesItsMap() throws Exception {
    String url=base+"d.mp3";
    File file=cached(url);
    // The map is kept before onDestroy because the deletion reports to it after the service is
    // gone.
    AudioCacheMap map=service.cacheMap;
    assertTrue(service.deleteCachedFile(url));
    service.onDestroy();
    await(() -> !map.isCached(url));
    assertFalse(file.exists());
  }

  @Test public void downloadForAnotherMapFileIsRecordedInThatFile() throws Exception {
    String url=base+"o.mp3";
    // The download is requested while other.dat is current but finishes after the switch away, so
    // its result goes through AudioCacheUpdater into other.dat instead of the current map.
    service.switchCacheFile("other.dat", false);
    service.downloadIfAbsent(url);
    service.switchCacheFile("current.dat", false);
    Intent[] update=new Intent[1];
    // Polls the started intents until the downloader has asked for the updater, and stores that
    // intent in the array so the lambda can set it.
    run(FileDownloader.class, () -> (update[0]=next(AudioCacheUpdater.class))!=null);
    run(AudioCacheUpdater.class, update[0], () -> heard.contains("DOWNLOADED"));
    AudioCacheMap saved=AudioCacheLoader.read(app, "other.dat");
    assertTrue(saved.isCached(url));
    assertTrue(new File(saved.getPath(url)).exists());
    assertFalse(service.hasItem(url));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test public void foregroundEndsWithTheLastPendingDownload() throws Exception {
    service.downloadIfAbsent(base+"a.mp3");
    Intent first=next(FileDownloader.class);
    assertTrue(service.downloadIfAbsent(base+"a.mp3")); // already pending: not counted again
    assertNull(next(FileDownloader.class));
    service.downloadIfAbsent(base+"b.mp3");
    // Only the first download has finished and b is still pending, so the service stays in the
    // foreground.
    run(FileDownloader.class, first, () -> heard.contains("DOWNLOADED"));
    assertFalse(shadowOf(service).isForegroundStopped());
    run(FileDownloader.class, () -> heard.size()==2);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  // the items of the real long-press menu of a row; with a label, that item is chosen
  List<String> menu(Audio630250 screen, int row, String choice) {
    ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> items=new ArrayList<>();
    android.widget.ListAdapter shown=ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
    for (int i=0; i<shown.getCount(); i++) items.add(shown.getItem(i).toString());
    // indexOf returns -1 for a label that is not shown, so a chosen label must be one of the
    // items.
    if (choice!=null) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(choice));
    shadowOf(Looper.getMainLooper()).idle();
    return items;
  }

  @Test public void trackMenuOffersDownloadAndPlaybackActions() throws Exception {
    // Every media source is reported as a 10 s track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    Intent bind=new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    AudioService player=Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
    Audio630250 screen=Robolectric.buildActivity(Audio630250.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    for (int row=1; row<3; row++) {
      AudioItem.Builder remote=new AudioItem.Builder();
      remote.url=base+row+".mp3";
      remote.type=AudioItem.Type.AUDIO_FILE;
      // Rows 1 and 2 become remote audio files on the local server, while row 0 keeps its own
      // item, whose menu has no Download entry.
      player.getPlaylist().items.set(row, remote.build());
    }
    assertFalse(menu(screen, 0, null).contains("Download"));
    menu(screen, 2, "Download");
    run(FileDownloader.class, () -> service.isItemCached(base+"2.mp3"));
    // This is the full menu of a remote track that is neither playing nor downloaded.
    assertEquals(Arrays.asList("Track info", "Play", "Play from the beginning", "Download and play", "Download", "Ringtone",
      "Notification sound", "Alarm sound", "Share"), menu(screen, 1, "Download and play"));
    assertTrue(menu(screen, 1, null).contains("Cancel download"));
    run(FileDownloader.class, () -> service.isItemCached(base+"1.mp3"));
    // Delivers the play intent that the finished download started.
    player.onStartCommand(next(AudioService.class), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    // The track now plays from the downloaded file rather than by streaming.
    assertTrue(player.isPlaying() && !player.isStreaming() && player.getPlaylist().currentIndex()==1);
    assertTrue(menu(screen, 1, "Pause").containsAll(Arrays.asList("Delete download", "Stop")));
    player.onStartCommand(next(AudioService.class), 0, 1);
    assertTrue(player.isPaused());
    player.seekTo(5000);
    menu(screen, 1, "Play from the beginning");
    assertEquals(0, player.getCurrentPosition());
    menu(screen, 1, "Stop");
    player.onStartCommand(next(AudioService.class), 0, 1);
    assertTrue(player.isStopped());
    menu(screen, 1, "Delete download");
    await(() -> !service.isItemCached(base+"1.mp3"));
  }
}
