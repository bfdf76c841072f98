/*
 * Keeps an in-memory map of cached audio items, turns command intents into downloads, deletions,
 * cache loads and cache saves, and reports the results as local broadcasts. The work itself runs
 * in separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater)
 * started by intent. Their replies come back as local broadcasts to four inner receivers, which
 * update the map, the pending-download set and the activeDownloads counter. The service stays in
 * the foreground while activeDownloads is above zero; when a reply brings it to zero, it saves the
 * current cache if it changed and leaves the foreground. Maps are also kept in a static registry
 * keyed by cache file name, and lastChangedTime against lastSavedTime decides whether a save is
 * needed.
 */
package com.mivorio.dev137436.app255810;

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

/**
 * Clients either start it with an action intent handled by onStartCommand, or bind and get a
 * WeakBinder around this instance. Replies arrive through LocalBroadcastManager, which delivers on
 * the main thread, so the receivers and the command handlers do not run at the same time.
 */
public class AudioCacheService
  extends Service
  implements AudioCacheController
{
  /**
   * Set in onCreate and used both to register the reply receivers and to send every AudioCache
   * broadcast this class emits.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Name of the cache file a loader was last started for, or "" when none. startLoader ignores a
   * second request for the same name, and loader replies for any other name are dropped.
   */
  private String loadingFileName;
  /**
   * Name of the cache file being saved, or "" when none. Saver replies are matched against it, and
   * startSaver refuses to start a second save of the same name.
   */
  private String savingFileName;
  /**
   * URIs whose download was started here or reported as downloading. It is created on first use
   * and set back to null when its last entry is removed; isPending treats null as empty.
   */
  private Set<String> pendingDownloads;
  /**
   * Incremented once per startForegroundNotification call and decremented by each finishing reply
   * for a pending URI, clamped at zero. Reaching zero triggers a save and stopForeground.
   */
  private int activeDownloads;
  /**
   * Built once and reused, so the text and progress set for one download stay on the builder until
   * the next download clears the text.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * lastSavedTime takes the savingTime of a completed save; lastChangedTime is stamped on status
   * changes and loads. Example: change at 1000, save starts at 2000, change at 2500, SAVED arrives
   * at 3000; lastSavedTime becomes 2000, which is below 2500, so the cache still counts as
   * changed.
   */
  private long lastSavedTime;
  private long lastChangedTime;
  private long savingTime;
  /**
   * Optional extra listener; when non-null it gets each status change after the STATUS_CHANGE
   * broadcast has been sent.
   */
  private StatusListener statusListener;
  /**
   * Name of the cache file the current map belongs to, or "" for none. Downloads carry it so that
   * their replies can be matched to this cache.
   */
  String currentFileName = "";
  /**
   * A load waiting for a save to finish. When non-empty, each saver reply for the current save
   * starts a loader for it and clears it.
   */
  private String pendingFileName = "";
  /**
   * Static, so it is shared by all instances of this service. It is created as a ConcurrentHashMap
   * on the first registration and stays null until then; getCacheMap treats null as empty.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose message
   * names the path.
   */
  private AudioCacheMap.ItemDeleteCallback mapCallback = new AudioCacheMap.ItemDeleteCallback()
  {
    @Override
    public final void onItemDeleted(String key, String path, boolean success)
    {
      if (success) {
        AudioCacheService.this.broadcastDeleted(key, path);
      } else {
        AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Field initializers run in textual order, so mapCallback above is already set here; the status
   * listener is attached only in onCreate.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);
  /**
   * Sends a STATUS_CHANGE broadcast for each status change the map reports through this listener,
   * then forwards it to statusListener.
   */
  private StatusListener statusCallback = new StatusListener()
  {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status)
    {
      // This stamp is what makes hasUnsavedChanges true, so a later saveCurrentCache writes the
      // cache.
      AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is sent as its enum name string, which a receiver can turn back with
      // CacheState.valueOf.
      intent.putExtra("com.mivorio.dev137436.app255810.extra.STATUS", status.name());
      intent.putExtra("com.mivorio.dev137436.app255810.extra.FILE", key);
      AudioCacheService.this.broadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.statusListener != null) {
        AudioCacheService.this.statusListener.onStatusChanged(key, status);
      }
    }
  };
  
  /**
   * Creates the notification channel, makes sure a map exists with this service's listener, and
   * registers the four reply receivers. Each registration is skipped if its receiver already
   * exists.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
    // Notification channels exist only from API 26 onward; on older versions NotificationCompat
    // ignores the channel id given in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // IMPORTANCE_LOW has no sound. The id "audio_cache" must match the one used in
      // getNotificationBuilder.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      // The download notification is kept off the lock screen, with no badge, light or vibration.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // If the map is missing or is the shared EMPTY instance, a fresh map replaces it before the
    // listener is attached.
    if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
      this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);
    }
    this.cacheMap.statusListener = this.statusCallback;
    // One receiver covers all five FileDownloader reply actions; the filter's category must match
    // the CATEGORY_DEFAULT that the replies carry.
    if (this.downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev137436.app255810.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev137436.app255810.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app255810.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.saverReceiver, filter);
        // Marks that no save is running, so the first startSaver call for any name goes ahead.
        this.savingFileName = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
        // Marks that no load is running, so the first startLoader call for any name goes ahead.
        this.loadingFileName = "";
      }
    }
    if (this.updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }
  
  /**
   * Receivers are unregistered first so that no reply touches the service during teardown.
   * savingFileName is reset before saveCurrentCache, so startSaver does not skip a name that was
   * already being saved; its reply will not reach this instance. The save must run before cacheMap
   * is set to null, because it passes the current map.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFileName = "";
    }
    if (this.loaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFileName = "";
    }
    if (this.updaterReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    saveCurrentCache();
    if (this.cacheMap != null)
    {
      // The map may stay in the static registry after startSaver, so its callbacks are cleared to
      // stop it from calling back into this destroyed service.
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteCallback = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }
  
  /**
   * Routes each action to one handler. Actions that match none of the names are ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // START and SET_ITEM need no work here
    if (!action.equals("com.mivorio.dev137436.app255810.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev137436.app255810.AudioCache.action.SAVE_CACHE")) {
        onSave(intent);
      } else if (action.equals("com.mivorio.dev137436.app255810.AudioCache.action.LOAD_CACHE")) {
        onLoad(intent);
      } else if (!action.equals("com.mivorio.dev137436.app255810.AudioCache.action.SET_ITEM")) {
        if (action.equals("com.mivorio.dev137436.app255810.AudioCache.action.DOWNLOAD")) {
          onDownload(intent);
        } else if (action.equals("com.mivorio.dev137436.app255810.AudioCache.action.DELETE")) {
          onDelete(intent);
        }
      }
    }
    // START_NOT_STICKY, so the system does not restart the service after killing it.
    return START_NOT_STICKY;
  }
  
  /**
   * Uses the FILENAME extra, or currentFileName when the extra is missing or empty. Example: no
   * extra, currentFileName "a.cache", ONLY_IF_CHANGED true, lastChangedTime 5 and lastSavedTime 3,
   * so save("a.cache") runs. If both names are empty, startSaver does nothing.
   */
  private void onSave(Intent intent)
  {
    String fileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
    if (((fileName == null) || (fileName.length() == 0)) && 
      (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
      fileName = this.currentFileName;
    }
    if ((!intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
      save(fileName);
    }
  }
  
  /**
   * Same name fallback as onSave. An empty result is ignored by startLoader.
   */
  private void onLoad(Intent intent)
  {
    String fileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
    if (((fileName == null) || (fileName.length() == 0)) && 
      (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
      fileName = this.currentFileName;
    }
    startLoader(fileName);
  }
  
  /**
   * Missing boolean extras default to false, and a missing AUTOPLAY_INTENT is passed on as null.
   */
  private void onDownload(Intent intent)
  {
    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
    boolean overWrite = intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.OVERWRITE", false);
    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY", false);
    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY_INTENT");
    download(fromUri, overWrite, autoPlay, autoPlayIntent);
  }
  
  private void onDelete(Intent intent)
  {
    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
    deleteItem(fromUri);
  }
  
  /** Merges a loaded cache into the current one, then deletes its file and forgets it. */
  private static boolean mergeCache(AudioCacheService service, String fileName)
  {
    // Only a non-empty name other than the current file qualifies, and only when a map is already
    // registered under that name; otherwise nothing changes and the method returns false.
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(service.currentFileName)))
    {
      AudioCacheMap mergedMap = getCacheMap(fileName);
      if (mergedMap != null)
      {
        if (mergedMap != null)
        {
          // The loaded map is wired to this service's callbacks before it becomes the current map.
          mergedMap.deleteCallback = service.mapCallback;
          mergedMap.statusListener = service.statusCallback;
          // The current map is passed into the loaded map's merge, and the loaded map then takes
          // the place of the current one.
          if ((mergedMap != service.cacheMap) && 
            (service.cacheMap != null)) {
            mergedMap.merge(service.cacheMap);
          }
          service.cacheMap = mergedMap;
          // The merged map is registered under the current file name, so a later save of that name
          // finds it.
          registerCacheMap(service.currentFileName, service.cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The file
        // is deleted in the background, and the result is ignored.
        File file = service.getFileStreamPath(fileName);
        String cachePath = file.getAbsolutePath();
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
          {
            @Override
            public final void onDeleteFinished(boolean deleted) {}
          }).execute(cachePath);
        }
        // The merged name is flagged in preferences and dropped from the registry. True is
        // returned even when the file was already gone.
        markNotFound(service, fileName);
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
          cacheMaps.remove(fileName);
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Saves under currentFileName only when something changed since the last completed save; an
   * empty name makes startSaver do nothing.
   */
  private void saveCurrentCache()
  {
    if (hasUnsavedChanges())
    {
      startSaver(this.currentFileName, this.cacheMap);
    }
  }
  
  /**
   * Strictly greater, so equal timestamps count as saved; both start at 0, so a new instance has
   * nothing to save.
   */
  private boolean hasUnsavedChanges()
  {
    return this.lastChangedTime > this.lastSavedTime;
  }
  
  /**
   * The "audio_cache" id matches the channel made in onCreate. Ongoing and alert-once settings let
   * progress updates replace the content without alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  /**
   * ArraySet ignores duplicates, so a URI reported by both download() and a DOWNLOADING reply is
   * held once.
   */
  private void addPendingDownload(String uri)
  {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(uri);
  }
  
  /**
   * Takes the text after the last '/', or after the last backslash only when there is no '/'.
   * Examples: "dir/song.mp3" gives "song.mp3", "a/b\\c.mp3" gives "b\\c.mp3", "song.mp3" is
   * returned unchanged, and null gives "".
   */
  private static String fileNameFromPath(String filePathOrName)
  {
    if (filePathOrName == null) {
      return "";
    }
    int slashPos = filePathOrName.lastIndexOf('/');
    if (slashPos < 0) {
      slashPos = filePathOrName.lastIndexOf('\\');
    }
    if (slashPos >= 0) {
      return filePathOrName.substring(slashPos + 1);
    }
    return filePathOrName;
  }
  
  /**
   * Returns null for a null or empty name, for an unknown name, or before any map has been
   * registered.
   */
  public static AudioCacheMap getCacheMap(String filePath)
  {
    if ((filePath != null) && (filePath.length() > 0) && (cacheMaps != null)) {
      return cacheMaps.get(filePath);
    }
    return null;
  }
  
  /**
   * A null map removes the entry for the name. Null or empty names are ignored, so they are never
   * stored.
   */
  public static void registerCacheMap(String filePath, AudioCacheMap cacheMap)
  {
    if ((filePath != null) && (filePath.length() > 0))
    {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filePath, cacheMap);
        } else {
          cacheMaps.remove(filePath);
        }
      }
    }
  }
  
  /**
   * apply() writes in the background. Empty names are not recorded.
   */
  private static void markNotFound(Context context, String filePath)
  {
    if ((filePath != null) && (filePath.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          // The key is the prefix followed by the name, such as "notfound_a.cache".
          editor.putBoolean("notfound_" + filePath, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * The capacity passed to each AudioCacheMap that this service creates.
   */
  static int getDefaultCapacity()
  {
    return 1024;
  }
  
  /**
   * Skipped when the name is empty, the map is null, or a save of the same name is already
   * running. The intent carries only the name, so the map is put in the static registry under it
   * first. savingTime is taken before the start, so changes made during the write still count as
   * unsaved afterwards.
   */
  private void startSaver(String fileName, AudioCacheMap cacheMap)
  {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && 
      (!fileName.equals(this.savingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, cacheMap);
      intent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", fileName);
      this.savingFileName = fileName;
      this.savingTime = System.currentTimeMillis();
      // ContextCompat uses startForegroundService on API 26 and later, and startService before
      // that.
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * Saves the current map under the given name through the same duplicate checks as startSaver.
   */
  final void save(String fileName)
  {
    startSaver(fileName, this.cacheMap);
  }
  
  /**
   * These setters forward to the current map and do nothing when it is null, as it is after
   * onDestroy. setItemPersistent maps onto the map's downloaded flag.
   */
  public final void setItemProgress(String key, int progress)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(key, progress);
    }
  }
  
  public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setProgressAndStatus(key, progress, status);
    }
  }
  
  public final void setItemStatus(String key, CacheItem.CacheState status)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(key, status);
    }
  }
  
  public final void setItemPersistent(String key, boolean persistent)
  {
    if (this.cacheMap != null) {
      this.cacheMap.setDownloaded(key, persistent);
    }
  }
  
  /**
   * Each AudioCache broadcast below adds CATEGORY_DEFAULT, which receivers need in their filters
   * to match.
   */
  final void broadcastLoaded(String cacheName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", cacheName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastCancelled(String cacheName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", cacheName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A general error sends an empty FILE extra and no message, unlike broadcastErrorFor, which
   * names the key and carries a message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FILE", "");
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastDeleted(String uri, String cachePath)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.TO_PATH", cachePath);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastErrorFor(String key, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FILE", key);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastDownloaded(String uri, String cachePath)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.TO_PATH", cachePath);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastAlreadyInCache(String uri, String cachePath)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev137436.app255810.extra.TO_PATH", cachePath);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Each bind returns a new WeakBinder around this service.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new WeakBinder<>(this);
  }
  
  /**
   * Returning true makes the system call onRebind when clients bind again after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  /**
   * With no registered map for the name, a new empty map is created, registered under it, and
   * filled by a loader started here. With a registered map, that map is rewired to this service
   * and, when overWrite is set, given the current map to merge, then made current. Example: the
   * first call registers map M and starts the loader; on LOADED the second call finds M, which is
   * already current, so no merge happens.
   */
  final void loadCache(String cacheName, boolean overWrite)
  {
    AudioCacheMap cacheMap = getCacheMap(cacheName);
    if (cacheMap == null)
    {
      this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);
      this.cacheMap.statusListener = this.statusCallback;
      registerCacheMap(cacheName, this.cacheMap);
      startLoader(cacheName);
    }
    else
    {
      cacheMap.deleteCallback = this.mapCallback;
      cacheMap.statusListener = this.statusCallback;
      if ((overWrite) && 
        (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
        cacheMap.merge(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }
    this.currentFileName = cacheName;
  }
  
  /**
   * Stops using the named file as the current cache. Its registered map stays, so a save started
   * for it still finds it.
   */
  final void closeCacheFile(String cacheName)
  {
    if ((cacheName != null) && (cacheName.equals(this.currentFileName))) {
      this.currentFileName = "";
    }
  }
  
  /**
   * Started with plain startService, not in the foreground. A request for the name already loading
   * is dropped, and a matching pendingFileName is cleared so that a later saver reply does not
   * load it again.
   */
  final void startLoader(String cacheName)
  {
    if ((cacheName != null) && (cacheName.length() > 0) && (!cacheName.equals(this.loadingFileName)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", cacheName);
      this.loadingFileName = cacheName;
      startService(intent);
      if (cacheName.equals(this.pendingFileName)) {
        this.pendingFileName = "";
      }
    }
  }
  
  /**
   * The directory of the current map, or "" when there is none.
   */
  public final String getCachePath()
  {
    return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
  }
  
  /**
   * A download without overwrite, autoplay or autoplay intent.
   */
  public final boolean queueDownload(String uri)
  {
    return download(uri, false, false, null);
  }
  
  /**
   * Returns true when the URI is already pending, when a cached file exists, or when a download
   * was started. Returns false when the map is null, the URI is empty, or
   * NetworkStatus.isAvailable is false. Example: a cached URI whose file exists gets READY status
   * and an ALREADY_IN_CACHE broadcast, and no download starts.
   */
  public final boolean download(String uri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayPendingIntent)
  {
    if (isPending(uri)) {
      return true;
    }
    if (this.cacheMap != null)
    {
      if ((uri != null) && (uri.length() > 0))
      {
        // The overWrite argument only decides whether this cached-copy check is skipped.
        if (!overWrite)
        {
          if (this.cacheMap.isCached(uri))
          {
            String cachePath = this.cacheMap.getPath(uri);
            File file = new File(cachePath);
            if (file.exists())
            {
              this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
              broadcastAlreadyInCache(uri, cachePath);
              return true;
            }
          }
        }
        if (NetworkStatus.isAvailable())
        {
          // Foreground mode and the activeDownloads count are entered only for a download that
          // starts, which a downloader reply releases.
          NotificationCompat.Builder builder = getNotificationBuilder();
          builder.setContentText("");
          Notification notification = builder.build();
          // Each started download enters the foreground through this call and adds one to
          // activeDownloads. The matching decrement comes from the downloader or updater reply.
          startForegroundNotification(notification);
          this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
          // The directory is created before the target path is chosen, and the path is stored in
          // the map so that the intent below reads it back from there.
          File dir = new File(this.cacheMap.getDirectory());
          dir.mkdirs();
          String downloadPath = this.cacheMap.createPath(uri);
          this.cacheMap.setPath(uri, downloadPath);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.TO_PATH", this.cacheMap.getPath(uri));
          intent.putExtra("com.mivorio.dev137436.app255810.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY", autoPlay);
          // The current cache name goes with the request, so the reply can tell whether it belongs
          // to the map in use when it arrives.
          intent.putExtra("com.mivorio.dev137436.app255810.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
          intent.putExtra("com.mivorio.dev137436.app255810.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoPlayPendingIntent != null) {
            intent.putExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
          }
          intent.putExtra("com.mivorio.dev137436.app255810.extra.OVERWRITE", false);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.mivorio.dev137436.app255810.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          startService(intent);
          // The URI is recorded only after startService, so a repeated download call for it
          // returns true without a second request.
          addPendingDownload(uri);
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns true whenever the URI is in the cache, even if the later delete fails; the outcome
   * arrives as a DELETED or ERROR broadcast. An empty stored path changes nothing.
   */
  public final boolean deleteItem(final String uri)
  {
    if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0))
    {
      if (this.cacheMap.isCached(uri))
      {
        final String path = this.cacheMap.getPath(uri);
        if ((path != null) && (path.length() > 0))
        {
          File file = new File(path);
          // The file is removed in the background. The callback clears the downloaded flag and
          // sets READY only after the delete succeeds.
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
              @Override
              public final void onDeleteFinished(boolean deleted)
              {
                if (deleted)
                {
                  AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                  AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                  AudioCacheService.this.broadcastDeleted(uri, path);
                }
                else
                {
                  AudioCacheService.this.broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
              }
            }).execute(path);
          } else {
            // With no file on disk, the item is reset at once and no broadcast is sent.
            this.cacheMap.setDownloaded(uri, false);
            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * The same notification id is used by the PROGRESS handler, so progress updates replace this
   * foreground notification.
   */
  private void startForegroundNotification(Notification notification)
  {
    this.activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
  }
  
  /**
   * These getters return empty values, "" or false when the map is null.
   */
  public final CacheItem getItem(String key)
  {
    return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
  }
  
  public final boolean isDownloading(String uri)
  {
    return this.cacheMap != null ? this.cacheMap.isDownloading(uri) : false;
  }
  
  public final boolean isCached(String key)
  {
    return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
  }
  
  public final String getItemPath(String uri)
  {
    return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
  }
  
  public final String getItemFileName(String uri)
  {
    return this.cacheMap != null ? this.cacheMap.getFileName(uri) : "";
  }
  
  /**
   * True only when the set exists and holds the URI; a null URI is never pending.
   */
  final boolean isPending(String uri)
  {
    return (this.pendingDownloads != null) && (uri != null) && (this.pendingDownloads.contains(uri));
  }
  
  /**
   * Applies FileDownloader replies to the current map. A reply counts when it names the current
   * cache file or when the map says the URI is downloading.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.AUDIO_CACHE_FILENAME");
      // Downloads started for another cache file are recorded through AudioCacheUpdater
      boolean usingBaseCache = (audioCacheFileName != null) && (audioCacheFileName.equals(AudioCacheService.this.currentFileName));
      // Marks the item DOWNLOADING, adds it to the pending set and passes the event on as an
      // AudioCache DOWNLOADING broadcast.
      if ("com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((usingBaseCache) || (AudioCacheService.this.cacheMap.isDownloading(uri))))
        {
          String cachePath = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.TO_PATH");
          AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
          AudioCacheService.this.addPendingDownload(uri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.mivorio.dev137436.app255810.extra.FROM_URI", uri);
          downloadingIntent.putExtra("com.mivorio.dev137436.app255810.extra.TO_PATH", cachePath);
          AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      // Both blocks below can run for one reply: an item the current map shows as downloading,
      // from a request that named another cache file, updates the map here and is also passed to
      // AudioCacheUpdater.
      if ("com.mivorio.dev137436.app255810.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((usingBaseCache) || (AudioCacheService.this.cacheMap.isDownloading(uri)))
          {
            String cachePath = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setDownloaded(uri, true);
            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            // The autoplay intent is fired only when AUTOPLAY is true, and sending a cancelled
            // PendingIntent is silently skipped.
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY", false);
            if (autoPlay)
            {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try
                {
                  pendingIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Read before the URI is removed below, since removal would make isPending return
            // false.
            boolean isPending = (usingBaseCache) || (AudioCacheService.this.isPending(uri));
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(uri, cachePath);
            if (isPending)
            {
              // Example: with activeDownloads at 2 it drops to 1 and the service stays in the
              // foreground; from 1 it reaches 0, the cache is saved if changed, and
              // stopForeground(true) removes the notification.
              AudioCacheService.this.activeDownloads -= 1;
              if (AudioCacheService.this.activeDownloads <= 0)
              {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveCurrentCache();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
          if (!usingBaseCache)
          {
            String cachePath = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.TO_PATH");
            // All three values must be non-empty, or the reply is not passed on.
            if (((audioCacheFileName != null) && (!audioCacheFileName.isEmpty())) && ((uri != null) && (!uri.isEmpty())) && ((cachePath != null) && (!cachePath.isEmpty())))
            {
              // The new intent carries all of the reply's extras plus the cache name, key and
              // path. Its outcome returns through AudioCacheUpdaterReceiver.
              Intent service = new Intent("com.mivorio.dev137436.app255810.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                service.putExtras(intent.getExtras());
              }
              service.putExtra("com.mivorio.dev137436.app255810.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              service.putExtra("com.mivorio.dev137436.app255810.extra.KEY", uri);
              service.putExtra("com.mivorio.dev137436.app255810.extra.PATH", cachePath);
              ContextCompat.startForegroundService(AudioCacheService.this, service);
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((usingBaseCache) || (AudioCacheService.this.cacheMap.isDownloading(uri))))
        {
          long bytes = intent.getLongExtra("com.mivorio.dev137436.app255810.extra.PROGRESS_BYTES", 0L);
          long maxBytes = intent.getLongExtra("com.mivorio.dev137436.app255810.extra.TOTAL_BYTES", 0L);
          String filePath = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.TO_PATH");
          // Only the last path segment is shown as the notification text.
          String fileName = filePath != null ? AudioCacheService.fileNameFromPath(filePath) : "";
          NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
          builder.setContentText(fileName);
          // The byte counts are cast to int for setProgress. Notifying with the foreground id
          // updates that notification in place.
          builder.setProgress((int)maxBytes, (int)bytes, false);
          Notification notification = builder.build();
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.mivorio.dev137436.app255810.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((usingBaseCache) || (AudioCacheService.this.cacheMap.isDownloading(uri))))
        {
          // Cancelled items keep CANCELLED status and are not removed from the map. The foreground
          // count is released only for the current cache or for a pending URI.
          AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
          if ((usingBaseCache) || (AudioCacheService.this.isPending(uri)))
          {
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveCurrentCache();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((usingBaseCache) || (AudioCacheService.this.cacheMap.isDownloading(uri))))
        {
          // A non-empty message is sent with the URI. Otherwise the general error broadcast goes
          // out with an empty FILE extra.
          AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
          String message = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0))
          {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.mivorio.dev137436.app255810.extra.ERROR_MESSAGE", message);
            errorIntent.putExtra("com.mivorio.dev137436.app255810.extra.FILE", uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
          }
          else
          {
            AudioCacheService.this.broadcastError();
          }
          if ((usingBaseCache) || (AudioCacheService.this.isPending(uri)))
          {
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveCurrentCache();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
    }
  }
  
  /**
   * Only a reply naming the current savingFileName is handled. Each of the three outcomes clears
   * it and starts any deferred load.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        if ((saveFileName != null) && (saveFileName.equals(AudioCacheService.this.savingFileName)))
        {
          // Stamped with the time the save started, so changes made while the saver wrote still
          // count as unsaved.
          AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev137436.app255810.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.mivorio.dev137436.app255810.extra.FILENAME", saveFileName);
          AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
          // Clearing the name lets startSaver accept the same file again.
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        if ((saveFileName != null) && (saveFileName.equals(AudioCacheService.this.savingFileName)))
        {
          // A cancelled save leaves lastSavedTime unchanged, so the cache still counts as changed
          // and the next saveCurrentCache tries again.
          AudioCacheService.this.broadcastCancelled(saveFileName);
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String saveFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        if ((saveFileName != null) && (saveFileName.equals(AudioCacheService.this.savingFileName)))
        {
          // As with a cancel, a failed save does not move lastSavedTime.
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFileName = "";
          if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0))
          {
            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
            AudioCacheService.this.pendingFileName = "";
          }
        }
      }
    }
  }
  
  /**
   * Handles loader replies. A LOADED reply with MERGE_AND_DELETE merges into the current cache;
   * otherwise it loads the current file, or only ends the load in progress.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
          if (intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.MERGE_AND_DELETE", false))
          {
            // The merge counts as a change, so the merged map is saved by the next
            // saveCurrentCache.
            if (AudioCacheService.mergeCache(AudioCacheService.this, cacheFileName))
            {
              AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
              AudioCacheService.this.broadcastLoaded(cacheFileName);
            }
          }
          else if (cacheFileName.equals(AudioCacheService.this.currentFileName))
          {
            // Called with overWrite true, so the current map is merged into the registered map for
            // this name unless the two are the same map.
            AudioCacheService.this.loadCache(cacheFileName, true);
            if (cacheFileName.equals(AudioCacheService.this.pendingFileName)) {
              AudioCacheService.this.pendingFileName = "";
            }
            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastLoaded(cacheFileName);
            AudioCacheService.this.loadingFileName = "";
          }
          else if (cacheFileName.equals(AudioCacheService.this.loadingFileName))
          {
            // Another file stays registered under its own name; the load in progress ends here.
            AudioCacheService.this.broadcastLoaded(cacheFileName);
            AudioCacheService.this.loadingFileName = "";
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        if ((cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastCancelled(cacheFileName);
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        // For a merge request, a missing file is only flagged in preferences and no error is
        // broadcast.
        if (intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
        } else if ((cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.FILENAME");
        // Errors from merge requests are ignored here; other errors count only for the file being
        // loaded.
        if ((!intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.MERGE_AND_DELETE", false)) && 
          (cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.loadingFileName)))
        {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFileName = "";
        }
      }
    }
  }
  
  /**
   * Handles AudioCacheUpdater replies, keyed by the KEY extra, for downloads passed on from
   * FileDownloaderReceiver.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.KEY");
        if ((uri != null) && (uri.length() > 0))
        {
          String cachePath = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.PATH");
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY", false);
          // Autoplay runs whether or not the URI is pending, and a cancelled PendingIntent is
          // ignored.
          if (autoPlay)
          {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app255810.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try
              {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // The DOWNLOADED broadcast goes out in both branches, but only a pending URI releases
          // the pending set and one foreground count.
          if (AudioCacheService.this.isPending(uri))
          {
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.broadcastDownloaded(uri, cachePath);
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveCurrentCache();
              AudioCacheService.this.stopForeground(true);
            }
          }
          else
          {
            AudioCacheService.this.broadcastDownloaded(uri, cachePath);
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.KEY");
        if ((uri != null) && (uri.length() > 0))
        {
          // A cancelled update sends no broadcast; it only releases a pending URI and its
          // foreground count.
          if (AudioCacheService.this.isPending(uri))
          {
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveCurrentCache();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app255810.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev137436.app255810.extra.KEY");
        if ((uri != null) && (uri.length() > 0))
        {
          // Same release as for a cancel, with no error broadcast.
          if (AudioCacheService.this.isPending(uri))
          {
            if (AudioCacheService.this.pendingDownloads != null)
            {
              AudioCacheService.this.pendingDownloads.remove(uri);
              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads -= 1;
            if (AudioCacheService.this.activeDownloads <= 0)
            {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveCurrentCache();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
    }
  }
}
