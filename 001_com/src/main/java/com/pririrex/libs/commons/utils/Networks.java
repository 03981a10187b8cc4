package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class Networks {
  private static final String CLASSNAME = Networks.class.getName();

  /**
   * 30 seconds.
   */
  public static final int NETWORK_IO_TIMEOUT = 1000 * 30;

  /**
   * 8KB.
   */
  public static final int NETWORK_IO_BUFFER_SIZE = 1024 * 8;

  private Networks() {
  }

  /**
   * For quick checking whether network type is used to connect to Internet or not.
   *
   * @see #isInternetAvailable(Context)
   */
  private static final int[] INTERNET_NETWORK_TYPES
      = new int[]{
      ConnectivityManager.TYPE_ETHERNET,
      ConnectivityManager.TYPE_MOBILE,
      ConnectivityManager.TYPE_MOBILE_DUN,
      ConnectivityManager.TYPE_VPN,
      ConnectivityManager.TYPE_WIFI,
      ConnectivityManager.TYPE_WIMAX,
  };

  static {
    // Sorted once in the static initializer because binarySearch requires a sorted array.
    Arrays.sort(INTERNET_NETWORK_TYPES);
  }

  private static final Uri DUMMY_URI = new Uri.Builder().scheme("content").authority(CLASSNAME).build();

  /**
   * Checks whether the Internet can be data-connected via one of the supported network types.
   *
   * @param context Context for checking network state. Preferable to be an instance of {@link
   *                android.app.Application}.
   * @return {@code true} if a connected network of a supported type is available; {@code false} if
   * otherwise.
   */
  public static boolean isInternetAvailable(final Context context) {
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Before M, getAllNetworkInfo is used; a network counts only when available, connected and
      // of a listed type.
      for (NetworkInfo ni : connMgr.getAllNetworkInfo())
        if (ni.isAvailable() && ni.isConnected() && Arrays.binarySearch(INTERNET_NETWORK_TYPES, ni.getType()) >= 0)
          return true;

      return false;

    } else {
      Network[] allNetworks = connMgr.getAllNetworks();
      // Null from getAllNetworks is treated as no connection.
      if (allNetworks == null)
        return false;

      for (Network network : allNetworks) {
        NetworkInfo ni = connMgr.getNetworkInfo(network);
        if (ni != null && ni.isAvailable() && ni.isConnected() && Arrays.binarySearch(INTERNET_NETWORK_TYPES, ni.getType()) >= 0)
          return true;
      }// for

      return false;
    }// if..else
  }// isInternetAvailable()

  /**
   * Opens HTTP connection.
   *
   * @param strUrl The url.
   * @return The opened and configured connection.
   * @throws IOException if the connection cannot be opened.
   * @see #NETWORK_IO_TIMEOUT
   */
  public static HttpURLConnection openHttpConnection(String strUrl) throws IOException {
    URL url = new URL(strUrl);
    // The cast assumes an http or https URL; other schemes make this throw ClassCastException.
    HttpURLConnection rv = (HttpURLConnection) url.openConnection();

    // Both connect and read time out after 30 seconds.
    rv.setConnectTimeout(NETWORK_IO_TIMEOUT);
    rv.setReadTimeout(NETWORK_IO_TIMEOUT);

    return rv;
  }// openHttpConnection()

}
