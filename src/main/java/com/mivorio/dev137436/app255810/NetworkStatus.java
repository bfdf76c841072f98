/*
 * Walks the device's network interfaces and answers whether one is up. The two public checks
 * differ only in whether loopback is counted. Any failure to list interfaces counts as no network.
 */
package com.mivorio.dev137436.app255810;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the device's network interfaces whether a network can be reached: isAvailable counts
 * any interface that is up, loopback included, isConnected only those beyond this device.
 */
final class NetworkStatus {

  static boolean isAvailable() {
    return hasInterfaceUp(true);
  }

  static boolean isConnected() {
    return hasInterfaceUp(false);
  }

  private static boolean hasInterfaceUp(boolean loopbackCounts) {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Stops at the first matching interface, so the answer is true as soon as one qualifies
        // and false when none does.
        if (ni.isUp() && (loopbackCounts || !ni.isLoopback())) {
          return true;
        }
      }
    } catch (SocketException | NullPointerException e) {
      // no interfaces to ask
    }
    return false;
  }
}
