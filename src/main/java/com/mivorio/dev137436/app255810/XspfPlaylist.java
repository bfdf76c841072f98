/*
 * Lists the content types that mark a playlist answer as XSPF.
 */
package com.mivorio.dev137436.app255810;

import java.util.Arrays;
import java.util.List;

/**
 * XSPF playlist files, known by their content types.
 */
final class XspfPlaylist {
  static final List<String> contentTypes = Arrays.asList("application/xspf+xml");
}
