/*
 * Tests AudioCacheService and FileDownloader end to end under AppHost. An in-process HTTP server
 * on a free loopback port serves a 3 MiB random file, an HTML page and a deliberately held-back
 * file. A local broadcast receiver records every cache and download broadcast in order, and the
 * helpers filter these by action suffix, extra or URI. Most tests start intents and then poll with
 * pumpUntil, because downloads run on real threads. The cancel test instead calls onStartCommand
 * directly, so it controls when the cancel lands. Two latches coordinate it with the server
 * thread.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache (J7) through the intents the app and Android send, against files served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix of every action and extra name used in these tests.
   */
  private static final String P = "com.mivorio.dev137436.app255810.";
  /**
   * 3 << 20 = 3145728 bytes.
   */
  private static final byte[] SONG = new byte[3 << 20];
  private final List<Intent> heard = new ArrayList<>();
  /**
   * Released once the first 64 KiB of any answer has been flushed. This proves a download is under
   * way.
   */
  private final CountDownLatch started = new CountDownLatch(1);
  /**
   * Holds the slow answer back. tearDown releases it too, so a handler is never left waiting out
   * its 30 seconds.
   */
  private final CountDownLatch cancelSent = new CountDownLatch(1);
  private HttpServer server;
  private AppHost host;

  static {
    // A fixed seed gives the same bytes every run; the downloaded file is compared to them byte
    // for byte.
    new Random(1).nextBytes(SONG);
  }

  @Before
  public void setUp() throws IOException {
    host = new AppHost();
    // Port 0 picks a free port; url() reads it back from the server.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/song.mp3", ex -> serve(ex, false));
    server.createContext("/page.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // A length of -1 sends the headers with no body.
      ex.sendResponseHeaders(200, -1);
      ex.close();
    });
    server.createContext("/slow.mp3", ex -> serve(ex, true));
    server.start();
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED ERROR".split(" ")) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // Without this category, broadcasts that carry CATEGORY_DEFAULT would not match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    cancelSent.countDown();
    server.stop(0);
  }

  /** Serves SONG; a slow answer holds back all but its first 64 KiB until the cancel is sent. */
  private void serve(HttpExchange exchange, boolean slow) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // Declares the full length up front, so the downloader knows the total before the rest
    // arrives.
    exchange.sendResponseHeaders(200, SONG.length);
    try (OutputStream out = exchange.getResponseBody()) {
      // 1 << 16 = 65536 bytes go out first.
      out.write(SONG, 0, 1 << 16);
      out.flush();
      started.countDown();
      if (slow) {
        cancelSent.await(30, TimeUnit.SECONDS);
      }
      // The remaining 3145728 - 65536 = 3080192 bytes.
      out.write(SONG, 1 << 16, SONG.length - (1 << 16));
    } catch (IOException | InterruptedException e) {
      // the downloader hung up
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private Intent cacheIntent(String action, String extra, String value) {
    return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
  }

  private void start(String action, String extra, String value) {
    // The intent only queues in Robolectric; pump delivers it to the service.
    host.app.startService(cacheIntent(action, extra, value));
    host.pump();
  }

  private List<Intent> heard(String action) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : heard) {
      // Matching on the suffix catches both the FileDownloader and the AudioCache broadcast
      // prefixes.
      if (intent.getAction().endsWith("." + action)) {
        found.add(intent);
      }
    }
    return found;
  }

  private String extra(String action, String extra) {
    List<Intent> found = heard(action);
    // Takes the extra from the latest matching broadcast, or null when there is none.
    return found.isEmpty() ? null : found.get(found.size() - 1).getStringExtra(P + "extra." + extra);
  }

  private List<String> states(String uri) {
    List<String> states = new ArrayList<>();
    for (Intent intent : heard("STATUS_CHANGE")) {
      // Keeps only transitions for this URI, in the order they were broadcast.
      if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
        states.add(intent.getStringExtra(P + "extra.STATUS"));
      }
    }
    return states;
  }

  private static String states(AudioCacheMap map, String... keys) {
    StringBuilder states = new StringBuilder();
    for (String key : keys) {
      states.append(map.getState(key)).append(' ');
    }
    return states.toString().trim();
  }

  /** Writes a cache file with the given items, as a saver of an earlier run did. */
  private void seed(String fileName, String... keysAndStates) throws Exception {
    AudioCacheMap map = new AudioCacheMap(16, null);
    for (int i = 0; i < keysAndStates.length; i += 2) {
      // Arguments come in key/state pairs. An odd count would read past the end of the array.
      map.setStatus(keysAndStates[i], CacheItem.CacheState.valueOf(keysAndStates[i + 1]));
    }
    AudioCacheSaver.write(host.app, fileName, map);
  }

  @Test
  public void radio28110MergesItsCacheOnBindingAndADownloadIsSavedInTheSharedCache() throws Exception {
    // Key b is in both files with different states, so the merge rule can be checked.
    seed("audio_cache.dat", "a", "READY", "b", "DOWNLOADED");
    seed("Radio28110_cache.dat", "b", "ERROR", "c", "STOPPED");
    Robolectric.buildActivity(Radio28110.class).setup();
    File merged = host.app.getFileStreamPath("Radio28110_cache.dat");
    // The activity's cache file disappears once it has been merged, and that marks the merge as
    // done.
    host.pumpUntil(() -> !merged.exists(), 10000);
    AudioCacheService service = host.service(AudioCacheService.class);
    // Items of both files; where both have one, the shared file's wins.
    assertEquals("READY DOWNLOADED STOPPED", states(service.cacheMap, "a", "b", "c"));

    String uri = url("/song.mp3");
    start("DOWNLOAD", "FROM_URI", uri);
    host.pumpUntil(() -> extra("DOWNLOADED", "TO_PATH") != null, 20000);
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
    List<Intent> progress = heard("PROGRESS");
    // At least one partial report comes before the final report of all 3145728 bytes.
    assertTrue(progress.size() >= 2 && progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0) < SONG.length);
    assertEquals(SONG.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    File file = new File(extra("DOWNLOADED", "TO_PATH"));
    assertEquals(service.getCachePath(), file.getParent());
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

    heard.clear();
    // With no file name, the service saves under audio_cache.dat, as the wait below expects.
    start("SAVE_CACHE", "FILENAME", null);
    host.pumpUntil(() -> "audio_cache.dat".equals(extra("SAVED", "FILENAME")), 10000);
    AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
    // The saved file keeps the merged items and adds the new download with its path.
    assertEquals("READY DOWNLOADED STOPPED DOWNLOADED", states(saved, "a", "b", "c", uri));
    assertEquals(file.getPath(), saved.getPath(uri));
    start("LOAD_CACHE", "FILENAME", null);
    host.pumpUntil(() -> "audio_cache.dat".equals(extra("LOADED", "FILENAME")), 10000);
    assertEquals("READY DOWNLOADED STOPPED DOWNLOADED", states(service.cacheMap, "a", "b", "c", uri));
    assertTrue(service.isCached(uri));
  }

  @Test
  public void aCachedFileIsAlreadyInCacheUntilDeleted() {
    String uri = url("/song.mp3");
    start("DOWNLOAD", "FROM_URI", uri);
    host.pumpUntil(() -> extra("DOWNLOADED", "TO_PATH") != null, 20000);
    String path = extra("DOWNLOADED", "TO_PATH");
    // Answered during that pump with ALREADY_IN_CACHE and the same path; no second download
    // starts.
    start("DOWNLOAD", "FROM_URI", uri);
    assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
    assertEquals(1, heard("DOWNLOADED").size());
    // Nothing is downloading, so the service is not in the foreground.
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    start("DELETE", "FROM_URI", uri);
    host.pumpUntil(() -> path.equals(extra("DELETED", "TO_PATH")), 10000);
    assertFalse(new File(path).exists());
    assertFalse(host.service(AudioCacheService.class).isCached(uri));
  }

  @Test
  public void anotherCacheFileIsLoadedUnderItsNameOnEachRequest() throws Exception {
    seed("other.dat", "a", "READY");
    start("LOAD_CACHE", "FILENAME", "other.dat");
    host.pumpUntil(() -> heard("LOADED").size() == 1, 10000);
    // The file changes between the two loads. Reading DOWNLOADED proves the second request read it
    // again instead of reusing the first map.
    seed("other.dat", "a", "DOWNLOADED");
    start("LOAD_CACHE", "FILENAME", "other.dat");
    host.pumpUntil(() -> heard("LOADED").size() == 2, 10000);
    assertEquals("DOWNLOADED", states(AudioCacheService.getCacheMap("other.dat"), "a"));
  }

  @Test
  public void anHtmlAnswerEndsInErrorWithoutAFile() {
    String uri = url("/page.mp3");
    start("DOWNLOAD", "FROM_URI", uri);
    host.pumpUntil(() -> !heard("ERROR").isEmpty(), 20000);
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(uri));
    // The item's path is asked for even after the error, to show that no file was left there.
    assertFalse(new File(host.service(AudioCacheService.class).getItemPath(uri)).exists());
  }

  @Test
  public void cancelDuringADownloadEndsCancelledWithoutAPartFile() throws Exception {
    AudioCacheService cache = host.service(AudioCacheService.class);
    FileDownloader downloader = host.service(FileDownloader.class);
    String uri = url("/slow.mp3");
    // Android calls onStartCommand on the main thread while the downloader's worker downloads.
    cache.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri), 0, 1);
    // This is the request the cache service sent to FileDownloader; its TO_PATH is checked at the
    // end.
    Intent request = shadowOf(host.app).getNextStartedService();
    downloader.onStartCommand(request, 0, 1);
    // The server has flushed its first 64 KiB, so the worker is already reading the body.
    assertTrue(started.await(20, TimeUnit.SECONDS));
    downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
        .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFileName), 0, 2);
    if (shadowOf(downloader).isStoppedBySelf()) {
      downloader.onDestroy(); // as Android destroys a service that stopped itself
    }
    // Only after the cancel is the server allowed to send the rest, so the transfer cannot finish
    // first.
    cancelSent.countDown();
    Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
    // The worker's thread ends once its looper has quit, and by then the cancel has been handled.
    host.pumpUntil(() -> !worker.getThread().isAlive(), 20000);
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(uri));
    assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
  }

  /** A cancel with no extras cancels whatever runs, here nothing. */
  @Test
  public void aCancelWithoutExtrasStopsTheDownloader() {
    FileDownloader downloader = host.service(FileDownloader.class);
    downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class), 0, 1);
    host.pump();
    assertTrue(shadowOf(downloader).isStoppedBySelf());
  }
}
