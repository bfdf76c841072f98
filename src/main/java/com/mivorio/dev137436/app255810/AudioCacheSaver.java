/*
 * IntentService that writes the AudioCacheMap registered in AudioCacheService under a file name
 * back to that private file as UTF-8 JSON. It then reports through a local broadcast. It stays in
 * the foreground with the ongoing notification from savingNotification, which AudioCacheUpdater
 * shares. write is the counterpart of AudioCacheLoader.read.
 */
package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered under FILENAME to that file in the app's files, and answers SAVED or
 * ERROR with the FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST = "com.mivorio.dev137436.app255810.AudioCacheSaver.broadcast.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // In the foreground from creation until onDestroy, covering every queued intent, because an
    // IntentService stops itself after the last one.
    startForeground(R.id.audio_cache_save_notification, savingNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    // A name with no registered map is reported as ERROR and the file is left untouched.
    String result = "ERROR";
    if (map != null) {
      try {
        write(this, fileName, map);
        result = "SAVED";
      } catch (IOException | JSONException e) {
        e.printStackTrace();
      }
    }
    Intent answer = new Intent(BROADCAST + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  @Override
  public void onDestroy() {
    // Passing true also removes the notification.
    stopForeground(true);
    super.onDestroy();
  }

  /** The notification a cache service shows while it runs in the foreground. */
  static Notification savingNotification(Context context) {
    // Posts on the "audio_cache" notification channel.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOngoing(true)
        .build();
  }

  /** Writes map to the named file of the app's files. */
  static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
    // MODE_PRIVATE truncates and rewrites the file rather than appending.
    try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
      out.write(map.toJson().getBytes("UTF-8"));
    }
  }
}
