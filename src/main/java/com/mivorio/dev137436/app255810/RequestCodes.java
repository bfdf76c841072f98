/*
 * Gives out increasing integers, starting at 101, so each PendingIntent gets its own request code.
 */
package com.mivorio.dev137436.app255810;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
final class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger(100);

  static int next() {
    // Atomic, so concurrent callers never share a code; after Integer.MAX_VALUE the count wraps to
    // negative values.
    return last.incrementAndGet();
  }
}
