/*
 * Background readability check for an asset track. A nonzero descriptor length gives the empty
 * ShoutcastInfo and anything else gives null, and TrackInfoTask hands that result back.
 */
package com.mivorio.dev137436.app255810;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Checks that an asset track can be read. An asset has no station statistics, so success gives
 * the empty info.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  AssetTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
    // Try-with-resources closes the descriptor on every path, so the caller gives it up. Only the
    // first argument is read.
    try (AssetFileDescriptor descriptor = descriptors[0]) {
      return descriptor.getLength() != 0 ? ShoutcastInfo.empty() : null;
    } catch (IOException e) {
      return null;
    }
  }
}
