// Stand-in for play-services-ads, which no registry here serves in a form this code compiles
// against; only the members this app calls.
package com.google.android.gms.ads;

public class LoadAdError {

  private final int code;
  private final String message;

  public LoadAdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
