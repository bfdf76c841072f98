/*
 * Mutable record that AudioCacheMap keeps for each uri and serializes in full, except fileName.
 * EMPTY is the shared result for unknown keys, so changing it would affect every lookup.
 */
package com.mivorio.dev137436.app255810;

/**
 * The cache's record of one uri: where its file goes, whether the file is downloaded
 * (persistent), how far playback got and what is happening to it.
 */
public final class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  private static final CacheItem EMPTY = new CacheItem("");

  final String key;
  String path = "";
  String fileName = "";
  boolean persistent;
  int progress;
  CacheState state = CacheState.NONE;

  CacheItem(String key) {
    this.key = key;
  }

  static CacheItem empty() {
    return EMPTY;
  }
}
