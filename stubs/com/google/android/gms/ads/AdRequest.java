package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an AdMob ad request (AdMob is not served): it holds the test devices it was built
 * with.
 */
public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    /** The error every load of the stand-in reports: there is no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> mTestDevices;

    private AdRequest(List<String> testDevices) {
        mTestDevices = Collections.unmodifiableList(testDevices);
    }

    public static class Builder {

        private final List<String> mTestDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(mTestDevices));
        }
    }
}
