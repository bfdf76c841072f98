/*
 * IntentService that records a finished download in a cache file. It takes the map registered for
 * the file name, or else loads or creates one and registers it. It then marks the key downloaded
 * at the path and writes the file with AudioCacheSaver.write. It runs in the foreground and
 * answers with a local broadcast that carries all of the request's extras.
 */
package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the one the
 * cache service has loaded, and saves that file. It answers SAVED or ERROR with the request's
 * extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String BROADCAST = "com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.PATH");
    String result = "ERROR";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        // A missing file starts an empty map with the default capacity. Registering it lets later
        // updates and saves for the same name reuse this map.
        map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        AudioCacheService.registerCacheMap(fileName, map);
      }
      // The first setter creates the item if the key is new, which may evict the oldest item and
      // delete its file.
      map.setPath(key, path);
      map.setDownloaded(key, true);
      // Notifies the map's statusListener, if one is set, only when the state actually changes.
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(this, fileName, map);
      result = "SAVED";
    } catch (IOException | JSONException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent answer = new Intent(BROADCAST + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every extra lets the receiver see the file, key and path it asked about.
    answer.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }
}
