/*
 * Immutable event that reports whether a network connection is present, fixed when it is
 * constructed.
 */
package com.dorvano.librarycore.event;

public class NetworkMonitorEvent {

  private final boolean isConnected;

  public NetworkMonitorEvent(final boolean isConnected) {
    this.isConnected = isConnected;
  }

  public boolean isConnected() {
    return isConnected;
  }
}
