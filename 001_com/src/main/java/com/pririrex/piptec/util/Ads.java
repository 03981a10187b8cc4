/*
 * Static AdMob helpers: an SDK-level check, ad unit ids read from string resources, and an
 * AdRequest builder that registers the emulator and the listed devices as test devices.
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.pririrex.piptec.R;

public class Ads {

    private Ads() {
    }

    public static class AdMob {

        public static final String BANNER_AD_UNIT_ID = null;

        public static final String[] TEST_DEVICE_IDS = { "78BCFF6CF1408492DE003A8110A56AC7" };

        private AdMob() {
        }

        /**
         * True on Gingerbread (API 9) and later.
         */
        public static boolean isSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }

        @NonNull
        public static String getBannerAdUnitId(@NonNull Context context) {
            return context.getString(R.string.google_admob__banner_ad_unit_id);
        }

        @NonNull
        public static String getInterstitialAdUnitId(@NonNull Context context) {
            return context.getString(R.string.google_admob__interstitial_ad_unit_id);
        }

        @NonNull
        public static com.google.android.gms.ads.AdRequest newAdRequest() {
            com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms
                    .ads.AdRequest.Builder();

            // Each id in TEST_DEVICE_IDS is then registered as a test device in the same way as
            // the emulator.
            builder.addTestDevice(com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR);
            for (String testDeviceId : TEST_DEVICE_IDS)
                builder.addTestDevice(testDeviceId);

            return builder.build();
        }

    }

}
