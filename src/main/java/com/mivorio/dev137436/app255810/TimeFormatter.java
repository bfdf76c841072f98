package com.mivorio.dev137436.app255810;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds: 65000 gives "1:05", 3725000 gives "1:02:05".
 */
final class TimeFormatter {
  static String format(int millis) {
    // Negative times clamp to 0 and partial seconds are dropped, so 59999 gives "0:59".
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    // Hours are shown only when non-zero and have no upper limit; minutes and seconds are always
    // two digits below them.
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }
}
