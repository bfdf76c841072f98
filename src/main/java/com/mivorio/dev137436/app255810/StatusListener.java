/*
 * Callback for changes in the state of an item, identified by its key.
 */
package com.mivorio.dev137436.app255810;

/**
 * Told each change of a cache item's state.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState status);
}
