package com.mivorio.dev137436.app255810;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * the shared folder of the sound type, adds it to the media store and makes it the default sound
 * of RINGTONE_TYPE. Answers RINGTONE_SET, or ERROR where it cannot.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.mivorio.dev137436.app255810.SetRingtoneService.";
  private static final String CACHE_FILE_NAME = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    try {
      File copy = copyToSharedStorage(item, folder, type);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = "RINGTONE_SET";
      }
    } catch (IOException | JSONException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent answer = new Intent(PREFIX + result);
    answer.addCategory(Intent.CATEGORY_DEFAULT);
    answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }

  private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException, JSONException {
    InputStream in;
    String name;
    if (item.isAsset()) {
      in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
      name = new File(item.uri).getName();
    } else {
      AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
      if (cache == null) {
        cache = AudioCacheLoader.read(this, CACHE_FILE_NAME);
      }
      File cached = new File(cache.getPath(item.uri));
      in = new FileInputStream(cached);
      name = cached.getName();
    }
    String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
        : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    dir.mkdirs();
    File copy = new File(dir, name);
    try (InputStream source = in; OutputStream out = new FileOutputStream(copy)) {
      byte[] buffer = new byte[16384];
      for (int n; (n = source.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    }
    return copy;
  }
}
