/*
 * Drives the radio screen end to end through RadioScreen: taps rows, clicks controls and picks
 * menu items, then advances virtual time or polls with pumpUntil. Robolectric's media player gives
 * each station a duration or a scheduled error. The stations serve ICY titles, or none for the
 * third station. The checks cover the controls' visibility and texts, the item the service plays,
 * the saved preferences and the cache entries. Two small tests call StreamMetadataTask and
 * TimeFormatter directly.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Inherits launch, the helper methods and the cleanup from RadioScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends RadioScreen {

  @Test
  public void tapPauseNextAndStopDriveTheControls() throws Exception {
    launch(TITLES);
    tap(0);
    assertTrue(shows(R.id.pause));
    assertFalse(shows(R.id.play));
    // 65 seconds in, the text reads 1:04 or 1:05, depending on when the last once-a-second update
    // ran.
    host.advance(65000);
    // The text follows the position about once a second.
    assertTrue(text(R.id.time_current).matches("1:0[45]"));

    click(R.id.pause);
    assertTrue(shows(R.id.play));
    // While paused, the time text blinks: hidden after 600 ms, shown again after another 600 ms.
    host.advance(600);
    assertFalse(shows(R.id.time_current));
    host.advance(600);
    assertTrue(shows(R.id.time_current));

    click(R.id.next);
    assertEquals("Night Drive", playing().title);
    assertTrue(shows(R.id.pause));

    click(R.id.stop);
    assertEquals("", text(R.id.track_title));
    assertTrue(shows(R.id.play));

    // After stop, play resumes the item that was current, not the first row.
    click(R.id.play);
    assertEquals("Night Drive", playing().title);
    assertTrue(shows(R.id.pause));
    menu(R.id.stop);
    assertNull(playing());
    assertTrue(shows(R.id.play));
  }

  @Test
  public void nowPlayingShowsTheStreamTitleThenAPlayerError() throws Exception {
    launch(TITLES);
    MediaInfo failing = new MediaInfo(3600000, 0);
    // Replaces the one-hour info AppHost registered for the second station with one that fails
    // 1000 ms in.
    failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.STATION_URIS[1]), failing);
    tap(0);
    // Polls in real time, because the title comes over the network from the station server.
    host.pumpUntil(() -> text(R.id.track_title).equals("Blue Lagoon - Sea Breeze"), 10000);

    tap(1);
    // 2000 ms passes the error scheduled at 1000 ms.
    host.advance(2000);
    assertEquals("Unable to play Night Drive", text(R.id.track_title));
    assertTrue(shows(R.id.play));
  }

  /** The stream title is read apart from other lookups: one that takes long holds up no track info. */
  @Test
  public void aStationWithoutMetadataShowsItsOwnTitleAndTrackInfoDoesNotWaitForIt() throws Exception {
    launch(TITLES);
    tap(2);
    trackInfo(0);
    host.pumpUntil(() -> activity.showingTrackInfo, 10000);
    // Track info appeared before any stream title was broadcast, so it did not wait for the title
    // lookup.
    assertTrue(nowPlaying.isEmpty());

    host.pumpUntil(() -> !nowPlaying.isEmpty(), 30000);
    // The third station sends no title, so the text falls back to the station's own name.
    assertEquals(Arrays.asList("Plain Talk"), nowPlaying);
    assertEquals("Plain Talk", text(R.id.track_title));
  }

  /** A station that takes the connection and then sends nothing ends the title lookup at its timeout. */
  @Test
  public void aTitleLookupOnASilentStationEndsAtItsTimeout() throws Exception {
    // No launch here, only a fresh AppHost so pumpUntil works without the screen.
    host = new AppHost();
    List<String> titles = new ArrayList<>();
    try (ServerSocket silent = new ServerSocket(0)) {
      // The socket accepts connections through its backlog but never answers. Only the 500 passed
      // to the task ends the lookup.
      new StreamMetadataTask((title, name) -> titles.add(title), 500).execute("http://localhost:" + silent.getLocalPort() + "/");
      host.pumpUntil(() -> !titles.isEmpty(), 10000);
    }
    // A lookup that times out reports an empty title.
    assertEquals(Arrays.asList(""), titles);
  }

  @Test
  public void repeatAndShuffleFromTheMenuDecideWhatFollowsATrackEnd() throws Exception {
    launch(TITLES);
    for (String uri : AppHost.STATION_URIS) {
      // A 5000 ms duration for each station, so advancing 5001 ms ends the current track.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(5000, 0));
    }
    // Seed 7 shuffles the three stations to 0, 2, 1.
    ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(7));
    menu(R.id.shuffle_mode_on);
    menu(R.id.repeat_mode_all);
    tap(0);
    host.advance(5001);
    // Repeat all, shuffled order 0, 2, 1: after row 0 ends, row 2 plays.
    assertEquals("Plain Talk", playing().title);

    menu(R.id.repeat_mode_single);
    host.advance(5001);
    // Repeat single replays row 2 when it ends.
    assertEquals("Plain Talk", playing().title);

    menu(R.id.repeat_mode_off);
    host.advance(5001);
    // Repeat off moves on to row 1, the last in the shuffled order. When it ends, playback stops.
    assertEquals("Night Drive", playing().title);
    host.advance(5001);
    assertNull(playing());
    assertTrue(shows(R.id.play));

    // The menu choices are stored as the strings OFF and SHUFFLE.
    SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev137436.app255810.AudioActivity", 0);
    assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
  }

  /** Radio28110's cache sync: the playing row mirrors the player, a DOWNLOADED entry with its file on disk stays cached and one without goes back to NONE. */
  @Test
  public void theCacheEntriesFollowThePlayerAndTheFilesOnDisk() throws Exception {
    // External storage is reported mounted before the seeded paths are made.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AudioCacheMap seeded = new AudioCacheMap(16, null);
    String kept = seeded.createPath(AppHost.STATION_URIS[1]);
    new File(kept).getParentFile().mkdirs();
    // Only the second station's file is created on disk; the third keeps a path with no file
    // behind it.
    new File(kept).createNewFile();
    seeded.setPath(AppHost.STATION_URIS[1], kept);
    seeded.setStatus(AppHost.STATION_URIS[1], CacheItem.CacheState.DOWNLOADED);
    seeded.setPath(AppHost.STATION_URIS[2], seeded.createPath(AppHost.STATION_URIS[2]));
    seeded.setStatus(AppHost.STATION_URIS[2], CacheItem.CacheState.DOWNLOADED);
    AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "audio_cache.dat", seeded);
    launch(TITLES);
    AudioCacheMap cache = host.service(AudioCacheService.class).cacheMap;
    tap(0);
    host.pumpUntil(() -> cache.getState(AppHost.STATION_URIS[0]) == CacheItem.CacheState.STREAMING, 10000);
    // The third station was DOWNLOADED without a file, so it falls back to NONE.
    assertEquals(CacheItem.CacheState.NONE, cache.getState(AppHost.STATION_URIS[2]));
    assertTrue(cache.isCached(AppHost.STATION_URIS[1]));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(AppHost.STATION_URIS[1]));
    assertTrue(new File(kept).exists());

    click(R.id.pause);
    host.pumpUntil(() -> cache.getState(AppHost.STATION_URIS[0]) == CacheItem.CacheState.PAUSED, 10000);
  }

  @Test
  public void timeTextShowsHoursOnceAnHourHasPlayed() {
    // 3599999 ms is 59:59.999, shown as 59:59; 3725000 ms is 1 h 2 min 5 s.
    assertEquals("59:59", TimeFormatter.format(3599999));
    assertEquals("1:02:05", TimeFormatter.format(3725000));
  }
}
