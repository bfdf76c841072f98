/*
 * IntentService that reads a JSON cache file from the app's private files on its worker thread and
 * parses it into an AudioCacheMap. It registers the map with AudioCacheService under the file
 * name. The outcome goes out as a local broadcast whose action is the BROADCAST prefix plus the
 * result word, so receivers filter by action. AudioCacheUpdater also calls read directly.
 */
package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file from the app's files into a map registered under the file's name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
  static final String EXTRA_FILENAME = "com.mivorio.dev137436.app255810.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app255810.extra.MERGE_AND_DELETE";
  private static final String BROADCAST = "com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    // A missing file is reported apart from a read failure, and a null name also counts as not
    // found.
    if (fileName == null || !getFileStreamPath(fileName).exists()) {
      result = "FILE_NOT_FOUND";
    } else {
      try {
        AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        result = "LOADED";
      } catch (IOException | JSONException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    // For example, a successful load sends
    // "com.mivorio.dev137436.app255810.AudioCacheLoader.broadcast.LOADED".
    Intent answer = new Intent(BROADCAST + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(EXTRA_FILENAME, fileName);
    // The merge flag is only echoed back, with false as the default, so the receiver can act on
    // the flag of the request it made.
    answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  /** Reads the named cache file of the app's files. */
  static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
    File file = context.getFileStreamPath(fileName);
    try (InputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        bytes.write(buffer, 0, n);
      }
      // Decodes as UTF-8 to match AudioCacheSaver.write. The loaded map gets the service's default
      // capacity and no delete callback.
      return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getDefaultCapacity());
    }
  }
}
