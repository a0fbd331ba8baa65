// Stand-in for play-services-ads, which no registry here serves in a form this code compiles
// against; only the members this app calls.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

  public static class Builder {

    public Builder setTestDeviceIds(List<String> testDeviceIds) {
      return this;
    }

    public RequestConfiguration build() {
      return new RequestConfiguration();
    }
  }
}
