/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.mivorio.dev137436.app255810;

/**
 * Null-safe comparison.
 */
final class ObjectUtils {
  static boolean equal(Object a, Object b) {
    // Two nulls give true; a null a with a non-null b gives false without calling b.equals.
    return (a == b) || (a != null && a.equals(b));
  }
}
