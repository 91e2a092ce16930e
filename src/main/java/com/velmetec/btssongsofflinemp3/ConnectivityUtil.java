package com.velmetec.btssongsofflinemp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state for callers that hold no Context. AudioCacheService.onCreate gives it the
// application context, which the cache maps also use to find their directory.
public final class ConnectivityUtil {

  static Context context;

  private ConnectivityUtil() {}

  static void init(Context anyContext) {
    context=anyContext.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    ConnectivityManager manager=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  public static boolean isConnected() {
    NetworkInfo info=activeNetwork();
    return info!=null && info.isConnected();
  }

  public static boolean isWifiConnected() {
    NetworkInfo info=activeNetwork();
    return info!=null && info.isConnected() && info.getType()==ConnectivityManager.TYPE_WIFI;
  }
}
