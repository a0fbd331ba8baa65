// Stand-in for play-services-ads, which no registry here serves in a form this code compiles
// against; only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

  /** Completes at once: the listener is called before this returns. */
  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    listener.onInitializationComplete(new InitializationStatus());
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
  }
}
