/*
 * Checks that Radio28110 keeps its state through lifecycle changes under Robolectric. The first
 * test saves a one-station playlist that points at a local StationServer, opens track info for row
 * 0, recreates the activity, and expects the new instance to show the same dialog again. The
 * second test stops the activity before any pump lets its services connect, expects no bound
 * connection to remain, and expects two again after the next start.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import stubs.StationServer;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecreationTest {

  @Test
  public void recreatingTheScreenBringsBackTheOpenTrackInfo() throws Exception {
    AppHost host = new AppHost();
    // Port 0 lets the system pick a free port, so the item's URI can only be built from
    // station.port() afterwards.
    StationServer station = StationServer.start(0, "Sea Breeze");
    try {
      // A playlist saved an hour ago, with one station on the stand-in's port.
      JSONObject item = new JSONObject().put("uri", "http://localhost:" + station.port() + "/")
          .put("title", "Test Station").put("description", "A test").put("type", "STREAM");
      // The file is written before the activity is built so that setup reads it. Its timestamp is
      // an hour old, which is within the day the app accepts, so the list holds just this station
      // and is not expanded again.
      Files.write(host.app.getFileStreamPath("Radio28110_playlist.json").toPath(), new JSONObject()
          .put("id", "Radio28110/radio_playlist_0").put("timestamp", System.currentTimeMillis() - 3600000L)
          .put("items", new JSONArray().put(item)).toString().getBytes("UTF-8"));
      ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).setup();
      host.pumpUntil(() -> controller.get().recyclerView.getAdapter() != null, 5000);

      RoboMenuItem trackInfo = new RoboMenuItem(0);
      trackInfo.setGroupId(6);
      controller.get().onContextItemSelected(trackInfo);
      host.pumpUntil(() -> controller.get().showingTrackInfo, 10000);

      // From here on controller.get() returns the rebuilt activity, so the checks below show that
      // the new instance brought back both the flag and the dialog.
      controller.recreate();
      host.pump();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(controller.get().showingTrackInfo);
      assertTrue(dialog.isShowing());
      // The expected title is the item's title, then a blank line, then the StreamTitle given to
      // StationServer.start.
      assertEquals("Test Station" + System.lineSeparator() + System.lineSeparator() + "Sea Breeze",
          ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    } finally {
      station.close();
    }
  }

  @Test
  public void aScreenStoppedBeforeItsServicesConnectHoldsNoBindingAndBindsAgainOnItsNextStart() {
    AppHost host = new AppHost();
    ActivityController<Radio28110> controller = Robolectric.buildActivity(Radio28110.class).create().start();
    controller.stop();
    host.pump();
    assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    controller.start();
    host.pump();
    assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
  }
}
