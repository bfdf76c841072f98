package com.mivorio.dev137436.app255810;

/**
 * What controls the audio cache; AudioCacheService is the one.
 */
public interface AudioCacheController {
}
