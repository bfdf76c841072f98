/*
 * Runs a lookup in the background and reports it to a listener on the main thread, as statistics
 * or as the error format.
 */
package com.mivorio.dev137436.app255810;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread. doInBackground returns null on failure, and the
 * listener then gets ERROR_FORMAT.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
  /**
   * Filled in by the listener with the track title as its one argument.
   */
  static final String ERROR_FORMAT = "Could not get track info for %1$s";

  private final TrackInfoListener listener;

  TrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    // AsyncTask calls this on the main thread and skips it for a cancelled task, so the listener
    // gets nothing after a cancel.
    if (info != null) {
      listener.onGetTrackInfo(info);
    } else {
      listener.onGetTrackInfoError(ERROR_FORMAT);
    }
  }
}
