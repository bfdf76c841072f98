/*
 * Callback for the outcome of a track info lookup: the parsed statistics, or an error format.
 */
package com.mivorio.dev137436.app255810;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoListener {
  void onGetTrackInfo(ShoutcastInfo info);

  /** errorStringFormat takes the track's title as its one argument. */
  void onGetTrackInfoError(String errorStringFormat);
}
