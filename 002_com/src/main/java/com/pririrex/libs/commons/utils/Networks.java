package com.pririrex.libs.commons.utils;

import android.content.ContentResolver;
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

/**
 * Utilities for network.
 * 
 */
public class Networks {

    /** The {@code User-Agent} HTTP header. */
    public static final String HEADER_USER_AGENT = "User-Agent";

    /** {@code Mozilla Firefox / Fedora 23 (64-bit)}. */
    public static final String USER_AGENT_MOZILLA_FIREFOX_FEDORA_23_64BIT = "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0";

    /** The default I/O buffer size for network streams: 8 kb. */
    public static final int NETWORK_IO_BUFFER_SIZE = 8192;

    /** Connect and read timeout for network connections, in milliseconds. */
    public static final int NETWORK_IO_TIMEOUT = 30_000; // 30 sec.

    private static final String CLASSNAME = Networks.class.getName();

    /**
     * The authority is this class's own name, so the URI is unique to this class; it carries no
     * data.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CLASSNAME)
            .build();

    /** Network types counted as Internet connections, sorted for binary search. */
    private static final int[] INTERNET_NETWORK_TYPES = { ConnectivityManager.TYPE_ETHERNET,
            ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_VPN,
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX };

    static {
        // Arrays.binarySearch needs a sorted array, and the TYPE_* constants are not declared in
        // ascending order, so this sort must run before any lookup.
        Arrays.sort(INTERNET_NETWORK_TYPES);
    }

    private Networks() {
    }

    /**
     * Checks if {@code Internet} is available.
     * <p>
     * This method will check {@link NetworkInfo#isAvailable()} and
     * {@link NetworkInfo#isConnected()}. The only network types counted are:
     * </p>
     * <ul>
     * <li>{@link ConnectivityManager#TYPE_ETHERNET}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE}</li>
     * <li>{@link ConnectivityManager#TYPE_MOBILE_DUN}</li>
     * <li>{@link ConnectivityManager#TYPE_VPN}</li>
     * <li>{@link ConnectivityManager#TYPE_WIFI}</li>
     * <li>{@link ConnectivityManager#TYPE_WIMAX}</li>
     * </ul>
     * 
     * @param context
     *            the context.
     * @return {@code true} if available.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android M on, per-network queries are used; older releases fall back to
        // getAllNetworkInfo().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] networks = connectivityManager.getAllNetworks();
            // A null array is treated as having no network at all.
            if (networks == null)
                return false;
            NetworkInfo info;
            for (Network n : networks) {
                info = connectivityManager.getNetworkInfo(n);
                // getNetworkInfo may return null for a network that vanished after getAllNetworks,
                // so null is skipped rather than dereferenced.
                if (info != null && info.isAvailable() && info.isConnected()
                        && Arrays.binarySearch(INTERNET_NETWORK_TYPES, info.getType()) >= 0)
                    return true;
            }
        } else {
            // This branch assumes getAllNetworkInfo returns a non-null array with non-null
            // elements.
            for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                if (info.isAvailable() && info.isConnected()
                        && Arrays.binarySearch(INTERNET_NETWORK_TYPES, info.getType()) >= 0)
                    return true;
            }
        }
        // Reached when no network is both available, connected and of an Internet type, including
        // when there are none.
        return false;
    }

    /**
     * Opens and configures an {@link HttpURLConnection}.
     * 
     * @param url
     *            the {@link URL}. It must be HTTP.
     * @return an {@link HttpURLConnection} with defined {@code connect
     *         timeout} and {@code read timeout}.
     * @throws IOException
     */
    public static HttpURLConnection openHttpConnection(String url) throws IOException {
        // The cast throws ClassCastException if the URL's scheme does not yield an
        // HttpURLConnection, which is why the URL must be HTTP.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 30 seconds, so a stalled connect or read fails with an exception
        // instead of blocking forever.
        conn.setConnectTimeout(NETWORK_IO_TIMEOUT);
        conn.setReadTimeout(NETWORK_IO_TIMEOUT);
        return conn;
    }
}
