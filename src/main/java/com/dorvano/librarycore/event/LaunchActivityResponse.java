/*
 * Immutable event carrying one integer percentage, fixed when it is constructed.
 */
package com.dorvano.librarycore.event;

public class LaunchActivityResponse {
  private final int percentage;

  public LaunchActivityResponse(int percentage) {
    this.percentage = percentage;
  }

  public int getPercentage() {
    return percentage;
  }
}
