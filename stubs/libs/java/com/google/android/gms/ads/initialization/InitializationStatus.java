// Stand-in for play-services-ads, which no registry here serves in a form this code compiles
// against; only the members this app calls.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
