/*
 * Reads how audio should reach the player from the app's shared preferences, defaulting to
 * streaming.
 */
package com.mivorio.dev137436.app255810;

import android.content.Context;

/**
 * The app's playback preferences.
 */
final class PodcastPreferences {
  static StreamMode getStreamMode(Context context) {
    String name = context.getSharedPreferences("com.mivorio.dev137436.app255810.AudioActivity", Context.MODE_PRIVATE)
        .getString("STREAM_MODE", StreamMode.STREAM.name());
    // A stored name that StreamMode does not contain makes valueOf throw IllegalArgumentException.
    return StreamMode.valueOf(name);
  }
}
