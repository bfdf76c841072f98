/*
 * Fetches a stream's statistics in the background and hands them to TrackInfoTask's listener.
 * doInBackground builds the status page URL from the stream's uri and reads the whole body. parse
 * then turns that body into a ShoutcastInfo. Any network or parse failure comes back as null,
 * which the base class reports as an error.
 */
package com.mivorio.dev137436.app255810;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast v1 server: /7.html on the stream's host
 * and port gives "current listeners, status, peak, max, unique listeners, bitrate, song title"
 * in its body.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String> {

  StreamTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(String... uris) {
    try {
      URL stream = new URL(uris[0]);
      // The stream's protocol, host and port are kept and only the path is replaced; a uri with no
      // port gives -1, which URL takes as the protocol's default port.
      URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      // SHOUTcast v1 answers /7.html only to browsers.
      HttpURLConnection connection = HttpHelper.openConnection(stats.toString(), "text/html", "Mozilla/5.0", 10000, 10000);
      try (InputStream in = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A cancel stops the reading, but the partial body is still parsed; AsyncTask then skips
        // onPostExecute for a cancelled task.
        for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
          body.write(buffer, 0, n);
        }
        return parse(body.toString("UTF-8"));
      } finally {
        connection.disconnect();
      }
    } catch (IOException | RuntimeException e) {
      // Bad uris, connection errors and read errors all end as null, which the listener receives
      // as an error.
      return null;
    }
  }

  /** Returns null for a body that isn't the seven comma-separated values. */
  static ShoutcastInfo parse(String html) {
    // Tags are stripped first, and the split is limited to 7 so that commas in the song title stay
    // in the last field: "5,1,10,100,4,128,A, B" gives the title "A, B".
    String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (values.length < 7) {
      return null;
    }
    ShoutcastInfo info = new ShoutcastInfo();
    try {
      info.currentListeners = Integer.parseInt(values[0].trim());
      info.status = Integer.parseInt(values[1].trim());
      info.peakListeners = Integer.parseInt(values[2].trim());
      info.maxListeners = Integer.parseInt(values[3].trim());
      info.uniqueListeners = Integer.parseInt(values[4].trim());
      info.bitrate = Integer.parseInt(values[5].trim());
    } catch (NumberFormatException e) {
      // Any of the six counts that is not an integer rejects the whole body.
      return null;
    }
    info.songTitle = values[6].trim();
    return info;
  }
}
