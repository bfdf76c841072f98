/*
 * Lists the content types by which a server's response is recognised as a PLS playlist.
 */
package com.mivorio.dev137436.app255810;

import java.util.Arrays;
import java.util.List;

/**
 * PLS playlist files, known by their content types.
 */
final class PlsPlaylist {
  static final List<String> contentTypes = Arrays.asList("audio/x-scpls", "application/pls+xml");
}
