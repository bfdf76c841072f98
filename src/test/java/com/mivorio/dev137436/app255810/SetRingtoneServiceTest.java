/*
 * Tests SetRingtoneService end to end under Robolectric. The setSound helper registers a local
 * receiver for the service's two answer actions. It then starts the service with an AudioItem, an
 * empty folder and a ringtone type, and records the answers by name. One test places a temporary
 * file in an AudioCacheMap under the item's URI and expects that file to be copied into an Alarms
 * folder and made the default alarm. The other test uses a URI that is not cached and expects
 * ERROR with no default set.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * This prefix is shared by the service's actions and extras. The receiver strips it, so the
   * answers list holds only RINGTONE_SET or ERROR.
   */
  private static final String P = "com.mivorio.dev137436.app255810.SetRingtoneService.";
  private final AppHost host = new AppHost();
  private final List<String> answers = new ArrayList<>();

  /** Starts the service as Radio28110.setSystemSound does and collects its answers. */
  private void setSound(String uri, int type) {
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction().substring(P.length()));
      }
    }, filter);
    Intent intent = new Intent(host.app, SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.TrackType.URL));
    intent.putExtra(P + "AUDIO_FOLDER", "");
    intent.putExtra(P + "RINGTONE_TYPE", type);
    host.app.startService(intent);
    // The test expects the service's work and its broadcast to be done after this pump, so answers
    // can be checked right away.
    host.pump();
  }

  @Test
  public void cachedAudioBecomesTheDefaultAlarmSound() throws Exception {
    File audio = File.createTempFile("tone", ".mp3");
    audio.deleteOnExit();
    byte[] bytes = {1, 2, 3, 4, 5};
    Files.write(audio.toPath(), bytes);
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setPath("http://host/tone.mp3", audio.getPath());
    // The intent carries only the URI, so the service has to reach the temporary file through this
    // registered map.
    AudioCacheService.registerCacheMap("audio_cache.dat", map);

    setSound("http://host/tone.mp3", RingtoneManager.TYPE_ALARM);

    assertEquals(List.of("RINGTONE_SET"), answers);
    Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
    try (Cursor row = host.app.getContentResolver().query(set, new String[] {
        MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
      row.moveToFirst();
      File copy = new File(row.getString(0));
      // The copy must sit in a folder named Alarms and be flagged IS_ALARM = 1. Its contents must
      // match the five bytes written above.
      assertEquals("Alarms", copy.getParentFile().getName());
      assertEquals(1, row.getInt(1));
      assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }
  }

  @Test
  public void missingAudioAnswersError() {
    setSound("http://host/not-cached.mp3", RingtoneManager.TYPE_RINGTONE);

    assertEquals(List.of("ERROR"), answers);
    // After ERROR, the default ringtone must stay unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
  }
}
