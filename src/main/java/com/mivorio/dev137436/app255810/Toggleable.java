/*
 * Declares one boolean query for a toggled state.
 */
package com.mivorio.dev137436.app255810;

public interface Toggleable {
  boolean isToggled();
}
