/*
 * Holds the statistics parsed from a station server's status page, plus one shared empty instance
 * for "nothing known".
 */
package com.mivorio.dev137436.app255810;

/**
 * A station server's statistics. empty() is one shared instance that stands for "no info".
 */
public final class ShoutcastInfo {
  /**
   * Shared by every caller of empty(), so its fields hold their defaults.
   */
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

  int currentListeners;
  int status;
  int peakListeners;
  int maxListeners;
  int uniqueListeners;
  int bitrate;
  /**
   * Starts as an empty string, so the empty instance never gives a null title.
   */
  String songTitle = "";

  static ShoutcastInfo empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
