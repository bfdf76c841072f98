/*
 * Takes an audio item and a sound type from an intent and finds the source, either an asset or the
 * item's cached file. It copies the audio through the media store into the public folder for that
 * type and sets the new entry as the system default. On Android 10 and later the media store
 * creates the file and the bytes are written through its uri; earlier versions write the file
 * directly and register its path. Either way the caller hears the outcome through a local
 * broadcast.
 */
package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio (an asset under AUDIO_FOLDER, or the item's file in the audio cache) to
 * the shared folder of the sound type through the media store and makes it the default sound of
 * RINGTONE_TYPE. Answers RINGTONE_SET, or ERROR where it cannot.
 */
public class SetRingtoneService extends IntentService {
  /**
   * Prefixes every extra name and both answer actions, so the answer is PREFIX + "RINGTONE_SET" or
   * PREFIX + "ERROR".
   */
  private static final String PREFIX = "com.mivorio.dev137436.app255810.SetRingtoneService.";
  private static final String CACHE_FILE_NAME = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without a type extra the item becomes the phone ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    try {
      Uri uri = copyToMediaStore(item, folder, type);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = "RINGTONE_SET";
      }
    } catch (IOException | JSONException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent answer = new Intent(PREFIX + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    // The type travels back with the answer, so a receiver can tell which sound was set.
    answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  /**
   * Copies the audio into the folder of the sound type and returns its media store uri. Since
   * Android 10 the media store makes the file itself (it refuses a DATA path): the copy is named
   * by DISPLAY_NAME and RELATIVE_PATH and written through the uri.
   */
  private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException, JSONException {
    // An asset is read from folder/uri, e.g. "sounds" and "bell.mp3" give "sounds/bell.mp3", or
    // from uri alone when folder is null or empty; other items are read from the cache path.
    String source = item.isAsset() ? ((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
        : cachedPath(item.uri);
    // Any type other than notification or alarm goes to the ringtones folder.
    String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // The copy is always registered as audio/mpeg, whatever the source file is.
    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    ContentResolver resolver = getContentResolver();
    // The source is opened before any media store entry exists, so a missing source fails before a
    // row is created.
    try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source)) {
      // The copy keeps the last path segment of the source, e.g. "bell.mp3".
      String name = new File(source).getName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri from insert is passed on, and the caller then answers ERROR.
        if (uri != null) {
          try (OutputStream out = resolver.openOutputStream(uri)) {
            copy(in, out);
          } catch (IOException | RuntimeException e) {
            // A failed copy removes the row it just made, so no empty entry is left behind, and
            // the error is rethrown.
            resolver.delete(uri, null, null);
            throw e;
          }
        }
        return uri;
      }
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // The result of mkdirs is not checked; a file already in the folder with the same name is
      // overwritten.
      dir.mkdirs();
      File copy = new File(dir, name);
      try (OutputStream out = new FileOutputStream(copy)) {
        copy(in, out);
      }
      values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
      // getContentUriForPath chooses the media store table that matches where the copy was
      // written.
      return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
    }
  }

  private String cachedPath(String uri) throws IOException, JSONException {
    // The map already in memory in AudioCacheService is used first; the cache file is read only
    // when there is none.
    AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
    if (cache == null) {
      cache = AudioCacheLoader.read(this, CACHE_FILE_NAME);
    }
    return cache.getPath(uri);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[16384];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
  }
}
