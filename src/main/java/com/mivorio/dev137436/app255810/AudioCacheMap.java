/*
 * Thread-safe record of cached audio, keyed by uri in a LinkedHashMap whose insertion order is the
 * items' age. Setters create an item on first use through obtain, and that can evict the oldest
 * entries and delete their files. setStatus notifies statusListener outside the lock, and only
 * when the state really changes. toJson and fromJson let AudioCacheSaver and AudioCacheLoader
 * store the items, and merge folds another map into this one.
 */
package com.mivorio.dev137436.app255810;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by uri, oldest first. Past its capacity the oldest item is dropped and its
 * downloaded file deleted, which deleteCallback hears of; each change of an item's state goes to
 * statusListener.
 */
public final class AudioCacheMap {

  /**
   * Called after eviction tries to delete a downloaded item's file; success is the result of
   * File.delete.
   */
  public interface ItemDeleteCallback {
    void onItemDeleted(String key, String path, boolean success);
  }

  /** Stands for "no map yet". */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Insertion order is the eviction order. Only merge re-inserts an existing key, so reading or
   * updating an item never makes it newer.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  /**
   * With capacity 0, as in EMPTY, each new item is evicted at once. obtain still returns it, but
   * the map no longer holds it.
   */
  private final int capacity;
  /**
   * Volatile so setStatus and evict can read them without the lock. Each is copied to a local
   * before its null check, so a concurrent change cannot null it in between.
   */
  volatile StatusListener statusListener;
  volatile ItemDeleteCallback deleteCallback;

  AudioCacheMap(int capacity, ItemDeleteCallback deleteCallback) {
    this.capacity = capacity;
    this.deleteCallback = deleteCallback;
  }

  /** Downloads go to the app's folder on external storage. */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
  }

  /** A file in getDirectory() named after the uri, e.g. "http://h/a/song.mp3" gives ".../1f2e3d_song.mp3". */
  String createPath(String uri) {
    // The hash prefix keeps two uris with the same file name apart. A negative hashCode gives
    // eight hex digits.
    return new File(getDirectory(),
        Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
  }

  /**
   * Never returns null: unknown keys get the shared empty item, and changing that item would
   * change it for every caller.
   */
  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * True for any item present, whatever its state, so a finished download also counts here.
   */
  synchronized boolean isDownloading(String uri) {
    return items.containsKey(uri);
  }

  synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.persistent;
  }

  synchronized String getPath(String uri) {
    return getItem(uri).path;
  }

  synchronized String getFileName(String uri) {
    return getItem(uri).fileName;
  }

  synchronized CacheItem.CacheState getState(String uri) {
    return getItem(uri).state;
  }

  /**
   * Derives fileName from the last path segment so the two stay in step. A new uri becomes an
   * item, which can evict the oldest.
   */
  synchronized void setPath(String uri, String path) {
    CacheItem item = obtain(uri);
    item.path = path;
    item.fileName = new File(path).getName();
  }

  synchronized void setDownloaded(String uri, boolean downloaded) {
    obtain(uri).persistent = downloaded;
  }

  synchronized void setProgress(String uri, int progress) {
    obtain(uri).progress = progress;
  }

  /**
   * Not synchronized as a whole, so another thread can run between the progress update and the
   * status update.
   */
  void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  void setStatus(String uri, CacheItem.CacheState status) {
    boolean changed;
    // The state is swapped under the lock, but the listener runs after the lock is released.
    synchronized (this) {
      CacheItem item = obtain(uri);
      changed = item.state != status;
      item.state = status;
    }
    StatusListener listener = statusListener;
    if (changed && listener != null) {
      listener.onStatusChanged(uri, status);
    }
  }

  /** Takes every item of other, replacing this map's item for the same uri. */
  synchronized void merge(AudioCacheMap other) {
    // Holds both locks, so other cannot change while its items are copied.
    synchronized (other) {
      for (CacheItem item : other.items.values()) {
        // Removing first moves an existing key to the newest end; a bare put would keep its old
        // position.
        items.remove(item.key);
        items.put(item.key, item);
      }
    }
    // Runs once after all items are in. Example: this map holds A, other holds B, C, D, and
    // capacity is 2. The order becomes A, B, C, D and only C and D survive.
    evict();
  }

  /**
   * The caller must hold the lock. Every caller is synchronized, except fromJson, which is the
   * only holder of its new map.
   */
  private CacheItem obtain(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem(uri);
      items.put(uri, item);
      evict();
    }
    return item;
  }

  /**
   * File deletes and the callback run while the caller still holds this map's lock.
   */
  private void evict() {
    List<CacheItem> dropped = new ArrayList<>();
    for (Iterator<CacheItem> it = items.values().iterator(); items.size() > capacity && it.hasNext(); ) {
      dropped.add(it.next());
      it.remove();
    }
    for (CacheItem item : dropped) {
      // Only downloaded items with a known path own a file; other dropped items are removed
      // silently.
      if (item.persistent && item.path.length() > 0) {
        boolean deleted = new File(item.path).delete();
        ItemDeleteCallback callback = deleteCallback;
        if (callback != null) {
          callback.onItemDeleted(item.key, item.path, deleted);
        }
      }
    }
  }

  /** The items as JSON, oldest first. */
  synchronized String toJson() throws JSONException {
    JSONArray array = new JSONArray();
    for (CacheItem item : items.values()) {
      array.put(new JSONObject().put("key", item.key).put("path", item.path).put("persistent", item.persistent)
          .put("progress", item.progress).put("state", item.state.name()));
    }
    return new JSONObject().put("items", array).toString();
  }

  /** Reads a map written by toJson. */
  static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
    // A file with more items than capacity loses its oldest items while loading. Their downloaded
    // files are deleted, and no callback hears of it.
    AudioCacheMap map = new AudioCacheMap(capacity, null);
    JSONArray array = new JSONObject(json).getJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.getJSONObject(i);
      CacheItem item = map.obtain(o.getString("key"));
      // Goes through setPath so fileName, which the JSON does not store, is rebuilt.
      map.setPath(item.key, o.getString("path"));
      item.persistent = o.getBoolean("persistent");
      item.progress = o.getInt("progress");
      // An unknown state name throws IllegalArgumentException, not JSONException.
      item.state = CacheItem.CacheState.valueOf(o.getString("state"));
    }
    return map;
  }
}
