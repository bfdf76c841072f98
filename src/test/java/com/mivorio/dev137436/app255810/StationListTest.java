/*
 * Tests how Radio28110 gets its station list. On a first start, the bundled station arrays are
 * expanded into three rows and saved to Radio28110_playlist.json. A saved playlist less than a day
 * old is used as it is, and an older one is expanded again. Pausing stores the list position and
 * the player state in the activity's preferences. An expand request sent straight to
 * Radio28110_PlaylistManager also fills AudioService's playlist. Helpers write a one-item playlist
 * file and read it back.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

  @Test
  public void firstStartExpandsTheStationsIntoRowsAndSavesThem() {
    AppHost host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
    // The wait is for three rows, not just an adapter, because the rows come from the expansion.
    host.pumpUntil(() -> controller.get().recyclerView.getAdapter() != null
        && controller.get().recyclerView.getAdapter().getItemCount() == 3, 5000);
    RecyclerView list = controller.get().recyclerView;
    // RecyclerView creates child views only on layout. Measuring and then laying out at 480 by 800
    // makes the second row, child 1, exist for the checks below.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    TextView title = list.getChildAt(1).findViewById(R.id.track_item_title);
    TextView description = list.getChildAt(1).findViewById(R.id.track_item_description);
    assertEquals("Night Drive", title.getText().toString());
    assertEquals("Synthwave and late-night electronica", description.getText().toString());
    File saved = host.app.getFileStreamPath("Radio28110_playlist.json");
    assertTrue(saved.exists());
    // Once the file has been written, readStatus must report SAVED.
    assertEquals(PlaylistStatus.SAVED, Radio28110_PlaylistManager.readStatus(host.app));
  }

  @Test
  public void aSavedPlaylistIsLoadedWithinADayAndExpandedAgainWhenOlder() throws Exception {
    AppHost host = new AppHost();
    File saved = host.app.getFileStreamPath("Radio28110_playlist.json");
    // A file one hour old is within a day, so the app must use it unchanged: its title shows in
    // row 0 and its timestamp stays the same.
    long hourAgo = System.currentTimeMillis() - 3600000L;
    writePlaylist(saved, hourAgo, "Saved Station");
    Radio28110 fresh = startAndWaitForList(host);
    assertEquals("Saved Station", ((AudioItem) ((TrackListAdapter) fresh.recyclerView.getAdapter()).getItem(0)).title);
    assertEquals(hourAgo, new JSONObject(read(saved)).getLong("timestamp"));

    // A file two days old is past the one-day limit, so the stations must be expanded again, which
    // gives three rows and a new timestamp.
    long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
    writePlaylist(saved, twoDaysAgo, "Saved Station");
    Radio28110 stale = startAndWaitForList(host);
    // startAndWaitForList waits only for an adapter, so this keeps waiting until the new expansion
    // gives three rows.
    host.pumpUntil(() -> stale.recyclerView.getAdapter().getItemCount() == 3, 5000);
    assertNotEquals(twoDaysAgo, new JSONObject(read(saved)).getLong("timestamp"));
  }

  @Test
  public void theListPositionIsSavedOnPause() {
    AppHost host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
    host.pumpUntil(() -> controller.get().recyclerView.getAdapter() != null, 5000);
    controller.pause();
    // getPreferences(0) is the activity's private preferences. Since nothing has played, the saved
    // index is expected to be 0 and the state Stopped.
    assertEquals(0, controller.get().getPreferences(0).getInt("listIndex", -1));
    assertEquals("Stopped", controller.get().getPreferences(0).getString("playerState", ""));
  }

  @Test
  public void anExpandedPlaylistReachesAnAudioServiceThatHasNone() {
    AppHost host = new AppHost();
    String extra = "com.mivorio.dev137436.app255810.PlaylistManager.extra.";
    // Only the manager is started below, yet AudioService is expected to end up with the three
    // expanded items.
    Radio28110_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app).build());
    // The action string and the four extra names must match what the manager reads. The extras
    // name the arrays of files, titles, descriptions and track types.
    host.app.startService(new Intent("com.mivorio.dev137436.app255810.Radio28110.PlaylistManager.action.EXPAND", null,
        host.app, Radio28110_PlaylistManager.class)
        .putExtra(extra + "FILES_RES_ID", R.array.Radio28110_track_files)
        .putExtra(extra + "TITLES_RES_ID", R.array.Radio28110_track_titles)
        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio28110_track_descriptions)
        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio28110_track_types));
    host.pump();
    assertEquals(3, host.service(AudioService.class).getPlaylist().size());
  }

  private static Radio28110 startAndWaitForList(AppHost host) {
    Radio28110 activity = Robolectric.buildActivity(Radio28110.class).setup().get();
    host.pumpUntil(() -> activity.recyclerView.getAdapter() != null, 5000);
    return activity;
  }

  private static void writePlaylist(File file, long timestamp, String title) throws Exception {
    // Port 18111 is only written into the URI; no station runs in these tests, so nothing answers
    // there.
    JSONObject item = new JSONObject().put("uri", "http://localhost:18111/").put("title", title)
        .put("description", "").put("type", "STREAM");
    JSONObject playlist = new JSONObject().put("id", "Radio28110/radio_playlist_0").put("timestamp", timestamp)
        .put("items", new JSONArray().put(item));
    Files.write(file.toPath(), playlist.toString().getBytes("UTF-8"));
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }
}
