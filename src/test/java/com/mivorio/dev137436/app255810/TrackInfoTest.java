/*
 * Tests the track info action through RadioScreen's helpers. With a live station, one listener
 * connects before the request so that the statistics include it. With no station, a toast names
 * the item that failed. StreamTrackInfoTask.parse is also checked on its own to accept only a body
 * holding the seven comma-separated values.
 */
package com.mivorio.dev137436.app255810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends RadioScreen {

  @Test
  public void trackInfoShowsTheStationsLiveStatistics() throws Exception {
    launch("Blue Lagoon - Sea Breeze");
    // The socket stays open until the dialog shows, so the station still counts this listener when
    // the statistics are fetched.
    try (Socket listener = new Socket("localhost", 18111)) {
      listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      listener.getInputStream().read(); // the station counts a listener before it answers
      trackInfo(0);
      host.pumpUntil(() -> activity.showingTrackInfo, 10000);
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    String br = System.lineSeparator();
    assertEquals("Harbor Jazz" + br + br + "Blue Lagoon - Sea Breeze",
        ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    // One listener, one unique listener and a peak of one all come from the single socket above.
    // The values 32 and 128 are the station's MAX_LISTENERS and BITRATE.
    assertEquals(String.join(br, "Online", "Listeners: 1 (unique: 1)", "Peak listeners: 1", "Max listeners: 32",
        "Bitrate: 128 kbps"), ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
  }

  @Test
  public void trackInfoOfAStationThatIsDownEndsInAToastNamingIt() throws Exception {
    // No station title is given here, and the test expects the station to be down, so the track
    // info request fails.
    launch();
    trackInfo(0);
    host.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    assertEquals("Could not get track info for Harbor Jazz", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void statsParserRejectsWhatIsNotTheSevenValues() {
    assertNull(StreamTrackInfoTask.parse("<html><body><h1>404 Not Found</h1></body></html>"));
    assertNull(StreamTrackInfoTask.parse("<html><body>one,1,2,32,1,128,Song</body></html>"));
    // Only the first six fields are split off, and any commas after them stay in the title, so
    // "Artist, The - Song" comes back whole. In the earlier body the first field is "one", which
    // is not a number, so parse gives null.
    assertEquals("Artist, The - Song", StreamTrackInfoTask.parse("<body>1,1,2,32,1,128,Artist, The - Song</body>").songTitle);
  }
}
