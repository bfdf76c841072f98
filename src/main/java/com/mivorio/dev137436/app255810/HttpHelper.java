/*
 * Static HTTP helpers built on HttpURLConnection. openConnection sets timeouts, redirects and
 * optional headers. hasContentType tests the response type against a list such as
 * AsxPlaylist.contentTypes. saveToFile streams a body to disk, reports progress through
 * ProgressCallback and always disconnects.
 */
package com.mivorio.dev137436.app255810;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for downloads and stream probes.
 */
final class HttpHelper {

  /** Told the total size, then the bytes copied so far every getProgressStep bytes and at the end. */
  interface ProgressCallback {
    /**
     * A step of zero or less reports after every read.
     */
    int getProgressStep();

    void setTotalBytes(long totalBytes);

    /** Returns true to stop the copy. */
    boolean onProgress(long progressBytes);
  }

  /** Opens (without connecting) a connection; a null accept or user agent sends no such header. */
  static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeoutMillis,
      int readTimeoutMillis) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(connectTimeoutMillis);
    connection.setReadTimeout(readTimeoutMillis);
    // HttpURLConnection follows redirects only within one protocol, so http to https is not
    // followed.
    connection.setInstanceFollowRedirects(true);
    if (accept != null) {
      connection.setRequestProperty("Accept", accept);
    }
    if (userAgent != null) {
      connection.setRequestProperty("User-Agent", userAgent);
    }
    return connection;
  }

  /** True when the response's content type, without its parameters, is one of contentTypes. */
  static boolean hasContentType(URLConnection connection, Collection<String> contentTypes) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return false;
    }
    // For example, "Audio/X-MS-ASX; charset=utf-8" becomes "audio/x-ms-asx" before the
    // case-insensitive comparison.
    String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
    for (String candidate : contentTypes) {
      if (type.equals(candidate.toLowerCase(Locale.US))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the response body into file; stops early when the callback asks to. An unfinished copy
   * (stopped or failed) is deleted, so a file that exists is a whole download.
   */
  static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
    File partial = null;
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      // Set only after both streams are open, so a failure to connect or to create the file
      // deletes nothing.
      partial = file;
      // getContentLength gives -1 when the server sends no length, and that -1 is passed on.
      callback.setTotalBytes(connection.getContentLength());
      byte[] buffer = new byte[16384];
      long copied = 0;
      long nextReport = callback.getProgressStep();
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
        copied += n;
        // A report comes at the first read that reaches the threshold, and the next threshold
        // counts from the actual position. With full 16384-byte reads and a step of 100000, the
        // first report is at 114688 and the next threshold is 214688.
        if (copied >= nextReport) {
          nextReport = copied + callback.getProgressStep();
          if (callback.onProgress(copied)) {
            // Returning leaves partial set, so the finally block deletes the file after the
            // streams close, and no final report is sent.
            return;
          }
        }
      }
      // Cleared only when the loop ends normally, which marks the file as a whole download before
      // the final report.
      partial = null;
      callback.onProgress(copied);
    } finally {
      // Runs on success, cancellation or a read failure, so the connection is always released.
      connection.disconnect();
      if (partial != null) {
        partial.delete();
      }
    }
  }
}
