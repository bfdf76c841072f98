/*
 * Fixed-size list of the content types that mark a response as an ASX playlist.
 */
package com.mivorio.dev137436.app255810;

import java.util.Arrays;
import java.util.List;

/**
 * ASX playlist files, known by their content types.
 */
final class AsxPlaylist {
  static final List<String> contentTypes = Arrays.asList("video/x-ms-asf", "audio/x-ms-asx", "video/x-ms-asx");
}
