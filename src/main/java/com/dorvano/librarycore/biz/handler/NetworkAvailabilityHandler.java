/*
 * Watches connectivity for an activity between register and unregister. On Android N and later, a
 * NetworkCallback sends a custom broadcast whenever a network becomes available or is lost, and
 * the receiver listens for that action. On older versions the receiver listens for the system
 * CONNECTIVITY_ACTION broadcast instead. In both cases the receiver checks the active network and
 * only logs when one is available and connected.
 */
package com.dorvano.librarycore.biz.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

@Deprecated
public class NetworkAvailabilityHandler {

  private final Activity activity;
  private ConnectivityManager.NetworkCallback networkCallback;
  private BroadcastReceiver connectivityReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Queries the current active network on each broadcast rather than reading the intent,
          // so both broadcast sources are handled the same way.
          final ConnectivityManager connMgr =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

          if (networkInfo != null
              && networkInfo.isAvailable()
              && networkInfo.isConnected()) {
            Log.d("WifiReceiver", "Have Wifi Connection");
          }
        }
      };

  public NetworkAvailabilityHandler(Activity activity) {
    this.activity = activity;
  }

  private void registerConnectivityCallback() {

    // One intent is reused for both the available and the lost callbacks, so its action alone does
    // not tell the receiver which one happened.
    final Intent intent = new Intent("com.dorvano.network.Connectivity");
    ConnectivityManager connMgr =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (connMgr != null) {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          Log.d("DGRADIO", "on network available");
          activity.sendBroadcast(intent);
        }

        @Override
        public void onLost(Network network) {
          Log.d("DGRADIO", "On not available network");
          activity.sendBroadcast(intent);
        }
      };
      // The request uses the builder defaults; onAvailable and onLost are called for each matching
      // network, so one change can send more than one broadcast.
      connMgr.registerNetworkCallback((new NetworkRequest.Builder()).build(), networkCallback);
    }
  }

  public void register() {
    final IntentFilter filter = new IntentFilter();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Log.d("DGRADIO", "using registerNetworkCallback");
      registerConnectivityCallback();
      // The receiver listens for the same custom action that the callback sends through the
      // activity.
      filter.addAction("com.dorvano.network.Connectivity");
    } else {
      Log.d("DGRADIO", "using registerNetworkCallback");
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    // The receiver is registered on the activity, so unregister has to be called before the
    // activity goes away.
    activity.registerReceiver(connectivityReceiver, filter);
  }

  public void unregister() {
    // unregisterReceiver throws IllegalArgumentException if register was not called first; the
    // callback is cleared afterwards, so a repeated call skips it.
    activity.unregisterReceiver(connectivityReceiver);
    if (networkCallback != null) {
      ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
          .unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
  }
}
