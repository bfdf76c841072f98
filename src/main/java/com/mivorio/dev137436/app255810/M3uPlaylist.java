/*
 * Lists the content types by which a server's response is recognised as an M3U playlist; the list
 * is fixed-size, so it cannot be added to.
 */
package com.mivorio.dev137436.app255810;

import java.util.Arrays;
import java.util.List;

/**
 * M3U playlist files, known by their content types.
 */
final class M3uPlaylist {
  static final List<String> contentTypes = Arrays.asList("audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/vnd.apple.mpegurl");
}
