/*
 * Repeats a toggle every 500 ms on the main thread, as long as the running flag stays set between
 * runs.
 */
package com.mivorio.dev137436.app255810;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every interval while running is set; the caller posts runnable to start it and
 * removes it to stop.
 */
final class PlaybackBlinker {
  /**
   * Bound to the main looper, so the toggle runs on the main thread whichever thread posts the
   * runnable.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  final long interval = 500L;
  boolean running;
  final Runnable runnable;

  PlaybackBlinker(final Runnable toggle) {
    runnable = new Runnable() {
      @Override
      public void run() {
        toggle.run();
        // Clearing running ends the cycle after the next toggle; removing the runnable from
        // handler ends it at once.
        if (running) {
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
