/*
 * Keeps only the newest capacity characters in a fixed circular array, where start marks the
 * oldest.
 */
package com.mivorio.dev137436.app255810;

/**
 * Keeps the last capacity characters appended to it.
 */
final class RollingCharBuffer {
  private final char[] chars;
  private int start;
  private int length;

  RollingCharBuffer(int capacity) {
    chars = new char[capacity];
  }

  void append(char c) {
    if (length < chars.length) {
      // While not yet full, characters fill the slots after start; start only moves once the array
      // is full.
      chars[(start + length++) % chars.length] = c;
    } else {
      // When full, the oldest slot is overwritten and start advances. With capacity 3, appending
      // a, b, c, d leaves "bcd", with start at 1.
      chars[start] = c;
      start = (start + 1) % chars.length;
    }
  }

  boolean endsWith(String suffix) {
    int n = suffix.length();
    if (n > length) {
      return false;
    }
    for (int i = 0; i < n; i++) {
      // The last n characters are read modulo the capacity. For "bcd", endsWith("cd") reads slots
      // 2 and 0.
      if (chars[(start + length - n + i) % chars.length] != suffix.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      b.append(chars[(start + i) % chars.length]);
    }
    return b.toString();
  }
}
