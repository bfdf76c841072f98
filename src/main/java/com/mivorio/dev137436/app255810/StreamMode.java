/*
 * Lists the ways audio can reach the player; streaming is the only one.
 */
package com.mivorio.dev137436.app255810;

/**
 * How audio reaches the player.
 */
public enum StreamMode {
  STREAM
}
