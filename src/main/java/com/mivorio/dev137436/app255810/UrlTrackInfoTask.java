/*
 * Runs in the background and probes a track's URL with an HTTP HEAD request, so no audio body is
 * downloaded. Any status below 400 yields ShoutcastInfo.empty(). A 4xx or 5xx status, or any
 * IOException, yields null. For example, 200 gives the empty info and 404 gives null.
 */
package com.mivorio.dev137436.app255810;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Checks that a track on the web answers. Such a track has no station statistics, so success
 * gives the empty info.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {

  UrlTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(String... uris) {
    try {
      // Only the first URI is probed; any further arguments are ignored.
      HttpURLConnection connection = HttpHelper.openConnection(uris[0], "audio/*", null, 10000, 10000);
      try {
        connection.setRequestMethod("HEAD");
        return connection.getResponseCode() < 400 ? ShoutcastInfo.empty() : null;
      } finally {
        // Runs whether or not getResponseCode throws, so the connection is released on both paths.
        connection.disconnect();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
