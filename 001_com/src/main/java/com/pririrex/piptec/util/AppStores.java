/*
 * Builds and rewrites app store page URIs, choosing an Amazon deep link on devices whose
 * manufacturer is Amazon and a Google Play web link elsewhere.
 */
package com.pririrex.piptec.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class AppStores {

    private AppStores() {
    }

    public interface Manufacturers {
        String AMAZON = "Amazon";
    }

    @SuppressWarnings("deprecation")
    public static Uri buildUriForAppPage(String packageName) {
        // Exact, case-sensitive match on Build.MANUFACTURER.
        if (Manufacturers.AMAZON.equals(Build.MANUFACTURER))
            return Uri.parse("amzn://apps/android?p=" + packageName);

        return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }

    @SuppressWarnings("deprecation")
    public static Uri convertGooglePlayAppPageToAmazonIfNecessary(Uri uri) {
        if ("play.google.com".equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            if (segments != null && segments.size() == 3) {
                String packageName = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(packageName) && "store".equals(segments.get(0))
                        && "apps".equals(segments.get(1)) && "details".equals(segments.get(2)))
                    uri = buildUriForAppPage(packageName);
            }
        }

        return uri;
    }

}
